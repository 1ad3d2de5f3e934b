package app.ralnonor.mobile;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The address rules of the installed app: what the app's own scheme and an
 * origin mean.
 *
 * Parsing uses `java.net.URI`, which rejects forms such as a backslash or an
 * invalid percent escape.
 **/
public final class Links {
    private Links() {}

    public static final String QUICK_SEARCH = "/docs#search";

    public static final String QUICK_PAGE = "/docs#new";

    public static final String QUICK_TASK = "/projects?create=issue";

    public static final String QUICK_EVENT = "/calendar?new=1";

    /**
     * The paths the app takes for itself when a link points at its server.
     *
     * An entry ending in `/` is a prefix; any other matches itself exactly or
     * as a parent directory.
     **/
    static final String[] LINK_PATHS = new String[] {
        "/docs",
        "/n/",
        "/share/",
        "/join/",
        "/projects",
        "/home",
        "/inbox",
        "/clip",
        "/calendar",
        "/mail",
        "/settings",
        "/team",
        "/plans",
        "/design",
        "/new",
        "/welcome",
        "/share-target/app",
        "/app/callback"
    };

    private static final int MAX = 8000;

    // Detects userinfo in an app-scheme address.
    private static final Pattern USER_INFO = Pattern.compile("^ralnonor://[^/?#]*@", Pattern.CASE_INSENSITIVE);

    // A backslash or an encoded slash or backslash in a path.
    private static final Pattern BAD_PATH = Pattern.compile("\\\\|%2f|%5c", Pattern.CASE_INSENSITIVE);

    private static final Pattern URL_IN_TEXT = Pattern.compile("https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);

    /**
     * The origin of an address — `scheme://host[:port]`, lower-cased and
     * without a default port — or null when it is not an http(s) address with
     * a host, or it carries userinfo.
     **/
    public static String origin(final String address) {
        final URI url;
        try {
            url = new URI(address);
        } catch (final URISyntaxException notAnAddress) {
            return null;
        }
        final String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase();
        if ((!scheme.equals("https") && !scheme.equals("http")) || url.getHost() == null || url.getRawUserInfo() != null) {
            return null;
        }
        final int port = url.getPort();
        final boolean omitted =
            port == -1
            || (scheme.equals("https") && port == 443)
            || (scheme.equals("http") && port == 80);
        return scheme + "://" + url.getHost().toLowerCase() + (omitted ? "" : ":" + port);
    }

    /** The address when its origin is `expected`, otherwise null. **/
    public static String sameOrigin(final String address, final String expected) {
        final String origin = origin(address);
        // expected is compared as a plain string, so it must already be in the form origin()
        // returns.
        return origin != null && origin.equals(expected) ? address : null;
    }

    /**
     * Whether a path is one the app takes for itself.
     **/
    private static boolean claimed(final String path) {
        if (path == null) {
            return false;
        }
        for (final String prefix : LINK_PATHS) {
            // Paths are compared raw. For example, /docs matches /docs and /docs/a but not /docsx,
            // and /n/ matches /n/a but not /n. A null or empty path is never claimed.
            if (prefix.endsWith("/") ? path.startsWith(prefix) : path.equals(prefix) || path.startsWith(prefix + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an address is a sign-in return: the app scheme with host `auth`,
     * an empty path and no userinfo, or the app origin at `/app/callback`.
     **/
    public static boolean isAuthCallback(final String address, final String appOrigin) {
        if (address == null) {
            return false;
        }
        final URI url;
        try {
            url = new URI(address);
        } catch (final URISyntaxException notAnAddress) {
            return false;
        }
        final String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase();
        if (scheme.equals("ralnonor")) {
            final String rawPath = url.getRawPath() == null ? "" : url.getRawPath();
            return "auth".equalsIgnoreCase(url.getHost())
                && (rawPath.isEmpty() || rawPath.equals("/"))
                && url.getRawUserInfo() == null;
        }
        final String origin = origin(address);
        return origin != null
            && origin.equals(origin(appOrigin))
            // The path is compared raw, without decoding.
            && "/app/callback".equals(url.getRawPath());
    }

    /**
     * Whether an https address opens the design viewer itself: its origin with
     * an empty path.
     **/
    public static boolean isDesignViewer(final String address, final String viewerOrigin) {
        if (address == null || !address.startsWith("https://")) {
            return false;
        }
        final String here = origin(address);
        if (here == null || !here.equals(origin(viewerOrigin))) {
            return false;
        }
        try {
            final String path = new URI(address).getRawPath();
            return path == null || path.isEmpty() || path.equals("/");
        } catch (final URISyntaxException noReturn) {
            return false;
        }
    }

    /**
     * The first of a query's `name` values, decoded, or null when it has none.
     * A key with no `=` is present and empty.
     **/
    public static String query(final String address, final String name) {
        try {
            return param(new URI(address).getRawQuery(), name);
        } catch (final URISyntaxException notAnAddress) {
            return null;
        }
    }

    /**
     * The absolute target represented by `address`, or null when the address
     * is not one the app opens: an http(s) address on the app origin at a
     * claimed path, or an app-scheme address mapped onto the app origin.
     **/
    public static String resolve(final String address, final String appOrigin) {
        final String origin = origin(appOrigin);
        // MAX bounds the address before parsing. An appOrigin without a usable origin rejects
        // every address.
        if (address == null || address.isEmpty() || address.length() > MAX || origin == null) {
            return null;
        }
        final URI url;
        try {
            url = new URI(address);
        } catch (final URISyntaxException notAnAddress) {
            return null;
        }
        final String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase();
        if (scheme.equals("https") || scheme.equals("http")) {
            return sameOrigin(address, origin) != null && claimed(url.getRawPath()) ? address : null;
        }
        // Any userinfo before the first /, ? or # in an app-scheme address rejects it.
        if (!scheme.equals("ralnonor") || USER_INFO.matcher(address).find()) {
            return null;
        }
        // Authority and path together form the page path.
        final String path = ((url.getRawAuthority() == null ? "" : url.getRawAuthority())
            + (url.getRawPath() == null ? "" : url.getRawPath())).replaceFirst("^/+", "");
        if (path.equals("open")) {
            final String target = param(url.getRawQuery(), "url");
            return target == null || target.isEmpty() ? origin + "/" : sameOrigin(target, origin);
        }
        // A backslash, %2f or %5c anywhere in the mapped path, in either case, rejects it.
        if (BAD_PATH.matcher(path).find()) {
            return null;
        }
        // The built address is parsed again and returned only if it still has the app origin.
        return sameOrigin(
            origin + "/" + path
                + (url.getRawQuery() != null ? "?" + url.getRawQuery() : "")
                + (url.getRawFragment() != null ? "#" + url.getRawFragment() : ""),
            origin
        );
    }

    /**
     * The first http(s) link inside a text, without trailing punctuation, or
     * "" when there is none.
     **/
    public static String firstUrl(final String text) {
        if (text == null) {
            return "";
        }
        final Matcher hit = URL_IN_TEXT.matcher(text);
        return hit.find() ? hit.group().replaceFirst("[).,;:!?\\]]+$", "") : "";
    }

    /**
     * The `/clip` address a shared item opens, with the link, title and the
     * remaining text as query parameters.
     **/
    public static String clipUrl(final String text, final String title, final String appOrigin) {
        final String origin = origin(appOrigin);
        if (origin == null) {
            return null;
        }
        // Text is cut to MAX characters before the link is looked for, so a link past that point
        // is not found.
        final String body = text == null ? "" : text.length() <= MAX ? text : text.substring(0, MAX);
        final String url = firstUrl(body);
        // The link is replaced by a space so the words around it stay apart.
        final String words = url.isEmpty() ? body : body.replace(url, " ");
        final String note = words.replaceAll("\\s+", " ").trim();
        final StringBuilder query = new StringBuilder();
        add(query, "url", url);
        // The 300 and 4000 limits count characters before encoding. URLEncoder turns spaces into +
        // and other bytes into %XX, so the query grows beyond them.
        add(query, "title", cut(title == null ? "" : title, 300));
        add(query, "text", cut(note, 4000));
        return origin + "/clip" + (query.length() > 0 ? "?" + query : "");
    }

    private static String cut(final String value, final int length) {
        return value.length() > length ? value.substring(0, length) : value;
    }

    private static void add(final StringBuilder query, final String key, final String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        try {
            query.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (final UnsupportedEncodingException never) {
            throw new IllegalStateException(never);
        }
    }

    /** The first value of `name` in a raw query, decoded. **/
    private static String param(final String query, final String name) {
        if (query == null) {
            return null;
        }
        // Keys are compared raw, without decoding. The first matching key wins, even when its
        // value is malformed and gives null.
        for (final String field : query.split("&")) {
            final int at = field.indexOf('=');
            final String key = at < 0 ? field : field.substring(0, at);
            if (!key.equals(name)) {
                continue;
            }
            try {
                // URLDecoder also turns + into a space. For example, q=a+b%21 gives "a b!".
                return URLDecoder.decode(at < 0 ? "" : field.substring(at + 1), "UTF-8");
            } catch (final UnsupportedEncodingException | IllegalArgumentException malformed) {
                return null;
            }
        }
        return null;
    }
}
