/*
 * Drives MainActivity with ACTION_SEND and ACTION_SEND_MULTIPLE intents and checks what the share
 * target page receives, through the page bridge that ShellCase builds. A cold start loads the
 * share target page and holds one item, which pendingShare hands out exactly once. sharedFile then
 * serves each file by id. It sends base64 inside the JSON reply, or, on a binary bridge, a JSON
 * record followed by a second reply of raw bytes. Warm launches either dispatch the item to the
 * open page as a custom event or load the share target page first.
 */
package app.ralnonor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import app.ralnonor.stubs.Host;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The share target, cold and warm, and the page's pendingShare and sharedFile. */
public class ShareTest extends ShellCase {

    /**
     * Registers the text as the content of a content: URI with the shadow resolver, so the app can
     * open and measure it; "hello" gives a size of 5.
     */
    Uri file(String name, String text) {
        Uri uri = Uri.parse("content://files.example/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        return uri;
    }

    @Test
    public void sharesReachTheShareTargetPage() throws Exception {
        // Cold start: text ending in a period, plus one content: stream.
        MainActivity main = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see https://x.example/a.")
                .putExtra(Intent.EXTRA_STREAM, file("notes.txt", "hello")));
        WebView view = web(main);
        assertEquals(Shell.url("/share-target/app"), view.getUrl());
        NativeBridge bridge = bridge(main, false);
        JSONObject item = call(bridge, view, "pendingShare", null).getJSONObject("result");
        // The url field is the link taken from the text without its trailing period, while text
        // keeps the sentence as given.
        assertEquals("see https://x.example/a. https://x.example/a", item.getString("text") + " " + item.getString("url"));
        JSONObject file = item.getJSONArray("files").getJSONObject(0);
        assertEquals("notes.txt text/plain 5", file.get("name") + " " + file.get("type") + " " + file.get("size"));
        // The pending item is taken once, so a second pendingShare answers null.
        assertEquals(JSONObject.NULL, call(bridge, view, "pendingShare", null).get("result"));

        // The id from pendingShare is the handle that sharedFile looks up.
        JSONObject blob = call(bridge, view, "sharedFile", file.get("id"));
        assertEquals("true notes.txt text/plain", blob.get("blob") + " " + blob.get("name") + " " + blob.get("type"));
        assertEquals("hello", new String(Base64.getDecoder().decode(blob.getString("b64"))));
        // With binary set, the JSON record comes first and the bytes follow as a second message,
        // so replies must reach two entries before reading index 1.
        blob = call(bridge(main, true), view, "sharedFile", file.get("id")); // the record, then its bytes
        assertTrue(Host.await(() -> replies.size() == 2, 5000));
        assertFalse(blob.has("b64"));
        assertArrayEquals("hello".getBytes(), (byte[]) replies.get(1));
        // An id with a parent-directory prefix is answered as not found rather than resolved.
        assertEquals("not found", call(bridge, view, "sharedFile", "../" + file.get("id")).get("error"));

        // Warm on the share target page: the item is dispatched; a file: URI is skipped with a toast.
        open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(List.of(file("a.png", "png"), Uri.parse("file:///sdcard/b.txt")))));
        // The dispatch is seen only as the WebView's last evaluated script, whose detail must name
        // the shared png.
        assertTrue(Host.await(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript())
                .matches("window.dispatchEvent\\(new CustomEvent\\(\"ralnonor:share\",\\{detail:.*a.png.*"), 5000));
        // One item is skipped, so the plural is filled with the count 1 and the second format
        // argument 50.
        assertEquals(app.getResources().getQuantityString(R.plurals.share_skipped, 1, 1, 50L),
                ShadowToast.getTextOfLatestToast());
        // Warm elsewhere: the share target page is loaded.
        view.loadUrl(Shell.url("/home"));
        // The view now shows /home, so this share must navigate to the share target page instead
        // of dispatching.
        open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        assertTrue(Host.await(() -> Shell.url("/share-target/app").equals(view.getUrl()), 5000));
    }
}
