package app.ralnonor.mobile;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.ralnonor.mobile.push.Notifier;
import app.ralnonor.mobile.share.ShareStore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge: the raw {@code ralnonor_native} script is the page's half.
 *
 * The script is injected at document start for our origin only. The page sends
 * JSON requests through a web message listener, and every answer goes back as
 * JSON through the reply proxy, matched by its {@code id}.
 */
final class NativeBridge implements WebViewCompat.WebMessageListener {

    /** Ceiling for a downloaded file. */
    private static final int MAX_DOWNLOAD = 100 * 1024 * 1024;

    interface Callback<T> { void done(T value); }

    /** Everything the bridge answers with. */
    interface Host {
        String pushPermission();

        /** Asks, then delivers the resulting permission state. */
        void requestPush(Callback<String> done);

        void appSettings();

        void signOut(Runnable done);

        void openExternal(Uri uri);

        void saveDownload(String name, String type, byte[] bytes);

        /** The page's history changed. */
        void historyChanged();
    }

    private final Host host;
    private final boolean binary;
    /**
     * One thread, so shared-file reads run off the main thread and one at a time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** A download announces itself first; its bytes are the next message. */
    private JSONObject pendingDownload;

    /**
     * Decided once. The page learns it through the "binary" config flag and picks the two-message
     * or base64 form from it.
     */
    private NativeBridge(Host host) {
        this.host = host;
        this.binary = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER);
    }

    /**
     * Registers the listener and the document-start script for our origin.
     *
     * Returns whether the bridge is in; it needs document-start scripts and web
     * message listeners from the WebView engine.
     */
    static boolean install(WebView webView, Host host) {
        // Both engine features are required. Without either one, nothing is registered.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return false;
        }
        NativeBridge bridge = new NativeBridge(host);
        // The listener and the script get the same origin set, so the script only runs where its
        // messages are accepted.
        Set<String> origins = Collections.singleton(Shell.origin());
        WebViewCompat.addWebMessageListener(webView, "ralnonorBridge", origins, bridge);
        WebViewCompat.addDocumentStartJavaScript(webView, bridge.script(webView), origins);
        return true;
    }

    /** The raw bridge script with its config filled in. */
    private String script(WebView webView) {
        String raw;
        try (InputStream in = webView.getContext().getResources().openRawResource(R.raw.ralnonor_native)) {
            raw = Api.read(in, 64 * 1024);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            JSONObject caps = new JSONObject()
                    .put("push", true).put("badge", false).put("share", true)
                    .put("biometric", Lock.available(webView.getContext()))
                    .put("quickCreate", true).put("multiWindow", false).put("update", true);
            JSONObject config = new JSONObject()
                    .put("channel", Shell.channel()).put("version", Shell.version())
                    .put("caps", caps).put("binary", binary);
            // Every occurrence of the placeholder is replaced with the JSON config.
            return raw.replace("__RALNONOR_CONFIG__", config.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e); // cannot happen
        }
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                              boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Main frame only, and only our origin. sourceOrigin is a property of the
        // frame, not something the page says about itself.
        if (!isMainFrame || !Shell.origin().equals(Links.origin(sourceOrigin.toString()))) {
            return;
        }
        // Binary only arrives as the second leg of an announced download.
        if (message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER) {
            // Cleared before use, so a second ArrayBuffer is never matched to the same
            // announcement.
            JSONObject pending = pendingDownload;
            pendingDownload = null;
            if (pending != null) {
                byte[] bytes = message.getArrayBuffer();
                JSONObject args = pending.optJSONObject("args");
                // Bytes over MAX_DOWNLOAD are dropped, but the request below is still answered so
                // the page's call settles.
                if (args != null && bytes.length <= MAX_DOWNLOAD) {
                    host.saveDownload(args.optString("name"), args.optString("type"), bytes);
                }
                // The reply carries the id of the announcing request.
                answer(replyProxy, pending.optInt("id"), null, null);
                return;
            }
            // An unannounced binary message is ignored.
            return;
        }
        String data = message.getData();
        // A non-string message has null data and gets no reply.
        if (data == null || data.length() > 200 * 1024 * 1024) {
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(data);
        } catch (JSONException e) {
            return; // not ours to answer
        }
        // A missing id reads as 0, and the reply then carries id 0.
        int id = request.optInt("id");
        String method = request.optString("method");
        Object args = request.opt("args");
        switch (method) {
            // JSONObject.NULL makes "nothing pending" an explicit null result. answer() moves the
            // reply to the main thread.
            case "pendingShare" -> ShareStore.QUEUE.execute(() -> {
                Object pending = ShareStore.takePending(view.getContext());
                answer(replyProxy, id, pending == null ? JSONObject.NULL : pending, null);
            });
            // A non-string argument reaches ShareStore.file as a null token.
            case "sharedFile" -> io.execute(() ->
                    sendFile(view, replyProxy, id, args instanceof String s ? s : null));
            case "pushPermission" ->
                    answer(replyProxy, id, host.pushPermission(), null);
            case "requestPush" ->
                    host.requestPush(result -> answer(replyProxy, id, result, null));
            case "appSettings" -> {
                host.appSettings();
                answer(replyProxy, id, null, null);
            }
            case "signOut" ->
                    host.signOut(() -> answer(replyProxy, id, null, null));
            case "openExternal" -> {
                Uri uri = args instanceof String s ? Uri.parse(s) : null;
                // The scheme is compared in lower case. A link without a scheme becomes "" and is
                // rejected.
                String scheme = uri == null || uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
                if (!scheme.equals("https") && !scheme.equals("http")
                        && !scheme.equals("mailto") && !scheme.equals("tel")) {
                    // Only web, mail and phone links open from the page.
                    answer(replyProxy, id, null, "unsupported link");
                    return;
                }
                host.openExternal(uri);
                answer(replyProxy, id, null, null);
            }
            case "download" -> {
                JSONObject a = request.optJSONObject("args");
                if (a == null) {
                    // A download without an args object gets no reply.
                    return;
                }
                if (a.has("b64")) {
                    // Small files ride along as base64 inside the string.
                    try {
                        // A bad base64 payload throws IllegalArgumentException. It is still
                        // answered with a null result.
                        byte[] bytes = Base64.decode(a.optString("b64"), Base64.DEFAULT);
                        if (bytes.length <= MAX_DOWNLOAD) {
                            host.saveDownload(a.optString("name"), a.optString("type"), bytes);
                        }
                    } catch (IllegalArgumentException e) {
                        // malformed payload from the page
                    }
                    answer(replyProxy, id, null, null);
                } else {
                    // Two legs: the bytes follow as an ArrayBuffer in the next message.
                    pendingDownload = request;
                }
            }
            case "setBadge" -> {
                // A non-numeric argument sets the badge to 0.
                Notifier.setBadge(view.getContext(), args instanceof Number n ? n.intValue() : 0);
                answer(replyProxy, id, null, null);
            }
            // Sends no reply.
            case "history" ->
                    host.historyChanged();
            default ->
                    answer(replyProxy, id, null, "unknown method");
        }
    }

    /**
     * Runs on the io thread and reads the whole file into memory. Success is not sent through
     * answer(). It goes as a record with the id and "blob": true. Failures send the errors "not
     * found" or "unreadable".
     */
    private void sendFile(WebView webView, JavaScriptReplyProxy replyProxy, int id, String token) {
        ShareStore.Shared shared = ShareStore.file(webView.getContext(), token);
        if (shared == null) {
            answer(replyProxy, id, null, "not found");
            return;
        }
        byte[] bytes;
        try (InputStream in = new FileInputStream(shared.file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (int) Math.min(shared.file.length(), ShareStore.MAX_FILE));
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            answer(replyProxy, id, null, "unreadable");
            return;
        }
        JSONObject meta;
        try {
            meta = new JSONObject().put("id", id).put("blob", true)
                    .put("type", shared.type).put("name", shared.name);
        } catch (JSONException e) {
            answer(replyProxy, id, null, "unreadable");
            return;
        }
        if (binary) {
            // Both posts run in one task, so nothing lands between the record and its bytes.
            main.post(() -> {
                // The record comes first, its bytes right after.
                replyProxy.postMessage(meta.toString());
                replyProxy.postMessage(bytes);
            });
        } else {
            // Without ArrayBuffer messages the bytes go as base64 inside the string.
            try {
                // NO_WRAP keeps the base64 on one line inside the JSON string.
                meta.put("b64", Base64.encodeToString(bytes, Base64.NO_WRAP));
            } catch (JSONException e) {
                answer(replyProxy, id, null, "unreadable");
                return;
            }
            main.post(() -> replyProxy.postMessage(meta.toString()));
        }
    }

    /**
     * A reply has either "error" or "result", never both, and a null result is sent as JSON null.
     * The reply is posted directly when already on the main thread, and through the handler
     * otherwise.
     */
    private void answer(JavaScriptReplyProxy replyProxy, int id, Object result, String error) {
        try {
            JSONObject reply = new JSONObject().put("id", id);
            if (error != null) {
                reply.put("error", error);
            } else {
                reply.put("result", result == null ? JSONObject.NULL : result);
            }
            String data = reply.toString();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                replyProxy.postMessage(data);
            } else {
                main.post(() -> replyProxy.postMessage(data));
            }
        } catch (JSONException e) {
            // cannot happen with JSONObject-built content
        }
    }

    /** Fires a CustomEvent with the given detail on the page's window. */
    static void dispatch(WebView webView, String event, JSONObject detail) {
        // JSONObject.quote makes the event name a valid script string literal. The JSON detail is
        // a valid script object literal.
        webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
                        + ",{detail:" + (detail == null ? "null" : detail.toString()) + "}))",
                null);
    }
}
