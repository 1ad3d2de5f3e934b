package app.ralnonor.mobile.push;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * FCM transport. Inert until the Firebase constants below are filled in: until
 * then {@link #available} stays false.
 */
public class FcmTransport implements Push.Transport, Push.Initializable {

  // Firebase project settings. Empty = transport off.
  private static final String APP_ID = "";        // android app id
  private static final String API_KEY = "";       // android api key
  private static final String PROJECT_ID = "";
  private static final String SENDER_ID = "";     // messaging sender id

  /** True only once all Firebase constants are set. */
  static boolean configured() {
    // All four values are required; if any is empty, init does nothing and available stays false.
    return !APP_ID.isEmpty() && !API_KEY.isEmpty() && !PROJECT_ID.isEmpty() && !SENDER_ID.isEmpty();
  }

  /** Initializes Firebase from the constants above, once, when configured. */
  @Override
  public void init(Context app) {
    // Skip if any FirebaseApp exists: initializing the default app a second time throws
    // IllegalStateException.
    if (!configured() || !FirebaseApp.getApps(app).isEmpty()) return;
    FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
        .setApplicationId(APP_ID).setApiKey(API_KEY).setProjectId(PROJECT_ID)
        .setGcmSenderId(SENDER_ID).build());
  }

  @Override
  public String name() {
    return "fcm";
  }

  @Override
  public boolean available(Context ctx) {
    // Needs the Play services package and an initialized FirebaseApp, since
    // FirebaseMessaging.getInstance fails without the default app.
    return configured() && Push.installed(ctx, "com.google.android.gms")
        && !FirebaseApp.getApps(ctx).isEmpty();
  }

  @Override
  public void register(Context ctx, Activity activity) {
    // Call only after available() returned true.
    FirebaseMessaging fm = FirebaseMessaging.getInstance();
    fm.setAutoInitEnabled(true);
    // The token arrives asynchronously; later rotations come through FcmService.onNewToken.
    fm.getToken().addOnSuccessListener(token -> Push.registered(ctx, "fcm", token));
  }

  @Override
  public void unregister(Context ctx) {
    if (FirebaseApp.getApps(ctx).isEmpty()) return; // nothing was ever registered
    // Auto-init goes off before the delete so Firebase does not mint a fresh token afterwards.
    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    FirebaseMessaging.getInstance().deleteToken();
  }
}
