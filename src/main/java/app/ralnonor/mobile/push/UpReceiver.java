package app.ralnonor.mobile.push;

import android.content.Context;

import org.unifiedpush.android.connector.FailedReason;
import org.unifiedpush.android.connector.MessagingReceiver;
import org.unifiedpush.android.connector.data.PushEndpoint;
import org.unifiedpush.android.connector.data.PushMessage;
import org.unifiedpush.android.connector.keys.KeyManager;

/**
 * Entry point when the UnifiedPush distributor delivers: new endpoints are registered, and a
 * decrypted body is handed to {@link Notifier}.
 */
public class UpReceiver extends MessagingReceiver {

    @Override
    public KeyManager getKeyManager(Context context) {
        // A fresh manager per call behaves the same, since each one uses the keypair in PushKeys.
        return new UpKeyManager(context);
    }

    @Override
    public void onNewEndpoint(Context context, PushEndpoint endpoint, String instance) {
        if (endpoint.getTemporary()) return; // temporary endpoints are not registered
        // The provider name must match UpTransport.name(). The same name is passed when
        // unregistering.
        Push.registered(context, "unifiedpush", endpoint.getUrl());
    }

    @Override
    public void onMessage(Context context, PushMessage message, String instance) {
        if (!message.getDecrypted()) return; // a body that does not decrypt cannot be a notification
        // Only bodies the library reports as decrypted reach Notifier.
        Notifier.handle(context, message.getContent());
    }

    @Override
    public void onRegistrationFailed(Context context, FailedReason reason, String instance) {
        // Nothing to do: the existing registration is left unchanged.
    }

    @Override
    public void onUnregistered(Context context, String instance) {
        Push.unregistered(context, "unifiedpush");
    }
}
