/*
 * Robolectric tests drive app start, native sign-in, session storage, the shell's device check,
 * sign-out and wipe against a local ServerStub that Host routes the app to. The private helpers
 * act as the parties around the app: click is the user tapping sign-in, browse is the external
 * browser, and callback is the system handing the returned link back. A full sign-in is therefore
 * click, then browse, then callback, in that order. Other helpers read state back out (note,
 * session, boot), and drain and shift use reflection on MainActivity's io executor and lastStatus
 * field to settle queued work or age the last device check.
 */
package app.ralnonor.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.ralnonor.mobile.auth.Session;
import app.ralnonor.mobile.auth.SignInActivity;
import app.ralnonor.mobile.auth.SignOut;
import app.ralnonor.mobile.push.PushKeys;
import app.ralnonor.mobile.ui.SettingsActivity;
import app.ralnonor.stubs.Host;
import app.ralnonor.stubs.ServerStub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App start, sign-in, the session, the device check, sign-out, wipe and the vault. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * The Robolectric application, cast to RalnonorApp in the first test so that its onCreate can
     * be run again by hand.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Used to check that channels are recreated on start and that sign-out and wipe empty the
     * tray.
     */
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ServerStub server;

    /**
     * Each test gets a fresh Host and its own started stub, and Host.route points the app at that
     * stub's URL. Sign-in, Api calls and device checks all depend on this routing.
     */
    @Before
    public void host() {
        Host.setUp();
        server = ServerStub.start();
        Host.route(server.url());
        // Granting POST_NOTIFICATIONS lets notice() put something in the tray. The assertions that
        // sign-out and wipe clear active notifications need that.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        // Stops this test's stub, so the next test's ServerStub.start begins without any sessions
        // or devices from this one.
        server.stop();
    }

    @Test
    public void appStartFinishesPendingWipeMakesChannelsAndDropsOldShares() throws Exception {
        // Starts a wipe that app start must finish. The profile and cache files touched afterwards
        // must be gone after onCreate, and the boot "deep" flag that a wipe sets must be cleared.
        Wipe.now(app, null);
        File profile = touch(new File(app.getDir("webview", 0), "Default/Cookies"));
        File cache = touch(new File(app.getCacheDir(), "WebView/Default/x"));
        File old = touch(new File(app.getFilesDir(), "share/old/0"));
        // Backdating the old share's directory by 25 hours puts it past a day old, while fresh
        // keeps the current time. Only old should be swept.
        old.getParentFile().setLastModified(System.currentTimeMillis() - 25 * 3600_000L);
        File fresh = touch(new File(app.getFilesDir(), "share/new/0"));
        // Removing every channel first proves that onCreate creates them, rather than passing on
        // channels left from earlier.
        nm.getNotificationChannels().forEach(c -> nm.deleteNotificationChannel(c.getId()));

        ((RalnonorApp) app).onCreate();
        assertFalse(profile.exists() || cache.exists());
        assertFalse(boot().getBoolean("deep", false));
        assertFalse(nm.getNotificationChannels().isEmpty());
        // The old share is removed asynchronously, so the test polls for up to 5 s instead of
        // asserting at once. The fresh one must survive.
        assertTrue(Host.await(() -> !old.exists(), 5000));
        assertTrue(fresh.exists());
    }

    // A gated app link survives sign-in; cookie and sealed device credential kept
    @Test
    public void signInOpensTheGatedLinkAndStoresTheSession() throws Exception {
        // A gated link opened before any session exists. After sign-in the shell must land on this
        // exact URL, not on home.
        Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://workspace.example/docs?id=3"))
                .setClass(app, MainActivity.class));
        Uri page = Uri.parse(click());
        assertEquals("/app/signin", page.getPath());
        assertEquals(43, page.getQueryParameter("cc").length());
        assertEquals("ralnonor://auth", page.getQueryParameter("ret"));
        // The stub answers with a redirect to the return link, which must echo the state the app
        // sent.
        Uri back = browse(page.toString());
        assertEquals(page.getQueryParameter("state"), back.getQueryParameter("state"));

        // The callback carries the redirect into the app, and the exchange must open the pending
        // link.
        MainActivity main = (MainActivity) callback(back);
        assertEquals("https://workspace.example/docs?id=3", main.getBridge().getWebView().getUrl());
        // The cookie now in the WebView jar must be a session the stub considers live, and the
        // device header must start with the id the stub registered, followed by a dot.
        assertTrue(server.sessionLive(session()));
        String device = server.devices().get(0);
        String header = Session.deviceHeader(app);
        assertTrue(header.startsWith(device + "."));
        // At rest the vault holds ciphertext bound to the entry's name.
        SharedPreferences vault = app.getSharedPreferences("ralnonor.vault", 0);
        // The raw stored value for device.id must not contain the plain id.
        assertFalse(vault.getString("device.id", "").contains(device));
        // Copying device.secret's stored value under device.id must make Vault.get return null.
        // Each entry is therefore bound to its own name, and ciphertext moved between names is
        // rejected.
        vault.edit().putString("device.id", vault.getString("device.secret", null)).commit();
        assertNull(Vault.of(app).get("device.id"));
    }

    // The session cookie goes to this server only, and another host's cookies are not kept for it
    @Test
    public void apiKeepsTheSessionToThisServer() throws Exception {
        // A session cookie for the shell origin with a far expiry, so it persists through the
        // call.
        CookieManager.getInstance().setCookie(Shell.origin(), "s=abc; Expires=Wed, 01 Jan 2031 00:00:00 GMT");
        List<String> sent = new ArrayList<>();
        // A second server on a random loopback port records each request's Cookie header and
        // answers by setting its own cookie.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            // String.valueOf turns a missing header into "null". The expected list of one "null"
            // therefore means exactly one request arrived, and it carried no cookies.
            sent.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            ex.getResponseHeaders().add("Set-Cookie", "other=1");
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        other.start();
        Api.get(app, "http://127.0.0.1:" + other.getAddress().getPort() + "/x", null);
        other.stop(0);
        assertEquals(List.of("null"), sent);
        // The shell origin's jar must still hold only s=abc, so "other=1" from the foreign host
        // was not stored for it.
        assertEquals("s=abc", CookieManager.getInstance().getCookie(Shell.origin()));
    }

    // Sign-in notes; a stale or offline attempt stays pending; the https App Link callback completes it
    @Test
    public void signInNotesAndTheHttpsCallback() throws Exception {
        Host.launch(new Intent(app, SignInActivity.class));
        // With activity checking on, starting an activity that nothing resolves fails. This
        // simulates a device with no browser: click returns null and the note shows
        // signin_no_browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(click());
        assertEquals(app.getString(R.string.signin_no_browser), note());
        // Turned off again, so that later clicks reach Host.outside as the browser intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // The browser was given another challenge: the verifier does not match.
        Uri refused = browse(click().replaceFirst("cc=[^&]+", "cc=" + "A".repeat(43)));
        callback(refused);
        assertEquals(app.getString(R.string.signin_error), note());
        // The refused exchange cleared the pending attempt. The same link therefore still yields
        // signin_error, now because nothing is pending.
        callback(refused); // no pending attempt now
        assertEquals(app.getString(R.string.signin_error), note());

        Uri back = browse(click());
        // Setting signin.at back 600,001 ms, one millisecond past ten minutes, makes the attempt
        // stale. It fails, but it stays pending, so the same link is reused below.
        Vault.of(app).put("signin.at", Long.toString(System.currentTimeMillis() - 600_001));
        callback(back);
        assertEquals(app.getString(R.string.signin_error), note());
        Vault.of(app).put("signin.at", Long.toString(System.currentTimeMillis()));
        // Resetting signin.at to now and unrouting Host makes the server unreachable, which gives
        // signin_offline. The attempt is still kept.
        Host.route(null);
        callback(back);
        assertEquals(app.getString(R.string.signin_offline), note());
        Host.route(server.url());
        // The same query, delivered through the https /app/callback App Link, completes the
        // exchange. No next link was given, so the shell opens at home.
        Activity main = callback(Uri.parse("https://workspace.example/app/callback?" + back.getEncodedQuery()));
        assertEquals("https://workspace.example/home", ((MainActivity) main).getBridge().getWebView().getUrl());
    }

    @Test
    public void signInScreenNotesAndTheDeviceCheckOnAFreshStart() throws Exception {
        // A reason passed to signInScreen selects the note shown: "wiped" gives signin_wiped, and
        // "signedOut" gives signin_signed_out.
        for (String reason : new String[] {"wiped", "signedOut"}) {
            Host.launch(SignOut.signInScreen(app, reason, null));
            assertEquals(app.getString(reason.equals("wiped") ? R.string.signin_wiped : R.string.signin_signed_out), note());
        }
        signIn();
        // After a real sign-in the stub flags every device for wipe. A fresh sign-in screen with
        // no reason runs its own device check, which must perform the wipe: the note changes, the
        // session and device header go, and the deep flag is set.
        server.markWipeAll();
        Host.launch(SignOut.signInScreen(app, null, null));
        assertTrue(Host.await(() -> app.getString(R.string.signin_wiped).equals(note()), 5000));
        assertNull(session());
        assertNull(Session.deviceHeader(app));
        assertTrue(boot().getBoolean("deep", false));

        signIn();
        // A second stub has never seen this device. Its device check must drop both the device
        // header and the session, although no note is asserted here.
        ServerStub other = ServerStub.start(); // a server that does not know the device
        try {
            Host.route(other.url());
            Host.launch(SignOut.signInScreen(app, null, null));
            assertTrue(Host.await(() -> Session.deviceHeader(app) == null, 5000));
            assertNull(session());
        } finally {
            other.stop();
        }
    }

    // The shell's device check (a 401 with 5 s spacing, the start check with 30 s spacing) and wipe
    @Test
    public void shellDeviceCheckSignsOutOrWipes() throws Exception {
        MainActivity main = signIn();
        // Lets the start's own device check finish, so that it sets lastStatus before the 401s are
        // timed against it.
        drain(main);
        // Ends the session on the server only. The WebView still holds the cookie until a device
        // check notices.
        Api.post(app, "/api/app/signout", new JSONObject()); // signed out on the server
        WebView web = main.getBridge().getWebView();
        // Simulates a 401 on an API subrequest, not the main frame, from the app origin.
        Runnable unauthorized = () -> shadowOf(web).getWebViewClient().onReceivedHttpError(web,
                request(Uri.parse("https://workspace.example/api/x")),
                new WebResourceResponse("application/json", "utf-8", 401, "Unauthorized", null, null));
        // This 401 arrives within 5 s of the start check, so no new check runs and main stays in
        // front.
        unauthorized.run();
        drain(main);
        assertSame(main, Host.front());
        // Ageing lastStatus by 5,001 ms puts it past the 5 s spacing. The next 401 triggers a
        // check, finds the session gone and signs out with the signed-out note.
        shift(main, 5_001);
        unauthorized.run();
        assertTrue(Host.await(() -> Host.follow() instanceof SignInActivity, 5000));
        assertEquals(app.getString(R.string.signin_signed_out), note());
        assertNull(session());

        main = signIn();
        drain(main);
        // Flags the device for wipe, then creates state that a wipe must clear: a tray
        // notification, a share directory and a dynamic shortcut.
        server.markWipeAll();
        notice();
        new File(app.getFilesDir(), "share/s").mkdirs();
        WebView view = main.getBridge().getWebView();
        view.loadUrl("https://workspace.example/n/42");
        // A titled page in the shell produces exactly one dynamic shortcut.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Plan");
        assertEquals(1, ShortcutManagerCompat.getDynamicShortcuts(app).size());
        // Coming back to the shell within 30 s of the last check runs no check, so main stays in
        // front despite the pending wipe.
        restart();
        drain(main);
        assertSame(main, Host.front()); // within 30 s of the last check
        // Ageing lastStatus by 30,001 ms passes the start spacing. The next return checks, finds
        // the wipe and clears everything asserted below.
        shift(main, 30_001);
        restart();
        assertTrue(Host.await(() -> Host.follow() instanceof SignInActivity, 5000));
        assertEquals(app.getString(R.string.signin_wiped), note());
        assertNull(session());
        assertEquals(0, nm.getActiveNotifications().length);
        assertFalse(PushKeys.exists(app) || new File(app.getFilesDir(), "share").exists());
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty());
        assertTrue(pollCancelled());
        // Each of the four preference files must be empty. The file name is the assertion message,
        // so a failure names the file.
        for (String prefs : new String[] {"ralnonor.vault", "ralnonor.session", "ralnonor.push", AppPrefs.NAME}) {
            assertEquals(prefs, Map.of(), app.getSharedPreferences(prefs, 0).getAll());
        }
        assertTrue(boot().getBoolean("deep", false));
    }

    @Test
    public void signOutFromSettingsAndFromThePage() throws Exception {
        MainActivity main = signIn();
        String session = session();
        notice();
        Activity settings = Host.launch(new Intent(app, SettingsActivity.class));
        ArrayList<View> found = new ArrayList<>();
        // Finds the sign-out label by its text, then clicks the view two levels above it, the row
        // that holds the label.
        settings.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.settings_signout), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent().getParent()).performClick();
        assertSignedOut(main, session);

        main = signIn();
        session = session();
        notice();
        // The constructor is reached by reflection, with main standing in as the
        // NativeBridge.Host.
        Constructor<NativeBridge> make = NativeBridge.class.getDeclaredConstructor(NativeBridge.Host.class);
        make.setAccessible(true);
        List<String> replies = new ArrayList<>();
        // A signOut call with id 7 is posted from the shell origin as the main frame. The
        // anonymous proxy collects every string reply.
        make.newInstance(main).onPostMessage(main.getBridge().getWebView(),
                new WebMessageCompat("{\"id\":7,\"method\":\"signOut\"}"), Uri.parse(Shell.origin()), true,
                new JavaScriptReplyProxy() {
                    @Override public void postMessage(String message) { replies.add(message); }
                    @Override public void postMessage(byte[] message) {}
                });
        assertSignedOut(main, session);
        // Exactly one reply: id 7 with a null result.
        assertEquals("[{\"id\":7,\"result\":null}]", replies.toString());
    }

    /**
     * Checks shared by both sign-out routes: the sign-in screen is in front, the shell is
     * destroyed, the server session is dead, the cookie is gone, the tray is empty, push keys are
     * removed and poll work has ended.
     */
    private void assertSignedOut(MainActivity main, String session) throws Exception {
        assertTrue(Host.await(() -> Host.follow() instanceof SignInActivity, 5000));
        assertTrue(main.isDestroyed());
        assertFalse(server.sessionLive(session));
        assertNull(session());
        assertEquals(0, nm.getActiveNotifications().length);
        assertFalse(PushKeys.exists(app));
        assertTrue(pollCancelled());
    }

    // ---- the user, the browser and the server's side ----

    /** Taps sign-in; returns the URL the browser was given, or null. */
    private String click() {
        // Only an intent started by this tap counts, because the test compares the size of
        // Host.outside before and after. The data string of the first new entry is returned.
        int before = Host.outside.size();
        Host.front().findViewById(R.id.signin_button).performClick();
        Host.follow();
        return Host.outside.size() > before ? Host.outside.get(before).getDataString() : null;
    }

    /** The browser: loads the page and returns where it redirects. */
    private static Uri browse(String page) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the Location header of the stub's answer is read instead
        // of loaded.
        c.setInstanceFollowRedirects(false);
        return Uri.parse(c.getHeaderField("Location"));
    }

    /** The browser hands the callback to the system; waits for the exchange. */
    private Activity callback(Uri link) {
        // The BROWSABLE category and the app's package make the link reach this app, as the system
        // would deliver a verified link.
        Host.launch(new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(app.getPackageName()));
        String finishing = app.getString(R.string.signin_finishing);
        // Waits up to 10 s until the sign-in screen is gone or its note has moved on from
        // signin_finishing. It then returns whatever is in front: MainActivity on success, or
        // SignInActivity showing the outcome.
        assertTrue(Host.await(() -> !(Host.follow() instanceof SignInActivity) || !finishing.equals(note()), 10_000));
        return Host.front();
    }

    private MainActivity signIn() throws Exception {
        // Reuses a sign-in screen already in front, otherwise opens one. It waits for that
        // screen's device check to settle before starting the click, browse and callback sequence.
        if (!(Host.front() instanceof SignInActivity)) Host.launch(SignOut.signInScreen(app, null, null));
        assertTrue(Host.await(() -> Session.deviceHeader(app) == null, 5000)); // the screen's own device check
        return (MainActivity) callback(browse(click()));
    }

    private String note() {
        TextView note = Host.front().findViewById(R.id.signin_note);
        // Returns null while the note is hidden, so that "no note" differs from an empty message.
        return note.getVisibility() == View.VISIBLE ? note.getText().toString() : null;
    }

    private static String session() {
        String jar = CookieManager.getInstance().getCookie(Shell.origin());
        // Splits the jar on semicolons with optional spaces and returns the value of the pair
        // named ServerStub.COOKIE. For example, "a=1; NAME=v" gives v, and a missing jar or cookie
        // gives null.
        for (String pair : jar == null ? new String[0] : jar.split(";\\s*")) {
            if (pair.startsWith(ServerStub.COOKIE + "=")) return pair.substring(ServerStub.COOKIE.length() + 1);
        }
        return null;
    }

    /**
     * A new notice reaches the tray through the live stream. The stream opens on its own thread
     * and replays nothing older, so a notice sent before it is open is sent again.
     */
    private void notice() throws Exception {
        // At most ten rounds, each sending one notice and waiting up to a second. The loop stops
        // as soon as the tray is non-empty, so it spends no more than about 10 s.
        for (int i = 0; i < 10 && nm.getActiveNotifications().length == 0; i++) {
            server.addNotice(new JSONObject().put("title", "Review").put("body", "Plan"));
            Host.await(() -> nm.getActiveNotifications().length > 0, 1000);
        }
        assertTrue(nm.getActiveNotifications().length > 0);
    }

    /** The user leaves for Settings and comes back: the shell restarts. */
    private void restart() {
        Host.launch(new Intent(app, SettingsActivity.class));
        Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
    }

    private boolean pollCancelled() throws Exception {
        // True when every work item under the unique name ralnonor-poll has finished, which
        // includes cancelled work. It is also true when nothing was ever enqueued.
        for (WorkInfo w : WorkManager.getInstance(app).getWorkInfosForUniqueWork("ralnonor-poll").get()) {
            if (!w.getState().isFinished()) return false;
        }
        return true;
    }

    /**
     * Holds the "deep" flag that a wipe sets and that app start clears once the wipe is finished.
     */
    private SharedPreferences boot() {
        return app.getSharedPreferences("ralnonor.boot", 0);
    }

    private static File touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        // createNewFile must return true, so the file did not exist before. The later assertions
        // that it was deleted are then meaningful.
        assertTrue(file.createNewFile());
        return file;
    }

    /** Runs what the shell queued: posted work and its device checks. */
    private static void drain(MainActivity main) throws Exception {
        Host.follow();
        ((ExecutorService) field("io").get(main)).submit(() -> {}).get(10, TimeUnit.SECONDS);
        Host.follow();
    }

    /** Moves the last device check back in time. */
    private static void shift(MainActivity main, long ms) throws Exception {
        Field last = field("lastStatus");
        // Subtracting ms makes the last check look that much older. For example, 5,001 moves it
        // just past a 5 s spacing.
        last.setLong(main, last.getLong(main) - ms);
    }

    private static Field field(String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static WebResourceRequest request(Uri url) {
        // A minimal subrequest: a GET with no headers and no gesture, not for the main frame. It
        // is enough to feed onReceivedHttpError.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
