package app.ralnonor.mobile.push;

import android.content.Context;

import app.ralnonor.mobile.Api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One connection to /api/notify/stream, read as a server-sent-events stream: `hello` carries the
 * unread badge, `message`/`notice`/`n` events carry payloads. The caller reconnects.
 *
 * Frame parsing: lines starting with `data:` accumulate (a payload may span lines), a blank line
 * dispatches the accumulated event, anything else (comments, id:, retry:) is ignored.
 */
final class Stream {

    interface Sink {
        /** The unread count sent in the `hello` event, or -1 when it has none. */
        void hello(int badge);
        /** One payload JSON string. The connection stays open after this returns. */
        void payload(String json);
        /** False stops reading the stream. */
        boolean keepGoing();
    }

    private Stream() {}

    /**
     * @param since  suffix appended to the stream path, or null.
     * @return the HTTP status of the opening GET, 0 when an I/O error occurred.
     */
    static int read(Context context, String since, long maxRunMs, Sink sink) {
        HttpURLConnection conn = null;
        // A maxRunMs of 0 or below means the loop has no deadline.
        long deadline = maxRunMs > 0 ? System.currentTimeMillis() + maxRunMs : Long.MAX_VALUE;
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "text/event-stream");
            headers.put("Cache-Control", "no-cache");
            String path = "/api/notify/stream" + (since == null ? "" : since);
            conn = Api.open(context, path, "GET", headers);
            // A silent socket must not hold the loop forever.
            conn.setReadTimeout(maxRunMs > 0 ? (int) Math.min(maxRunMs, 45_000) : 45_000);
            int code = conn.getResponseCode();
            // Cookies are kept before the status check, so a non-200 reply updates them too.
            Api.keepCookies(conn);
            if (code != HttpURLConnection.HTTP_OK) return code;
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8), 8192);
            String line;
            String event = "message";
            StringBuilder data = new StringBuilder();
            // keepGoing and the deadline are checked only between lines. A blocked readLine ends
            // only through the read timeout, which returns 0 through the IOException path.
            while (sink.keepGoing() && System.currentTimeMillis() < deadline && (line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    if (data.length() > 0) dispatch(event, data.toString(), sink);
                    // The name resets after every event, so an event: line applies to one event
                    // only.
                    event = "message";
                    data.setLength(0);
                } else if (line.startsWith("event:")) {
                    event = line.substring(6).trim();
                } else if (line.startsWith("data:")) {
                    if (data.length() > 0) data.append('\n');
                    // One space after "data:" is dropped, so "data: x" and "data:x" both give "x".
                    data.append(line.startsWith("data: ") ? line.substring(6) : line.substring(5));
                    // Past 16 384 chars the partial payload is dropped. Later data lines of the
                    // same event start again, so only that tail is dispatched.
                    if (data.length() > 16_384) data.setLength(0); // never buffer without bound
                }
            }
            // An ended or stopped stream still reports 200.
            return code;
        } catch (IOException e) {
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void dispatch(String event, String data, Sink sink) {
        if ("hello".equals(event)) {
            try {
                // A hello whose data is not valid JSON is dropped without calling hello.
                sink.hello(new JSONObject(data).optInt("badge", -1));
            } catch (JSONException ignored) {}
        } else if ("message".equals(event) || "notice".equals(event) || "n".equals(event)) {
            sink.payload(data);
        }
        // Unknown events are ignored.
    }
}
