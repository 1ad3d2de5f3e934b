package app.ralnonor.mobile.push;

import android.content.Context;

import java.security.GeneralSecurityException;

import org.unifiedpush.android.connector.data.PublicKeySet;
import org.unifiedpush.android.connector.keys.KeyManager;

/**
 * The UnifiedPush connector's view of the app keypair. Every call from the library funnels into
 * the one keypair in {@link PushKeys}, whatever the instance.
 */
final class UpKeyManager implements KeyManager {

    private final Context context;

    UpKeyManager(Context context) {
        // Holds the application context, never the caller's Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public byte[] decrypt(String instance, byte[] bytes) {
        try {
            // The instance is ignored. Every instance decrypts with the same keys.
            return Ece.decrypt(bytes, PushKeys.get(context));
        } catch (GeneralSecurityException e) {
            // Null when the message cannot be decrypted.
            return null;
        }
    }

    @Override
    public void generate(String instance) {
        // Only PushKeys.get is called; its result is not used.
        PushKeys.get(context);
    }

    @Override
    public PublicKeySet getPublicKeySet(String instance) {
        // Both key parts come from one get call, so they belong to the same keypair.
        Ece.Keys keys = PushKeys.get(context);
        return new PublicKeySet(PushKeys.p256dh(keys), PushKeys.auth(keys));
    }

    @Override
    public boolean exists(String instance) {
        return PushKeys.exists(context);
    }

    @Override
    public void delete(String instance) {
        // The shared keypair is never deleted here.
    }
}
