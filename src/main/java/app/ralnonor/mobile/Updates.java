package app.ralnonor.mobile;

import android.app.Activity;
import android.content.Context;

/**
 * Reflective bridge to the update module, which only some builds contain.
 * Without it every call is a no-op.
 */
public final class Updates {
    private Updates() {}

    /**
     * Must match the module's fully qualified class name, or every call silently does nothing.
     */
    private static final String CLASS = "app.ralnonor.mobile.update.Updater";

    public static boolean available() {
        try {
            Class.forName(CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void checkInBackground(Context context) {
        call("checkInBackground", new Class[] { Context.class }, context);
    }

    public static void checkNow(Activity activity) {
        call("checkNow", new Class[] { Activity.class }, activity);
    }

    private static void call(String method, Class<?>[] types, Object... args) {
        if (!available()) {
            return;
        }
        try {
            // The null receiver means the methods must be static. Exceptions thrown inside arrive
            // wrapped in InvocationTargetException, so they are swallowed here too.
            Class.forName(CLASS).getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            // The module does not offer the expected method — ignore rather than crash.
        }
    }
}
