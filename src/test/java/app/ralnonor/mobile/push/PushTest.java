/*
 * Checks push registration over UnifiedPush and FCM and the delivery of encrypted notices through
 * each. signedIn is shared with the other test classes: it sets up the host, starts the server,
 * signs in through the app's code exchange with an S256 challenge, and stores the session.
 * register installs a distributor receiver so that Push.start chooses it, then reads the REGISTER
 * broadcast and answers NEW_ENDPOINT as a distributor would. The delivery tests take the encrypted
 * body the server pushed and flip one bit, to show that a body which fails to decrypt shows
 * nothing, then restore it.
 */
package app.ralnonor.mobile.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import app.ralnonor.mobile.Api;
import app.ralnonor.mobile.auth.Session;
import app.ralnonor.mobile.auth.SignOut;
import app.ralnonor.stubs.Host;
import app.ralnonor.stubs.ServerStub;

import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration and delivery. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The distributor's package and the UnifiedPush action prefix shared by distributor and
     * connector intents.
     */
    static final String DIST = "org.example.distributor", UP = "org.unifiedpush.android.";
    final Application app = RuntimeEnvironment.getApplication();
    ServerStub stub;

    @Before
    public void up() throws Exception {
        stub = signedIn(app);
    }

    @After
    public void down() {
        stub.stop();
    }

    /** Host, stub and a session from the stub's token exchange, kept by Session.store; notifications allowed. */
    public static ServerStub signedIn(Application app) throws Exception {
        Host.setUp();
        ServerStub stub = ServerStub.start();
        Host.route(stub.url());
        // A 43-character verifier; cc is its SHA-256 digest in unpadded base64url, the S256
        // challenge form.
        String verifier = "v".repeat(43);
        String cc = b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes()));
        // The sign-in answers with a redirect, and the code is read from its Location header.
        HttpURLConnection c = Api.open(app, "/app/signin?state=s&ret=ralnonor://auth&cc=" + cc, "GET", null);
        String code = Uri.parse(c.getHeaderField("Location")).getQueryParameter("code");
        // Trading code and verifier yields the session, the cookie's name and max age, and the
        // device credentials.
        JSONObject t = Api.post(app, "/api/app/token", new JSONObject().put("code", code).put("verifier", verifier)).json();
        JSONObject cookie = t.getJSONObject("cookie"), device = t.getJSONObject("device");
        Session.store(app, cookie.getString("name"), t.getString("session"), cookie.getLong("maxAge"),
                device.getString("id"), device.getString("secret"));
        // Granted last, so every test starts with notifications allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return stub;
    }

    Intent sent(String action) {
        // Returns the first broadcast with that action, or null when none was sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return i;
        return null;
    }

    /** Installs a distributor, starts push and answers REGISTER with an endpoint; returns the token. */
    String register(String endpoint) {
        ComponentName c = new ComponentName(DIST, DIST + ".Receiver");
        // The receiver must be exported and carry a REGISTER filter to be found as a distributor.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(c).exported = true;
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(c, new IntentFilter(UP + "distributor.REGISTER"));
        Push.start(app, null);
        assertTrue(Host.await(() -> sent(UP + "distributor.REGISTER") != null, 5000));
        Intent reg = sent(UP + "distributor.REGISTER");
        // REGISTER goes only to the distributor's package and carries the app's VAPID key and a
        // fresh token.
        assertEquals(DIST, reg.getPackage());
        assertNotNull(Push.vapid(app));
        assertEquals(Push.vapid(app), reg.getStringExtra("vapid"));
        String token = reg.getStringExtra("token");
        // Answering with the same token ties the endpoint to this registration.
        app.sendBroadcast(connector("NEW_ENDPOINT", token).putExtra("endpoint", endpoint));
        return token;
    }

    Intent connector(String action, String token) {
        // Connector intents go to the app's own package and carry the token Push chose.
        return new Intent(UP + "connector." + action).setPackage(app.getPackageName()).putExtra("token", token);
    }

    static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    Notification shown(String id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id, 1);
    }

    @Test
    public void registersThroughUnifiedPushAndUnregistersOnSignOut() {
        String token = register("https://up.example/1");
        assertEquals("unifiedpush", Push.transport(app)); // fcm is first but off
        assertTrue(Host.await(() -> Push.registered(app), 10000));
        // The endpoint from NEW_ENDPOINT is what the server records.
        assertTrue(stub.registrations().contains("https://up.example/1"));

        SignOut.run(app); // Push.stop
        // Sign-out sends UNREGISTER with the same token to the same distributor, then clears the
        // transport and the registered flag.
        Intent un = sent(UP + "distributor.UNREGISTER");
        assertEquals(token, un.getStringExtra("token"));
        assertEquals(DIST, un.getPackage());
        assertNull(Push.transport(app));
        assertFalse(Push.registered(app));
    }

    @Test
    public void refusedTransportIsRecordedAndSkipped() throws Exception {
        // The server refuses UnifiedPush registrations, and no other transport is left, so the
        // transport ends null.
        stub.refuse("unifiedpush");
        register("https://up.example/2");
        assertTrue(Host.await(() -> Push.transport(app) == null, 10000)); // moved on: nothing left
        assertFalse(Push.registered(app));
        assertTrue(stub.registrations().isEmpty());
        Push.start(app, null);
        assertNull(Push.transport(app)); // the refusal is remembered
    }

    @Test
    public void unifiedPushMessageShowsTheNoticeUnlessItDoesNotDecryptAndUnregisters() throws Exception {
        String token = register("https://up.example/3");
        assertTrue(Host.await(() -> stub.registrations().contains("https://up.example/3") && Push.registered(app), 10000));
        String id = stub.addNotice(new JSONObject().put("title", "Hello"));
        // The first body pushed to that endpoint is the encrypted notice.
        byte[] body = stub.pushed("https://up.example/3").get(0);
        // Flipping the low bit of the last byte breaks decryption; idling the main looper lets the
        // broadcast run before checking that nothing shows.
        body[body.length - 1] ^= 1;
        app.sendBroadcast(connector("MESSAGE", token).putExtra("bytesMessage", body));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(id));
        // Flipped back, the same body decrypts and the notice shows.
        body[body.length - 1] ^= 1;
        app.sendBroadcast(connector("MESSAGE", token).putExtra("bytesMessage", body));
        assertTrue(Host.await(() -> shown(id) != null, 3000));
        assertEquals("Hello", shown(id).extras.getString(Notification.EXTRA_TITLE));

        app.sendBroadcast(connector("UNREGISTERED", token)); // the distributor drops it
        assertTrue(Host.await(() -> stub.registrations().isEmpty() && !Push.registered(app), 10000));
    }

    @Test
    public void fcmReportsItsTokenAndShowsDataMessages() throws Exception {
        // The FCM service is set up directly; onNewToken reports its token to the server as a
        // registration.
        FcmService fcm = Robolectric.setupService(FcmService.class);
        fcm.onNewToken("fcm-token");
        assertTrue(Host.await(() -> stub.registrations().contains("fcm-token"), 10000));
        String id = stub.addNotice(new JSONObject().put("title", "Hi"));
        byte[] body = stub.pushed("fcm-token").get(0);
        body[body.length - 1] ^= 1;
        // FCM carries the body base64url-encoded under data key "p", and the check follows right
        // away because onMessageReceived is handled before it returns.
        fcm.onMessageReceived(new RemoteMessage.Builder("x").addData("p", b64(body)).build());
        assertNull(shown(id));
        body[body.length - 1] ^= 1;
        fcm.onMessageReceived(new RemoteMessage.Builder("x").addData("p", b64(body)).build());
        assertEquals("Hi", shown(id).extras.getString(Notification.EXTRA_TITLE));
    }
}
