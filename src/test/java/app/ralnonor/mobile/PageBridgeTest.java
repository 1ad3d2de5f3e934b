/*
 * Tests the page bridge of NativeBridge by posting messages as the page would, and collects the
 * replies through ShellCase's proxy, post and call helpers. The first test runs the bridge's own
 * injected script under node. In PAGE, "S"-prefixed lines carry string posts and "B"-prefixed
 * lines carry base64 binary, in both directions, and a single "R" line reports the settled
 * results. The other tests cover the answer to each method, the split between DownloadManager and
 * page downloads, and the file chooser with its one-shot callback.
 */
package app.ralnonor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import app.ralnonor.mobile.auth.SignInActivity;
import app.ralnonor.mobile.push.Notifier;
import app.ralnonor.mobile.share.ShareStore;
import app.ralnonor.mobile.ui.SettingsActivity;
import app.ralnonor.stubs.Host;
import app.ralnonor.stubs.ServerStub;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The page bridge (with its script run against it), downloads and the file chooser. */
public class PageBridgeTest extends ShellCase {

    /** The page: the script with fakes of what it touches; its posts go out as lines, replies come in. */
    static final String PAGE = """
            const out = s => process.stdout.write(s + '\\n');
            globalThis.window = globalThis;
            window.addEventListener = () => {};
            globalThis.history = { pushState() {}, replaceState() {} };
            globalThis.File = class { constructor(p, name, o) { Object.assign(this, { text: Buffer.from(p[0]) + '', name, type: o.type }); } };
            globalThis.atob = s => Buffer.from(s, 'base64').toString('latin1');
            globalThis.btoa = s => Buffer.from(s, 'latin1').toString('base64');
            globalThis.ralnonorBridge = { postMessage: m => out(typeof m == 'string' ? 'S' + m : 'B' + Buffer.from(m).toString('base64')) };
            require('readline').createInterface({ input: process.stdin }).on('line', l => ralnonorBridge.onmessage(
                { data: l[0] == 'S' ? l.slice(1) : new Uint8Array(Buffer.from(l.slice(1), 'base64')).buffer }));
            eval(require('fs').readFileSync(process.argv[1], 'utf8'));
            const n = ralnonorNative;
            Promise.all([n.pushPermission(), n.sharedFile(process.argv[2]), n.download(new TextEncoder().encode('day'), 'a/b.txt', 'text/plain')])
                .then(r => out('R' + JSON.stringify([n.config.binary, r[0], r[1].name, r[1].type, r[1].text, r[2]])), e => out('R' + e))
                .then(() => process.exit());
            """;

    @Test
    public void theScriptSettlesACallABlobAndADownload() throws Exception {
        Uri doc = Uri.parse("content://files.example/notes.txt");
        shadowOf(app.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("hello".getBytes()));
        // Accepting a shared stream gives the id under which the page can later fetch the file.
        // That id is passed to node as the token.
        String token = ShareStore.accept(app, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, doc))
                .item.getJSONArray("files").getJSONObject(0).getString("id");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Rows 1 and 2 share one buffer, so the downloads from both rounds accumulate as "dayday".
        for (String row : new String[] {"1", "2"}) shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row), written);
        MainActivity main = open(new Intent(Intent.ACTION_MAIN));
        WebView view = web(main);
        for (boolean binary : new boolean[] {false, true}) {
            NativeBridge bridge = bridge(main, binary);
            File script = File.createTempFile("ralnonor_native", ".js");
            script.deleteOnExit();
            // The script the bridge injects into the page is fetched by reflection and written to
            // a temporary file, which PAGE evaluates.
            Files.writeString(script.toPath(), ReflectionHelpers.<String>callInstanceMethod(bridge, "script",
                    ClassParameter.from(WebView.class, view)));
            // With node -e, the two trailing arguments become process.argv[1] (the script path)
            // and process.argv[2] (the share token).
            Process node = new ProcessBuilder("node", "-e", PAGE, script.getPath(), token).start();
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            // A reader thread queues node's stdout lines, so the loop below can wait on them with
            // a timeout.
            new Thread(() -> new BufferedReader(new InputStreamReader(node.getInputStream())).lines()
                    .forEach(lines::add)).start();
            PrintStream page = new PrintStream(node.getOutputStream(), true);
            JavaScriptReplyProxy toPage = new JavaScriptReplyProxy() {
                @Override public void postMessage(String m) { page.println("S" + m); }
                @Override public void postMessage(byte[] m) { page.println("B" + Base64.getEncoder().encodeToString(m)); }
            };
            String line = "";
            // Each non-R line is forwarded to the bridge as a main-frame post from the shell
            // origin, and replies flow back through toPage. The loop ends on the R line or after
            // 10 s of silence, in which case line keeps the last post and the assertion fails.
            while (Host.await(() -> !lines.isEmpty(), 10_000) && !(line = lines.poll()).startsWith("R")) {
                bridge.onPostMessage(view, line.startsWith("S") ? new WebMessageCompat(line.substring(1))
                        : new WebMessageCompat(Base64.getDecoder().decode(line.substring(1))),
                        Uri.parse(Shell.origin()), true, toPage);
            }
            // In both modes the call, the shared-file blob and the download all settle.
            // config.binary echoes the mode.
            assertEquals("R[" + binary + ",\"granted\",\"notes.txt\",\"text/plain\",\"hello\",null]", line);
            // The slash in a/b.txt is saved as an underscore. The toast is reset so the next round
            // waits for its own toast.
            assertTrue(Host.await(() -> "Saved a_b.txt to Downloads".equals(ShadowToast.getTextOfLatestToast()), 5000));
            ShadowToast.reset();
        }
        assertEquals("dayday", written.toString());
    }

    @Test
    public void eachMethodIsAnsweredAsItSays() throws Exception {
        MainActivity main = open(new Intent(Intent.ACTION_MAIN));
        WebView view = web(main);
        NativeBridge bridge = bridge(main, false);
        String ask = "{\"id\":3,\"method\":\"pushPermission\"}";
        // A post from another origin, one from a sub-frame, binary bytes with no announced
        // download, and a message without an id must all go unanswered.
        bridge.onPostMessage(view, new WebMessageCompat(ask), Uri.parse("https://elsewhere.example"), true, proxy);
        bridge.onPostMessage(view, new WebMessageCompat(ask), Uri.parse(Shell.origin()), false, proxy);
        post(bridge, view, new byte[] {1}); // binary without an announced download
        post(bridge, view, "{\"method\":\"history\"}");
        assertTrue(replies.isEmpty());
        assertEquals("granted", call(bridge, view, "pushPermission", null).get("result"));
        assertEquals("granted", call(bridge, view, "requestPush", null).get("result"));
        assertEquals("unknown method", call(bridge, view, "fly", null).get("error"));
        // A javascript: link is refused, while mailto: is started as an activity.
        assertEquals("unsupported link", call(bridge, view, "openExternal", "javascript:alert(1)").get("error"));
        assertEquals(JSONObject.NULL, call(bridge, view, "openExternal", "mailto:a@b.example").get("result"));
        assertEquals("mailto:a@b.example", shadowOf(main).getNextStartedActivity().getDataString());
        // Live's hello sets the badge from the server first
        assertTrue(Host.await(() -> app.getSharedPreferences("ralnonor.notices", 0).contains("badge"), 5000));
        assertEquals(JSONObject.NULL, call(bridge, view, "setBadge", 4).get("result"));
        assertEquals(4, Notifier.badge(app));
        assertEquals(JSONObject.NULL, call(bridge, view, "appSettings", null).get("result"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(JSONObject.NULL, call(bridge, view, "signOut", null).get("result"));
        // signOut ends the server session and brings the sign-in screen to the front.
        assertTrue(!server.sessionLive(session) && Host.follow() instanceof SignInActivity);
    }

    @Test
    public void downloadsGoToDownloadManagerOrDownloads() throws Exception {
        MainActivity main = open(new Intent(Intent.ACTION_MAIN));
        WebView view = web(main);
        DownloadListener listener = shadowOf(view).getDownloadListener();
        // An app-origin download takes its title from the Content-Disposition filename and carries
        // the session cookie.
        listener.onDownloadStart(Shell.url("/f/1"), "UA", "attachment; filename=\"r.pdf\"", "application/pdf", 3);
        // A download from another host goes to DownloadManager without any Cookie header.
        listener.onDownloadStart("https://cdn.example/x.zip", "UA", null, "application/zip", 3);
        listener.onDownloadStart("blob:https://workspace.example/1", "UA", null, "text/plain", 3);
        var manager = shadowOf(app.getSystemService(DownloadManager.class));
        // The blob: URL is not enqueued, so only two requests exist.
        assertEquals(2, manager.getRequestCount());
        assertEquals("r.pdf", shadowOf(manager.getRequest(0)).getTitle());
        assertTrue(shadowOf(manager.getRequest(0)).getRequestHeaders().toString().contains("Cookie " + ServerStub.COOKIE + "=" + session));
        assertTrue(!shadowOf(manager.getRequest(1)).getRequestHeaders().toString().contains("Cookie"));
        // A page download in two legs: announced, then its bytes.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written);
        NativeBridge bridge = bridge(main, true);
        // The announcement names the file. The next binary post carries its bytes, which are
        // written to Downloads row 1 under the name a_b_c.pdf, with slash and colon replaced.
        post(bridge, view, "{\"id\":5,\"method\":\"download\",\"args\":{\"name\":\"a/b:c.pdf\",\"type\":\"application/pdf\"}}");
        post(bridge, view, new byte[] {7, 8});
        assertEquals("{\"id\":5,\"result\":null}", replies.get(0));
        assertTrue(Host.await(() -> "Saved a_b_c.pdf to Downloads".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertArrayEquals(new byte[] {7, 8}, written.toByteArray());
    }

    @Test
    public void theFileChooserOffersTheCameraAndDeliversPicksOnce() {
        MainActivity main = open(new Intent(Intent.ACTION_MAIN));
        WebView view = web(main);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("cam", "cam.Main"));
        // Registering a camera for IMAGE_CAPTURE makes the chooser offer a capture intent as its
        // first initial intent. That intent writes to a fileprovider camera/photo- URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(chrome.onShowFileChooser(view, first::add, params));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent capture = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://app.ralnonor.mobile.fileprovider/camera/photo-"));
        Uri picked = Uri.parse("content://files.example/p.png");
        // An OK result delivers the picked URI as a one-element array to the first callback.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, first.get(0));
        // A second chooser cancels an unanswered first one; a cancel delivers null.
        chrome.onShowFileChooser(view, first::add, params);
        chrome.onShowFileChooser(view, second::add, params);
        assertNull(first.get(1));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(second.get(0));
    }
}
