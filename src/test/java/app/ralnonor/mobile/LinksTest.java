/*
 * Tests how incoming intents and in-page navigations are routed between the shell WebView,
 * SignInActivity and other apps, using ShellCase's open, link, web and request helpers and its
 * stub server. Intents that leave the app are read from Host.outside in start order, so the index
 * in each assertion depends on the order of the launches before it.
 */
package app.ralnonor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.WorkManager;

import app.ralnonor.mobile.auth.SignInActivity;
import app.ralnonor.mobile.push.ActionReceiver;
import app.ralnonor.mobile.push.ActionWorker;
import app.ralnonor.mobile.push.Notifier;
import app.ralnonor.stubs.Host;
import app.ralnonor.stubs.ServerStub;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Incoming links (one app origin, one design origin) and navigation inside the shell. */
public class LinksTest extends ShellCase {

    @Test
    public void appLinksOpenTheirPageColdAndWarmOnce() {
        String page = Shell.url("/docs/a?id=3#top");
        // A cold start loads the linked page with its query and fragment intact.
        MainActivity main = (MainActivity) Host.launch(link(page));
        assertEquals(page, web(main).getUrl());
        assertSame(main, Host.launch(link("ralnonor://inbox?tab=2")));
        assertEquals(Shell.url("/inbox?tab=2"), web(main).getUrl());
        main.finish();
        main = (MainActivity) Host.launch(link("ralnonor://projects/7#x"));
        assertEquals(Shell.url("/projects/7#x"), web(main).getUrl());
        assertSame(main, Host.launch(link(Shell.url("/calendar"))));
        assertEquals(Shell.url("/calendar"), web(main).getUrl());
        // A handled intent delivered again is not replayed.
        Intent team = new Intent(Intent.ACTION_VIEW, Uri.parse(Shell.url("/team")));
        open(team);
        web(main).loadUrl(Shell.url("/home"));
        open(team);
        assertEquals(Shell.url("/home"), web(main).getUrl());
        // An app-scheme address with userinfo is no app link.
        assertNull(Links.resolve("ralnonor://user@docs/x", Shell.origin()));
    }

    @Test
    public void designOtherWebAndAuthLinksAndANotificationOpen() throws Exception {
        // Sent the normal way, with no component: the manifest claims the design viewer's root only.
        Intent design = new Intent(Intent.ACTION_VIEW, Uri.parse("https://design.workspace.example/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // A BROWSABLE VIEW with no component, resolved the usual way. The shell first shows home,
        // then loads the design root after the main looper runs for a second.
        MainActivity main = (MainActivity) Host.launch(design);
        WebView view = web(main);
        assertEquals(Shell.url("/home"), view.getUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://design.workspace.example/", view.getUrl());
        // Returning false keeps design-origin navigation inside the shell's WebView.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                request("https://design.workspace.example/board/1", true)));
        // The design root without a trailing slash resolves to LinkActivity.
        assertEquals(LinkActivity.class.getName(), app.getPackageManager().resolveActivity(
                design.setData(Uri.parse("https://design.workspace.example")), 0).activityInfo.name);
        // A deeper design link launched from outside is handed on to another app rather than
        // opened, so it becomes the first entry in Host.outside.
        Host.launch(design.setData(Uri.parse("https://design.workspace.example/board/1")));
        assertEquals("https://design.workspace.example/board/1", Host.outside.get(0).getDataString());

        Host.launch(link("https://elsewhere.example/a"));
        assertEquals("https://elsewhere.example/a", Host.outside.get(1).getDataString());

        String id = "n7"; // a notification's open intent, as Notifier builds it
        // Clears earlier ActionWorker work, so the anyMatch below can only see work enqueued by
        // this open.
        WorkManager.getInstance(app).cancelAllWorkByTag(ActionWorker.class.getName());
        // Opening a notification's intent loads its page, broadcasts ActionReceiver.READ with the
        // notice id, and leaves an unfinished ActionWorker job.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(Shell.url("/inbox")))
                .putExtra(Notifier.EXTRA_NOTICE, id));
        assertEquals(Shell.url("/inbox"), view.getUrl());
        Intent read = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ActionReceiver.READ, read.getAction());
        assertEquals(id, read.getStringExtra(Notifier.EXTRA_NOTICE));
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(ActionWorker.class.getName()).get().stream()
                .anyMatch(work -> !work.getState().isFinished()));

        // The app-scheme auth callback goes to SignInActivity, not to the shell.
        Activity signIn = Host.launch(link("ralnonor://auth?code=c&state=s"));
        assertTrue(signIn instanceof SignInActivity);
    }

    @Test
    public void shellClientRoutesEachNavigation() {
        MainActivity main = open(new Intent(Intent.ACTION_MAIN));
        WebView view = web(main);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Same-origin main-frame loads and non-main-frame loads from other hosts stay in the
        // WebView, because the client returns false.
        assertFalse(client.shouldOverrideUrlLoading(view, request(Shell.url("/docs"), true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/", false)));
        // An app-scheme link is handled in place, and its shell URL is loaded.
        assertTrue(client.shouldOverrideUrlLoading(view, request("ralnonor://inbox", true)));
        assertEquals(Shell.url("/inbox"), view.getUrl());
        // A main-frame load from another web host is overridden and handed out as Host.outside
        // entry 0.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/b", true)));
        Host.follow();
        // intent: opens its app as a browsable intent, never a named component ...
        assertTrue(client.shouldOverrideUrlLoading(view, request(
                "intent://scan/#Intent;scheme=zxing;component=com.scan/.Main;end", true)));
        Host.follow();
        // ... or, when nothing takes it, its web fallback; without one nothing opens.
        shadowOf(app).checkActivities(true);
        String fallback = "https://scan.example/get";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = shadowOf(app.getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.browser", "com.browser.Main"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(fallback)).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        assertTrue(client.shouldOverrideUrlLoading(view, request("intent://scan/#Intent;scheme=zxing;"
                + "S.browser_fallback_url=" + Uri.encode(fallback) + ";end", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("intent://scan/#Intent;scheme=zxing;end", true)));
        Host.follow();
        // Three entries in start order: the other web page, the scan intent and the fallback.
        assertEquals(3, Host.outside.size());
        assertEquals("https://elsewhere.example/b", Host.outside.get(0).getDataString());
        Intent scan = Host.outside.get(1);
        assertEquals("zxing://scan/", scan.getDataString());
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(scan.getComponent());
        assertEquals(fallback, Host.outside.get(2).getDataString());
        // A sign-in page hands over to native sign-in, keeping a same-origin next only.
        assertTrue(client.shouldOverrideUrlLoading(view, request(Shell.url("/signin?next=%2F%2Fevil.example"), true)));
        Activity signIn = Host.follow();
        assertNull(signIn.getIntent().getStringExtra(SignInActivity.EXTRA_NEXT));
        // Restores a session cookie so that opening the shell again lands in MainActivity rather
        // than on the sign-in screen.
        CookieManager.getInstance().setCookie(Shell.origin(), ServerStub.COOKIE + "=s; Max-Age=60");
        main = open(new Intent(Intent.ACTION_MAIN));
        assertTrue(shadowOf(web(main)).getWebViewClient().shouldOverrideUrlLoading(web(main),
                request(Shell.url("/app/signin?next=%2Fdocs%3Fid%3D3"), true)));
        // A same-origin next path is kept, resolved against the shell origin.
        assertEquals(Shell.url("/docs?id=3"), Host.follow().getIntent().getStringExtra(SignInActivity.EXTRA_NEXT));
    }

    @Test
    public void a401FromTheAppOriginChecksTheDevice() {
        MainActivity main = open(new Intent(Intent.ACTION_MAIN));
        // Marks this device for wipe and sets lastStatus to 0, so the spacing since the last check
        // has surely passed.
        server.markWipe(device);
        ReflectionHelpers.setField(main, "lastStatus", 0L); // the start's check was long ago
        // A 401 from the app origin then triggers a device check, which ends on the sign-in screen
        // with reason "wiped".
        shadowOf(web(main)).getWebViewClient().onReceivedHttpError(web(main), request(Shell.url("/api/x"), true),
                new WebResourceResponse("text/plain", "utf-8", 401, "Unauthorized", null, null));
        assertTrue(Host.await(() -> Host.follow() instanceof SignInActivity, 5000));
        assertEquals("wiped", Host.front().getIntent().getStringExtra(SignInActivity.EXTRA_REASON));
    }
}
