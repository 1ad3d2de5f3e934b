package app.ralnonor.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.ralnonor.mobile.auth.SignInActivity;
import app.ralnonor.mobile.ui.Browser;

/** The activity incoming links open in. It routes the link and finishes at once. **/
public class LinkActivity extends Activity {
    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        // A launch without data routes nothing, and the screen still finishes.
        route(getIntent());
        finish();
        // No transition: this screen is never seen.
        overridePendingTransition(0, 0);
    }

    /** Hand the link to sign-in, the main screen, or the browser. **/
    private void route(final Intent incoming) {
        final Uri uri = incoming == null ? null : incoming.getData();
        if (uri == null) {
            return;
        }
        final String link = uri.toString();
        // A sign-in return goes to the sign-in screen.
        if (Links.isAuthCallback(link, BuildConfig.APP_URL)) {
            // The sign-in check must come first, because /app/callback is also a claimed path and
            // resolve would send it to the main screen. CLEAR_TOP with SINGLE_TOP hands the link
            // to an existing sign-in screen instead of stacking a new one.
            startActivity(
                new Intent(this, SignInActivity.class)
                .setData(uri)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
            );
            return;
        }
        // An app link resolves to its page; a design viewer address is passed on as it is.
        final String routed = Links.resolve(link, BuildConfig.APP_URL) != null
            ? Links.resolve(link, BuildConfig.APP_URL)
            : Links.isDesignViewer(link, BuildConfig.DESIGN_URL) ? link : null;
        if (routed != null) {
            // SINGLE_TOP lets a main screen already on top receive the link as a new intent.
            startActivity(
                new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(routed))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
            );
            return;
        }
        // Any other web link goes to the browser; other schemes are dropped.
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        // Only http and https leave the app. A missing scheme counts as empty and is dropped.
        if (scheme.equals("https") || scheme.equals("http")) {
            try {
                Browser.open(this, uri);
            } catch (final ActivityNotFoundException nothing) {
                // No browser; the link is dropped.
            }
        }
    }
}
