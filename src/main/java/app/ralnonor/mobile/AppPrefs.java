package app.ralnonor.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/** Settings the app keeps about itself, separate from the page's storage. **/
public final class AppPrefs {
    /** The store's file. **/
    public static final String NAME = "ralnonor.app";

    private AppPrefs() {}

    /** The preference store. **/
    public static SharedPreferences of(final Context context) {
        // Every accessor opens this same private file, so all settings below share one store.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // MARK: - App lock

    /** The key the lock setting is stored under. **/
    private static final String LOCK = "lock";

    /** Whether to ask for the phone's own PIN or fingerprint before showing the app. **/
    public static boolean lock(final Context context) {
        return of(context).getBoolean(LOCK, false);
    }

    public static void setLock(final Context context, final boolean enabled) {
        // apply changes the in-memory value at once and writes to disk in the background, so a
        // read right after already sees the new value.
        of(context).edit().putBoolean(LOCK, enabled).apply();
    }

    // MARK: - Updates

    /** Whether to check for a new version on start. **/
    public static boolean autoUpdate(final Context context) {
        return of(context).getBoolean("autoUpdate", true);
    }

    public static void setAutoUpdate(final Context context, final boolean enabled) {
        of(context).edit().putBoolean("autoUpdate", enabled).apply();
    }

    /** How many times the app has been started. **/
    public static int starts(final Context context) {
        return of(context).getInt("starts", 0);
    }

    public static void countStart(final Context context) {
        // Reads the stored count and writes it plus one, so 3 becomes 4. A missing key starts from
        // 0.
        of(context).edit().putInt("starts", starts(context) + 1).apply();
    }
}
