package app.ralnonor.mobile.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.security.GeneralSecurityException;

/**
 * FCM data-message transport. The data message carries the encrypted {@code p};
 * it is decrypted here on the device and handed to the notifier.
 *
 * Token rotation is reported via {@link #onNewToken}.
 */
public class FcmService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    // A rotated token is reported the same way as the first one from FcmTransport.register.
    Push.registered(getApplicationContext(), "fcm", token);
  }

  @Override
  public void onMessageReceived(RemoteMessage msg) {
    String p = msg.getData().get("p");
    // Oversized input is dropped before decoding; Ece.decrypt would reject a body over MAX_BODY
    // (8192 bytes) anyway.
    if (p == null || p.length() > 16 * 1024) return;
    try {
      byte[] plain = Ece.decrypt(PushKeys.dec(p), PushKeys.get(getApplicationContext()));
      Notifier.handle(getApplicationContext(), plain);
    } catch (GeneralSecurityException | IllegalArgumentException ignored) {
      // Undecryptable / malformed: drop silently.
    }
  }
}
