package app.ralnonor.mobile;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A small HTTP client for the server's API. Requests use the web view's cookie store, so they share its session. **/
public final class Api {
    /** Connect and read timeout. **/
    private static final int TIMEOUT_MS = 15000;

    /** Refuse an answer larger than this. **/
    private static final int MAX_BODY = 512 * 1024;

    /** An API answer: the HTTP status and the raw body. **/
    public static final class Response {
        /** The HTTP status, or 0 when the request never reached an answer. **/
        public final int status;

        /** The raw answer body. **/
        public final String body;

        Response(final int status, final String body) {
            this.status = status;
            this.body = body;
        }

        /** Whether the status is a 2xx. **/
        public boolean ok() {
            // Only 2xx counts, so a 3xx that is not followed (see open) is not ok.
            return status >= 200 && status < 300;
        }

        /** The body read as a JSON object, or an empty one when it is not. **/
        public JSONObject json() {
            try {
                // A body that is valid JSON but not an object, such as an array, also yields an
                // empty object, so callers cannot tell it from an empty answer.
                return body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (final JSONException notJson) {
                return new JSONObject();
            }
        }
    }

    private Api() {}

    /** Fetch `url` as JSON — `url` is an absolute address or a path on this server. **/
    public static Response get(final Context context, final String url, final Map<String, String> headers) {
        return send(context, "GET", url, null, headers);
    }

    /** Send `body` to `url`. **/
    public static Response post(final Context context, final String url, final JSONObject body) {
        return send(context, "POST", url, body, null);
    }

    /** Send a DELETE with `body` to `url`. **/
    public static Response delete(final Context context, final String url, final JSONObject body) {
        return send(context, "DELETE", url, body, null);
    }

    /** Send a request and read the whole answer. A failure to reach the server is a `Response` with status 0 rather than an exception. **/
    public static Response send(
        final Context context,
        final String method,
        final String url,
        final JSONObject body,
        final Map<String, String> headers
    ) {
        HttpURLConnection connection = null;
        try {
            // An IOException anywhere below ends as status 0 with an empty body. That includes a
            // malformed address, a timeout, and an answer past MAX_BODY.
            connection = open(context, url, method, headers);
            if (body != null) {
                final byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Send a known length so the client does not have to buffer the whole body to compute one.
                connection.setFixedLengthStreamingMode(json.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json);
                }
            }
            final int status = connection.getResponseCode();
            // Keep whatever cookies this server's answer set before reading it.
            if (!url.startsWith("http") || Links.sameOrigin(url, Shell.origin()) != null) {
                keepCookies(connection);
            }
            // Error statuses carry their body on the error stream. That stream can be null when
            // the server sent none, which gives an empty body.
            final InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(status, stream == null ? "" : read(stream, MAX_BODY));
        } catch (final IOException noNetwork) {
            return new Response(0, "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Open a connection carrying the web view's cookie (on this server only), the user agent and the common headers. **/
    public static HttpURLConnection open(
        final Context context,
        final String url,
        final String method,
        final Map<String, String> headers
    ) throws IOException {
        // An absolute address is taken as it is; anything else is a path on this server.
        final String address = url.startsWith("http") ? url : Shell.url(url);
        final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Redirects are not followed, so a 3xx comes back as its own status and these headers are
        // never resent to another address.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", Shell.userAgent(context));
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", Shell.origin());
        // The same session the web view signed in with, sent to this server only.
        final String cookies = Links.sameOrigin(address, Shell.origin()) != null ? cookies() : null;
        if (cookies != null && !cookies.isEmpty()) {
            connection.setRequestProperty("Cookie", cookies);
        }
        // The caller's own headers.
        if (headers != null) {
            // Caller headers are set last, so one with the same name replaces the Accept, Origin,
            // Cookie or User-Agent value set above.
            for (final Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /** The cookies held for this server. **/
    public static String cookies() {
        try {
            return CookieManager.getInstance().getCookie(Shell.origin());
        } catch (final RuntimeException noStore) {
            // Without a cookie store the request goes out without one.
            return null;
        }
    }

    /** Keep the cookies the server set. **/
    public static void keepCookies(final HttpURLConnection connection) {
        final Map<String, List<String>> fields = connection.getHeaderFields();
        if (fields == null) {
            return;
        }
        try {
            final CookieManager store = CookieManager.getInstance();
            boolean changed = false;
            for (final Map.Entry<String, List<String>> field : fields.entrySet()) {
                // HttpURLConnection lists the status line under a null key. Header names are
                // matched without regard to case.
                if (field.getKey() == null || !field.getKey().equalsIgnoreCase("Set-Cookie")) {
                    continue;
                }
                for (final String cookie : field.getValue()) {
                    store.setCookie(Shell.origin(), cookie);
                    changed = true;
                }
            }
            if (changed) {
                // Persist only when at least one cookie was stored.
                store.flush();
            }
        } catch (final RuntimeException noStore) {
            // Losing a refreshed cookie is better than crashing the screen.
        }
    }

    /** Read a whole stream as UTF-8, closing it; fails when it grows past `cap` bytes. **/
    public static String read(final InputStream in, final int cap) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        // The loop ends at end of stream (-1). A read of 0 bytes would also end it.
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
            // The cap is checked after each chunk. With MAX_BODY at 524288, an answer of exactly
            // 524288 bytes passes and one more byte fails as an IOException.
            if (buffer.size() > cap) {
                throw new IOException("answer too large");
            }
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
