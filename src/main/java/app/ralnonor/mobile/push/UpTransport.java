/*
 * Registers this app with a UnifiedPush distributor on a background thread, choosing the
 * distributor in three ways: one already acknowledged, the single one installed, or one picked
 * through the calling activity. The key manager handed to the connector funnels keys into the
 * shared app keypair.
 */
package app.ralnonor.mobile.push;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import kotlin.Unit;

import org.unifiedpush.android.connector.UnifiedPush;

/**
 * Delivery through a UnifiedPush distributor.
 */
public class UpTransport implements Push.Transport {

    /**
     * Instance name passed to both register and unregister, so the two calls address the same
     * registration.
     */
    static final String INSTANCE = "default";

    @Override
    public String name() {
        return "unifiedpush";
    }

    @Override
    public boolean available(Context context) {
        // An acknowledged distributor counts even when the installed list is empty or null.
        if (UnifiedPush.getAckDistributor(context) != null) return true;
        List<String> distributors = UnifiedPush.getDistributors(context);
        return distributors != null && !distributors.isEmpty();
    }

    @Override
    public void register(Context context, Activity activity) {
        // Registration runs off the calling thread.
        new Thread(() -> {
            String vapid = Push.vapid(context);
            Runnable register = new Runnable() {
                @Override
                public void run() {
                    UnifiedPush.register(
                            context,
                            INSTANCE,
                            "ralnonor",
                            vapid,
                            new UpKeyManager(context));
                }
            };
            // An already acknowledged distributor is used as is.
            if (UnifiedPush.getAckDistributor(context) != null) {
                // Runs on the background thread started above, not the caller's.
                register.run();
                return;
            }
            List<String> distributors = UnifiedPush.getDistributors(context);
            // With exactly one distributor installed, it is saved as the choice so later calls
            // take the acknowledged path.
            if (distributors.size() == 1) {
                UnifiedPush.saveDistributor(context, distributors.get(0));
                register.run();
                return;
            }
            // With zero or several distributors, choosing needs a live activity; without one,
            // nothing is registered.
            if (activity == null || activity.isFinishing()) return;
            activity.runOnUiThread(() -> UnifiedPush.tryUseCurrentOrDefaultDistributor(activity, ok -> {
                // The connector reports success on the UI thread, so registration moves back onto
                // a fresh thread.
                if (ok) new Thread(register).start();
                return Unit.INSTANCE;
            }));
        }, "ralnonor-up-register").start();
    }

    @Override
    public void unregister(Context context) {
        UnifiedPush.unregister(context, INSTANCE, new UpKeyManager(context));
    }
}
