package app.ralnonor.mobile.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import app.ralnonor.mobile.Api;
import app.ralnonor.mobile.Links;
import app.ralnonor.mobile.Shell;
import app.ralnonor.mobile.Vault;
import app.ralnonor.mobile.ui.Browser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authorisation code + PKCE against the server's own sign-in page.
 *
 * SignIn sends the user to /app/signin in the browser, which redirects
 * to the app's callback with a short-lived code. The app then
 * exchanges that code, together with the verifier, for the session
 * cookie and device credential.
 */
public final class SignIn {

    private static final String VERIFIER = "signin.verifier";
    private static final String STATE = "signin.state";
    private static final String STARTED = "signin.at";
    /**
     * 600,000 ms.
     */
    private static final long TEN_MINUTES = 10 * 60 * 1000L;

    public enum Result { OK, OFFLINE, REFUSED, STALE }

    private SignIn() {}

    /** {@code true} if sign-in was started in a browser. */
    public static boolean start(Activity activity) {
        SecureRandom random = new SecureRandom();
        // 32 random bytes give 43 base64url characters, within PKCE's 43 to 128 character verifier
        // range. The 24-byte state gives 32 characters.
        String verifier = b64(bytes(random, 32));
        String state = b64(bytes(random, 24));

        Vault vault = Vault.of(activity);
        // Kept in the vault, not in memory, so the attempt survives the process being killed while
        // the browser is in front.
        vault.put(VERIFIER, verifier);
        vault.put(STATE, state);
        vault.put(STARTED, Long.toString(System.currentTimeMillis()));

        Uri start = Uri.parse(Shell.url("/app/signin")).buildUpon()
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("channel", Shell.channel())
            .appendQueryParameter("device", Shell.deviceName(activity))
            .appendQueryParameter("cc", challenge(verifier))
            .appendQueryParameter("state", state)
            .appendQueryParameter("ret", callback(activity))
            .build();

        try {
            Browser.open(activity, start);
            return true;
        } catch (ActivityNotFoundException none) {
            return false;
        }
    }

    /**
     * Where the browser must send the authorisation code: the https
     * callback when the host is a verified App Link for this package,
     * otherwise the custom scheme.
     */
    static String callback(Context context) {
        // DomainVerificationManager exists only from API 31.
        if (Shell.secure() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                DomainVerificationManager manager =
                    context.getSystemService(DomainVerificationManager.class);
                DomainVerificationUserState state =
                    manager.getDomainVerificationUserState(context.getPackageName());
                if (state != null) {
                    Integer value = state.getHostToStateMap().get(Shell.host());
                    if (value != null && value == DomainVerificationUserState.DOMAIN_STATE_VERIFIED) {
                        return Shell.url("/app/callback");
                    }
                }
            } catch (Exception ignored) {}
        }
        // Used when the host is not a verified link, on plain http, on older APIs, or when the
        // lookup throws.
        return "ralnonor://auth";
    }

    /**
     * Completes sign-in from the auth callback. {@link Result#STALE}
     * means the callback matches no pending attempt, the attempt is
     * too old, or the link is not an auth callback. Only
     * {@link Result#OK} signs the user in.
     */
    public static Result finish(Context context, Uri callback) {
        Vault vault = Vault.of(context);
        String expected = vault.get(STATE);
        String verifier = vault.get(VERIFIER);
        String started = vault.get(STARTED);

        String code = callback.getQueryParameter("code");
        String state = callback.getQueryParameter("state");
        // The returned state must equal the one stored by start(). A callback with no pending
        // attempt, or one that was already settled, is STALE.
        if (expected == null || verifier == null || code == null || !expected.equals(state)) {
            return Result.STALE;
        }
        // The window runs from start(). For example, started at T, a callback at T + 600,001 ms is
        // STALE.
        if (started == null || System.currentTimeMillis() - Long.parseLong(started) > TEN_MINUTES) {
            return Result.STALE;
        }
        if (!Links.isAuthCallback(callback.toString(), Shell.origin())) {
            return Result.STALE;
        }

        Api.Response response;
        try {
            response = Api.post(context, "/api/app/token",
                new JSONObject().put("code", code).put("verifier", verifier));
        } catch (JSONException malformed) {
            return Result.REFUSED;
        }
        // Status 0 means no response at all. The stored attempt is left in place, so the same code
        // and verifier can be exchanged again.
        if (response.status == 0) {
            // Offline: keep the attempt so a retry can finish it.
            return Result.OFFLINE;
        }

        // The exchange settles the attempt either way.
        vault.remove(STATE, VERIFIER, STARTED);
        // The attempt was already removed above, so a refused code is never exchanged a second
        // time.
        if (!response.ok()) return Result.REFUSED;

        JSONObject body = response.json();
        JSONObject cookie = body.optJSONObject("cookie");
        JSONObject device = body.optJSONObject("device");
        String session = body.optString("session", "");
        if (cookie == null || device == null || session.isEmpty()) return Result.REFUSED;

        String cookieName = cookie.optString("name", "");
        // Both values are pasted into the cookie string in Session.store. These patterns keep ';',
        // '=' and spaces out, which would otherwise add or split attributes. The name must be 1 to
        // 40 characters and the session 16 to 512.
        if (!cookieName.matches("^[A-Za-z0-9_-]{1,40}$")
            || !session.matches("^[A-Za-z0-9._~-]{16,512}$")) {
            return Result.REFUSED;
        }

        // maxAge defaults to 15,552,000 s (180 days) and is never below 60 s. Missing device
        // fields are stored as empty strings.
        Session.store(context, cookieName, session,
            Math.max(60, cookie.optLong("maxAge", 15_552_000L)),
            device.optString("id", ""), device.optString("secret", ""));
        return Result.OK;
    }

    /** A sign-in is in flight and not past its window. */
    public static boolean pending(Context context) {
        String started = Vault.of(context).get(STARTED);
        return started != null && System.currentTimeMillis() - Long.parseLong(started) < TEN_MINUTES;
    }

    static String challenge(String verifier) {
        try {
            // The S256 challenge is the base64url of SHA-256 over the ASCII verifier. The 32-byte
            // digest gives 43 characters.
            return b64(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(SecureRandom random, int n) {
        byte[] out = new byte[n];
        random.nextBytes(out);
        return out;
    }

    private static String b64(byte[] raw) {
        // Base64url with no '=' padding and no line breaks, as PKCE and query parameters need.
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
