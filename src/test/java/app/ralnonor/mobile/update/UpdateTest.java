/*
 * Tests the self-update path against ServerStub, which Host.route makes the target of the app's
 * https requests. It covers the background check and its notice, the Settings "check now" with its
 * toasts and offer dialog, and the download checked against the manifest's hash, size and pinned
 * certificate and against the archive's own identity. It also covers the PackageInstaller session
 * and the UpdateReceiver that reports the session's result. The package manager is given this
 * app's signing certificate and each download's archive identity, because the test APK is only
 * zero bytes. settle() waits for both the main looper and the updater's threads before any
 * assertion.
 */
package app.ralnonor.mobile.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ralnonor.mobile.AppPrefs;
import app.ralnonor.mobile.R;
import app.ralnonor.mobile.Updates;
import app.ralnonor.mobile.ui.SettingsActivity;
import app.ralnonor.stubs.Host;
import app.ralnonor.stubs.ServerStub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

/** Self-update against the stub's update host. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Two distinct signatures: OURS signs the installed app in every test, and THEIRS stands for
     * any other signer.
     */
    private static final Signature OURS = new Signature(new byte[] {1, 2, 3});
    private static final Signature THEIRS = new Signature(new byte[] {4, 5, 6});
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ServerStub server;
    private File apk;

    @Before
    public void host() throws Exception {
        Host.setUp();
        server = ServerStub.start();
        Host.route(server.url());
        // Granted so that the update notice can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The host's part: this app's signing cert, and the grant to install packages.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signed(OURS);
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // 150_000 zero bytes are enough to download and hash but are not a package a parser can
        // read, so archive() supplies what the package manager reports for the file.
        apk = File.createTempFile("ralnonor-", ".apk");
        Files.write(apk.toPath(), new byte[150_000]);
    }

    @After
    public void stop() {
        // Runs after every test, passing or not, stopping the stub server and removing the
        // temporary file.
        server.stop();
        apk.delete();
    }

    @Test
    public void backgroundCheckPostsTheUpdateNotice() throws Exception {
        // Version 1.2.0 with code 1_020_000 is newer than the installed app, whose Settings row
        // shows 1.1.0.
        server.offerRelease(apk, "1.2.0", 1_020_000, cert(OURS));
        Updates.checkInBackground(app);
        settle();
        // The notice has id 40 and opens Settings, where the offer is made.
        Notification n = shadowOf(nm).getNotification(40);
        assertEquals("Version 1.2.0 is available", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SettingsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void backgroundCheckKeepsItsSpacingAndSwitch() throws Exception {
        background(0); // no release: no stamp, so the next start asks again
        assertEquals(0, AppPrefs.of(app).getLong("updateCheckedAt", 0));
        server.offerRelease(apk, "1.1.0", 1_010_000, cert(OURS));
        background(0); // not newer: stamped, no notice
        assertTrue(AppPrefs.of(app).getLong("updateCheckedAt", 0) > 0);
        server.offerRelease(apk, "1.2.0", 1_020_000, cert(OURS));
        // Stamped 19 hours ago, the check is skipped; stamped 21 hours ago (once automatic checks
        // are back on), it runs. So the spacing lies between 19 and 21 hours.
        background(19);
        // With automatic checks off, even a due check posts nothing.
        AppPrefs.setAutoUpdate(app, false);
        background(21);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        AppPrefs.setAutoUpdate(app, true);
        background(21);
        assertNotNull(shadowOf(nm).getNotification(40));
    }

    @Test
    public void checkNowSaysFailedOrLatest() throws Exception {
        // No release is offered yet, so the check fails.
        assertEquals(app.getString(R.string.update_check_failed), checkNow());
        server.offerRelease(apk, "1.1.0", 1_010_000, cert(OURS));
        assertEquals(app.getString(R.string.update_latest), checkNow());
        // An equal version only toasts; no dialog is offered.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void installHandsTheVerifiedApkToPackageInstaller() throws Exception {
        server.offerRelease(apk, "1.2.0", 1_020_000, cert(OURS));
        // The archive matches the offer in both code and signer, so every check passes.
        archive(1_020_000, OURS);
        checkNow();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 1.2.0 is available", ((TextView) offer.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        install();
        // One session was created, and it is for this app's package.
        assertEquals(app.getPackageName(), pm.getPackageInstaller().getAllSessions().get(0).getAppPackageName());
        // Committed: the session's result goes to UpdateReceiver.
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(UpdateReceiver.ACTION, result.getAction());
        assertEquals(UpdateReceiver.class.getName(), result.getComponent().getClassName());
    }

    @Test
    public void installRefusesWhatDoesNotCheckOut() throws Exception {
        server.offerRelease(apk, "1.2.0", 1_020_000, cert(THEIRS)); // pinned to another cert
        checkNow();
        install();
        // A certificate mismatch gets its own toast, apart from other failures, and the file is
        // not kept.
        assertToast(R.string.update_untrusted);
        assertFalse(downloaded().exists());
        server.offerRelease(apk, "1.2.0", 1_020_000, cert(OURS));
        // Without the install grant, the app toasts and opens the system's per-app grant screen
        // for its own package.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        checkNow();
        install();
        assertToast(R.string.update_allow_installs);
        Intent grant = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grant.getAction());
        assertEquals("package:app.ralnonor.mobile", grant.getDataString());
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // The archive: unreadable (the host's own parser), another cert, another build.
        for (int k = 0; k < 3; k++) {
            // k=0 sets no archive info, so the zero bytes stay unreadable; k=1 has the right code
            // but THEIRS; k=2 has OURS but code 1_030_000 against the offered 1_020_000.
            if (k > 0) archive(k == 1 ? 1_020_000 : 1_030_000, k == 1 ? THEIRS : OURS);
            checkNow();
            install();
            assertToast(R.string.update_failed);
            // Each refused download is deleted.
            assertFalse(downloaded().exists());
        }
        // A body that does not match the declared hash, or size.
        archive(1_020_000, OURS);
        byte[] body = Files.readAllBytes(apk.toPath());
        String sha = hex(MessageDigest.getInstance("SHA-256").digest(body));
        // Two tampered manifests: one whose hash has every 0 digit made 1, and one declaring
        // 149_999 bytes for a 150_000-byte body.
        for (String json : new String[] {manifest(sha.replace('0', '1'), body.length), manifest(sha, body.length - 1)}) {
            HttpServer tamper = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // One handler serves both files: the manifest for any path ending in .json, and the
            // APK body for everything else.
            tamper.createContext("/", ex -> {
                byte[] out = ex.getRequestURI().getPath().endsWith(".json") ? json.getBytes() : body;
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            tamper.start();
            // The tamper server is plain http on a free port, and Host.route sends the app's https
            // requests there.
            Host.route("http://127.0.0.1:" + tamper.getAddress().getPort());
            checkNow();
            install();
            tamper.stop(0);
            assertToast(R.string.update_failed);
        }
        // No session was ever opened, so none of the refused files reached the installer.
        assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void parseRefusesWrongShapeOrHost() throws Exception {
        String good = manifest("ab".repeat(32), 10);
        // The relative "r.apk" resolves against the update host's android/ folder.
        assertEquals("https://downloads.updates.example/android/r.apk", Updater.parse(new JSONObject(good), 35).url);
        assertNull(Updater.parse(new JSONObject(good), 23)); // minSdk 24
        // Each pair swaps one part of the good manifest: a two-part version, code 0, plain http,
        // another host, non-hex hash digits, a certificate fingerprint without colons, and a size
        // of 209_715_201, one byte over 200 MiB.
        String[][] bad = {{"\"1.2.0\"", "\"1.2\""}, {"1020000", "0"}, {"\"r.apk\"", "\"http://downloads.updates.example/r.apk\""},
            {"\"r.apk\"", "\"https://elsewhere.example/r.apk\""}, {"ab", "zz"}, {cert(OURS), cert(OURS).replace(":", "")},
            {"\"size\":10", "\"size\":209715201"}};
        // b[1] is the assertion message, so a failure names the case that parsed when it should
        // not have.
        for (String[] b : bad) assertNull(b[1], Updater.parse(new JSONObject(good.replace(b[0], b[1])), 35));
    }

    @Test
    public void receiverStartsConfirmOrToastsFailure() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the confirm screen carried in EXTRA_INTENT; NEW_TASK is
        // needed because a receiver has no activity to start it from.
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Success needs no toast.
        receive(PackageInstaller.STATUS_SUCCESS, null);
        assertNull(ShadowToast.getLatestToast());
        receive(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertToast(R.string.update_failed);
    }

    private void receive(int status, Intent confirm) {
        // An explicit broadcast to UpdateReceiver; the idle that follows runs its onReceive.
        app.sendBroadcast(new Intent(app, UpdateReceiver.class).setAction(UpdateReceiver.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The background check, last stamped {@code hours} ago (0 = never). */
    private void background(int hours) throws InterruptedException {
        // The stamp is now minus hours times 3_600_000 ms, computed as a long; for example, 19
        // hours puts it 68_400_000 ms back.
        AppPrefs.of(app).edit().putLong("updateCheckedAt", hours == 0 ? 0 : System.currentTimeMillis() - hours * 3_600_000L).commit();
        Updates.checkInBackground(app);
        settle();
    }

    /** Settings "check now"; returns the last toast once the check is done. */
    private String checkNow() throws InterruptedException {
        // Reset so that the latest dialog and toast can only come from this check.
        ShadowDialog.reset();
        ShadowToast.reset();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((LinearLayout) settings.findViewById(R.id.settings_list)).getChildAt(6).performClick();
        settle();
        // Returns null when the check showed no toast.
        return ShadowToast.getTextOfLatestToast();
    }

    private void install() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Runs what is posted and waits for the updater's threads, until neither is left. */
    private static void settle() throws InterruptedException {
        // Each pass idles the main looper and then joins every live thread named ralnonor-update*
        // for up to 10 s each. It repeats while a pass found such a thread or the looper still has
        // work, because a finished thread may post to the main looper and the main looper may
        // start another thread.
        boolean busy;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("ralnonor-update")) {
                    t.join(10_000);
                    busy = true;
                }
            }
        } while (busy || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    private void assertToast(int res) {
        assertEquals(app.getString(res), ShadowToast.getTextOfLatestToast());
    }

    private File downloaded() {
        // The file is named after the offered versionCode.
        return new File(app.getFilesDir(), "updates/ralnonor-1020000.apk");
    }

    /** The downloaded archive's identity, as the host's package manager gives it. */
    private void archive(long versionCode, Signature by) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(versionCode);
        info.signingInfo = signed(by);
        // getPackageArchiveInfo on that path then returns this identity.
        shadowOf(pm).setPackageArchiveInfo(downloaded().getPath(), info);
    }

    private static String manifest(String sha, long size) {
        return "{\"version\":\"1.2.0\",\"versionCode\":1020000,\"url\":\"r.apk\",\"sha256\":\"" + sha
                + "\",\"size\":" + size + ",\"certSha256\":\"" + cert(OURS) + "\"}";
    }

    private static SigningInfo signed(Signature by) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {by});
        return info;
    }

    private static String cert(Signature s) {
        try {
            // The SHA-256 of the signature bytes as uppercase hex with a colon after every pair
            // but the last; for example, bytes 0xab 0x01 give "AB:01".
            return hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())).toUpperCase().replaceAll("(..)(?!$)", "$1:");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // %02x renders a negative byte as its unsigned value, so every byte gives exactly two
        // digits; for example, -1 gives "ff".
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
