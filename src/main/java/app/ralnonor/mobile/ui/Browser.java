/*
 * Opens a URI, preferring a Custom Tab for web links: http and https go to the default Custom Tabs
 * provider when one is found, with a plain browsable ACTION_VIEW as the fallback. Any other scheme
 * goes straight to ACTION_VIEW. Each launch adds FLAG_ACTIVITY_NEW_TASK when it needs it, so
 * callers may pass an Activity or any other Context.
 */
package app.ralnonor.mobile.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

public final class Browser {

    private Browser() {}

    public static void open(Context context, Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("https") || scheme.equals("http")) {
            // The androidx helper returns null when it finds no provider that supports Custom
            // Tabs, which skips straight to the plain view intent.
            String pkg = CustomTabsClient.getPackageName(context, null);
            if (pkg != null) {
                // The toolbar follows the system theme: white by default, 0xFF111111 in dark mode,
                // with the page title shown and the share action off.
                CustomTabsIntent cti = new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                        .setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
                        .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                                .setToolbarColor(0xFFFFFFFF).build())
                        .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK,
                                new CustomTabColorSchemeParams.Builder()
                                        .setToolbarColor(0xFF111111).build())
                        .build();
                // Pinning the package makes the tab open in the provider found above rather than
                // in another handler.
                cti.intent.setPackage(pkg);
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) cti.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A successful launch returns; ActivityNotFoundException drops through to the
                // generic browsable intent below.
                try {
                    cti.launchUrl(context, uri);
                    return;
                } catch (ActivityNotFoundException ignored) {
                    // fall through
                }
            }
            // CATEGORY_BROWSABLE limits the match to handlers that accept links opened from a
            // browser-like source.
            Intent view = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
            if (!(context instanceof Activity)) view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(view);
        } else {
            // Non-web schemes always get NEW_TASK, whatever the context type.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
