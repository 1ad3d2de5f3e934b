package app.ralnonor.mobile;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebSettings;

/**
 * Identity of the wrapper: the product origin, the distribution channel, the
 * version, and the marker appended to the real WebView user agent.
 */
public final class Shell {
    private Shell() {}

    /** The product we wrap. */
    public static String origin() {
        // Normalised through Links.origin, so it compares equal to other Links.origin results.
        return Links.origin(BuildConfig.APP_URL);
    }

    /** Host of the product. */
    public static String host() {
        return Uri.parse(BuildConfig.APP_URL).getHost();
    }

    /** True when the product itself runs over TLS. */
    public static boolean secure() {
        return BuildConfig.APP_URL.startsWith("https://");
    }

    /** {@code path} is root-relative, e.g. "/inbox". */
    public static String url(String path) {
        // For example, url("inbox") and url("/inbox") both give origin() + "/inbox".
        return origin() + (path.startsWith("/") ? path : "/" + path);
    }

    public static String channel() {
        return BuildConfig.CHANNEL;
    }

    public static String version() {
        return BuildConfig.VERSION_NAME;
    }

    /** The marker appended to the real WebView UA. */
    public static String marker() {
        // With the current values: "ralnonor-mobile/1.1.0 ralnonorApp/android/direct/1.1.0".
        return "ralnonor-mobile/" + version()
                + " ralnonorApp/android/" + channel() + "/" + version();
    }

    /** Real platform UA + marker. */
    public static String userAgent(Context context) {
        String base;
        try {
            base = WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            // If the platform call throws, a minimal UA stands in so the marker is still sent.
            base = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ")";
        }
        return base + " " + marker();
    }

    /** Our fixed origin only. */
    public static boolean isApp(Uri uri) {
        if (uri == null) return false;
        String origin = Links.origin(uri.toString());
        // Links.origin may return null for an unparsable URI, and that counts as not ours.
        return origin != null && origin.equals(origin());
    }

    /** The design origin. */
    public static boolean isDesign(Uri uri) {
        if (uri == null) return false;
        String origin = Links.origin(uri.toString());
        return origin != null && origin.equals(Links.origin(BuildConfig.DESIGN_URL));
    }

    /**
     * A readable device name of at most 60 characters: the device name the user
     * set, falling back to manufacturer + model.
     */
    public static String deviceName(Context context) {
        String name = null;
        try {
            name = Settings.Global.getString(context.getContentResolver(), "device_name");
        } catch (RuntimeException e) {
            // Not readable here; the model fallback below covers it.
        }
        if (name == null || name.trim().isEmpty()) {
            String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
            String model = Build.MODEL == null ? "Android" : Build.MODEL;
            // A model already starting with the maker stays as is. Otherwise "acme" and "X1" give
            // "Acme X1".
            name = model.toLowerCase().startsWith(maker.toLowerCase())
                    ? model : capitalize(maker) + " " + model;
        }
        name = name.trim();
        // Names are cut to 60 characters, with no ellipsis.
        return name.length() > 60 ? name.substring(0, 60) : name;
    }

    private static String capitalize(String s) {
        // An empty maker stays empty, and the trim above removes the leading space.
        if (s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
