package app.ralnonor.mobile.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;

import app.ralnonor.mobile.Shell;
import app.ralnonor.mobile.Vault;

/**
 * The everyday session state: the HttpOnly session cookie in the
 * WebView's CookieManager, the cookie name and sign-in time in
 * preferences, and the device credential in the vault.
 */
public final class Session {

    private static final String PREFS = "ralnonor.session";
    private static final String DEVICE_ID = "device.id";
    private static final String DEVICE_SECRET = "device.secret";

    private Session() {}

    /// The server's cookie name, learned from the token exchange. The
    /// __Host- form applies to https; the plain form otherwise.
    public static String cookieName(Context context) {
        String stored = prefs(context).getString("cookie", null);
        if (stored != null) return stored;
        // Fallback until a token exchange has stored the server's name.
        return Shell.secure() ? "__Host-zv_s" : "zv_s";
    }

    /// Is a session cookie present in the app's cookie jar? Presence
    /// only. A CookieManager failure reads as "signed out".
    public static boolean signedIn(Context context) {
        String jar;
        try {
            // The jar comes back as "a=1; b=2".
            jar = CookieManager.getInstance().getCookie(Shell.origin());
        } catch (RuntimeException e) {
            return false;
        }
        if (jar == null) return false;
        String wanted = cookieName(context) + "=";
        for (String part : jar.split(";")) {
            String pair = part.trim();
            // Needs a non-empty value, so "zv_s=" alone does not count. Matching "name=" as a
            // prefix keeps "zv_s" from matching "zv_sx=1".
            if (pair.startsWith(wanted) && pair.length() > wanted.length()) return true;
        }
        return false;
    }

    /// Seed the cookie jar with the session from the token exchange and
    /// keep the device credential.
    public static void store(Context context, String cookieName, String session, long maxAge,
                             String deviceId, String deviceSecret) {
        StringBuilder cookie = new StringBuilder()
            .append(cookieName).append('=').append(session)
            .append("; Max-Age=").append(maxAge)
            .append("; Path=/; HttpOnly; SameSite=Lax");
        // Secure only on https. The __Host- prefix is accepted only with Secure, Path=/ and no
        // Domain, which is why no Domain is set.
        if (Shell.secure()) cookie.append("; Secure");

        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        manager.setCookie(Shell.origin(), cookie.toString());
        // flush() writes the jar to disk, so the session survives the process being killed.
        manager.flush();

        prefs(context).edit()
            .putString("cookie", cookieName)
            .putLong("signedInAt", System.currentTimeMillis())
            .apply();

        // The device credential lives in the Keystore vault.
        Vault vault = Vault.of(context);
        // The cookie and preferences are already written at this point. A vault failure throws
        // from here.
        vault.put(DEVICE_ID, deviceId);
        vault.put(DEVICE_SECRET, deviceSecret);
    }

    /// Marks requests as coming from the app with a zv_app cookie on
    /// the origin, carrying platform, channel and version URI-encoded.
    public static void markApp() {
        // For example "ralnonorApp/android/beta/1.2". Uri.encode turns the slashes into %2F so the
        // value is a single cookie token. Max-Age 31536000 is 365 days.
        String value = "ralnonorApp/android/" + Shell.channel() + "/" + Shell.version();
        StringBuilder cookie = new StringBuilder()
            .append("zv_app=").append(Uri.encode(value))
            .append("; Path=/; SameSite=Lax; Max-Age=31536000");
        if (Shell.secure()) cookie.append("; Secure");
        try {
            CookieManager manager = CookieManager.getInstance();
            manager.setCookie(Shell.origin(), cookie.toString());
            manager.flush();
        } catch (RuntimeException ignored) {
            // Best-effort: this must never be the thing that throws.
        }
    }

    /// "<id>.<secret>" for the X-Ralnonor-Device header, if paired.
    public static String deviceHeader(Context context) {
        Vault vault = Vault.of(context);
        String id = vault.get(DEVICE_ID);
        String secret = vault.get(DEVICE_SECRET);
        if (id == null || secret == null) return null;
        return id + "." + secret;
    }

    public static long signedInAt(Context context) {
        // 0 when never signed in or after forget().
        return prefs(context).getLong("signedInAt", 0L);
    }

    /// Remove all cookies. The device credential is removed by forget().
    public static void clearCookies() {
        try {
            CookieManager manager = CookieManager.getInstance();
            manager.removeAllCookies(null);
            manager.flush();
        } catch (RuntimeException ignored) {
            // Best-effort: sign-out must not be the thing that crashes.
        }
    }

    public static void forget(Context context) {
        // commit() so the preferences are cleared on disk before returning. Wipe.now relies on
        // this.
        prefs(context).edit().clear().commit();
        Vault.of(context).remove(DEVICE_ID, DEVICE_SECRET);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
