/*
 * Base for the shell tests. Each test starts from a signed-in server made by PushTest.signedIn,
 * reads the first device id and the session cookie value, and ends by clearing the task and
 * stopping the server. Helpers launch MainActivity, reach its WebView, build a NativeBridge
 * through its non-public constructor, and post page messages whose replies collect in one shared
 * list through a reply proxy. call clears that list, posts a JSON request and parses only the
 * first reply, so any binary follow-up must be read from replies afterwards.
 */
package app.ralnonor.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import app.ralnonor.mobile.push.PushTest;
import app.ralnonor.stubs.Host;
import app.ralnonor.stubs.ServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The host, the server stand-in, a session from its sign-in, notifications allowed. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellCase {
    final Application app = RuntimeEnvironment.getApplication();
    ServerStub server;
    /**
     * The first device the server lists after sign-in.
     */
    String device;
    /**
     * Only the value of the server's session cookie, without its name or other cookies.
     */
    String session;
    /** What the bridge answered, in order: strings and byte arrays. */
    final List<Object> replies = new ArrayList<>();
    /**
     * Adds every bridge reply to replies with its own type, so tests can cast each entry by
     * position to String or byte[].
     */
    final JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
        @Override public void postMessage(String message) { replies.add(message); }
        @Override public void postMessage(byte[] message) { replies.add(message); }
    };

    @Before
    public void up() throws Exception {
        // signedIn also sets up the host, routes it to the server and grants notification
        // permission.
        server = PushTest.signedIn(app);
        device = server.devices().get(0);
        // The regex drops everything up to "NAME=" and from the next semicolon on, leaving the
        // bare cookie value.
        session = CookieManager.getInstance().getCookie(Shell.origin())
                .replaceAll(".*" + ServerStub.COOKIE + "=([^;]*).*", "$1");
    }

    @After
    public void down() {
        // The screens end with the test, so no Live reader outlives it into the next one.
        Host.launch(new Intent(app, LinkActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Stopped only after the task is cleared, so no screen still talks to it.
        server.stop();
    }

    MainActivity open(Intent intent) {
        // setClass keeps the intent's action, data and extras but forces MainActivity as the
        // target.
        return (MainActivity) Host.launch(intent.setClass(app, MainActivity.class));
    }

    static Intent link(String url) {
        // Addresses LinkActivity by package and class name, the way an outside sender would.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName("app.ralnonor.mobile",
                "app.ralnonor.mobile.LinkActivity");
    }

    static WebView web(Activity main) {
        return ((MainActivity) main).getBridge().getWebView();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the request always reports GET, a user
        // gesture, no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The page bridge NativeBridge.install would register, answering for {@code main}. */
    static NativeBridge bridge(MainActivity main, boolean binary) throws Exception {
        // The constructor is not public, so it is reached by reflection, with the activity passed
        // as its Host.
        var make = NativeBridge.class.getDeclaredConstructor(NativeBridge.Host.class);
        make.setAccessible(true);
        NativeBridge bridge = make.newInstance(main);
        // binary is set by reflection after construction, since the constructor takes only the
        // host; in sharedFile it chooses between inline base64 and a separate byte reply.
        ReflectionHelpers.setField(bridge, "binary", binary);
        return bridge;
    }

    /** Posts a page message from the app origin's main frame. */
    void post(NativeBridge bridge, WebView view, Object message) {
        // Byte arrays are sent as binary messages and anything else as its string form, always
        // from the app origin with isMainFrame true.
        bridge.onPostMessage(view, message instanceof byte[] bytes ? new WebMessageCompat(bytes)
                : new WebMessageCompat(message.toString()), Uri.parse(Shell.origin()), true, proxy);
    }

    /** Calls a bridge method and waits for its reply. */
    JSONObject call(NativeBridge bridge, WebView view, String method, Object args) throws Exception {
        // Cleared first so that get(0) is this call's reply and not a leftover from an earlier
        // one.
        replies.clear();
        // The id is always 9, which works because only one call is outstanding at a time.
        post(bridge, view, new JSONObject().put("id", 9).put("method", method).put("args", args));
        // The wait's result is ignored; if nothing arrives within five seconds, get(0) fails
        // instead.
        Host.await(() -> !replies.isEmpty(), 5000);
        // Only the first reply is parsed; a binary follow-up stays in replies for the caller.
        return new JSONObject((String) replies.get(0));
    }
}
