package app.ralnonor.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launcher shortcuts for recently visited pages: dynamic shortcuts, at most
 * {@link #RECENT} of them, most recent first.
 */
final class Shortcuts {
    private Shortcuts() {}

    private static final int RECENT = 2;

    /** The last URL published, so the same page is not pushed twice in a row. */
    private static String lastUrl;

    /** Offers a visited page of the product, with its title, as a recent shortcut. */
    static void visited(Context context, String url, String title) {
        // lastUrl is static, so the repeat check resets with the process.
        if (url == null || title == null || url.equals(lastUrl)) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (!Shell.isApp(uri) || !worthKeeping(uri)) {
            return;
        }
        String label = clean(title);
        if (label.isEmpty()) {
            return;
        }
        // Set only after every check passes.
        lastUrl = url;
        // The id comes from the URL's hashCode. Revisiting a URL reuses its id, so the push
        // replaces that shortcut instead of adding one.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "recent:"
                + Integer.toHexString(url.hashCode()))
                .setShortLabel(label.length() > 24 ? label.substring(0, 23) + "\u2026" : label)
                .setLongLabel(label.length() > 48 ? label.substring(0, 47) + "\u2026" : label)
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_shortcut_page))
                .setIntent(new Intent(context, MainActivity.class)
                        .setAction(Intent.ACTION_VIEW).setData(uri))
                .setRank(0) // first in the dynamic block
                .build();
        try {
            // Ids we own, most recent first; the ones past RECENT are removed.
            List<String> ids = new ArrayList<>(Arrays.asList(
                    AppPrefs.of(context).getString("recentShortcuts", "").split(",")));
            ids.remove("");
            // Removing before inserting moves a revisited page to the front without a duplicate.
            ids.remove(shortcut.getId());
            ids.add(0, shortcut.getId());
            List<String> dropped = new ArrayList<>();
            // For example, [c, b, a] keeps [c, b] and removes a's shortcut.
            while (ids.size() > RECENT) {
                dropped.add(ids.remove(ids.size() - 1));
            }
            if (!dropped.isEmpty()) {
                ShortcutManagerCompat.removeDynamicShortcuts(context, dropped);
            }
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut);
            // Saved last, so the stored list is unchanged if a shortcut call above throws.
            AppPrefs.of(context).edit()
                    .putString("recentShortcuts", TextUtils.join(",", ids)).apply();
        } catch (RuntimeException e) {
            // No launcher support or shortcut quota gone — losing a slot costs nothing.
        }
    }

    /**
     * Only pages that name an entity are worth a slot: a selected document,
     * {@code /n/...} and {@code /projects/issue/...}.
     */
    static boolean worthKeeping(Uri uri) {
        // For example, "/n/42" and "/docs#" with a 9-character fragment are kept. "/projects" and
        // "/docs" without a fragment are not.
        String path = uri.getPath() == null ? "" : uri.getPath();
        String hash = uri.getFragment() == null ? "" : uri.getFragment();
        if (path.equals("/docs")) {
            // The selected document is the fragment; the rest are modes, not an entity.
            return hash.length() > 8 && !hash.equals("new") && !hash.equals("search");
        }
        return path.startsWith("/n/") || path.startsWith("/projects/issue/");
    }

    /** Strips the " · Ralnonor" suffix the document title carries, so the slot reads like a page name. */
    static String clean(String title) {
        // The separators are a middle dot, pipe, em dash, en dash or hyphen before "ralnonor" in
        // any case. For example, "Plan | Ralnonor" becomes "Plan". A bare "ralnonor" in any case becomes
        // "", which makes the caller skip it.
        String cut = title.trim().replaceAll("(?i)\\s*[\u00b7|\u2014\u2013-]\\s*ralnonor\\s*$", "");
        return cut.equalsIgnoreCase("ralnonor") ? "" : cut;
    }
}
