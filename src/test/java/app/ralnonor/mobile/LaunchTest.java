/*
 * Checks where MainActivity sends the user depending on whether the WebView cookie jar holds a
 * session cookie for the shell origin. Without one, an App Link is parked behind SignInActivity.
 * With one, the launcher opens the shell at home.
 */
package app.ralnonor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import app.ralnonor.mobile.auth.Session;
import app.ralnonor.mobile.auth.SignInActivity;
import app.ralnonor.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher intent with and without a session. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void host() {
        Host.setUp();
    }

    @Test
    public void withoutSessionAnAppLinkWaitsBehindSignIn() {
        // With no session cookie, a VIEW intent aimed at MainActivity ends with SignInActivity in
        // front. That activity carries the whole link, including its fragment, as EXTRA_NEXT.
        Activity front = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://workspace.example/docs?id=3#top"))
                .setClass(app, MainActivity.class));
        assertTrue(front instanceof SignInActivity);
        assertEquals("https://workspace.example/docs?id=3#top",
                front.getIntent().getStringExtra(SignInActivity.EXTRA_NEXT));
    }

    @Test
    public void withSessionTheShellOpensAtHome() {
        // A cookie named by Session.cookieName is enough for the shell to open. Its value is never
        // checked at launch.
        CookieManager.getInstance().setCookie(Shell.origin(), Session.cookieName(app) + "=abc");
        Activity front = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class));
        assertTrue(front instanceof MainActivity);
        assertEquals("https://workspace.example/home", ((MainActivity) front).getBridge().getWebView().getUrl());
    }
}
