package app.ralnonor.mobile.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.ralnonor.mobile.Api;
import app.ralnonor.mobile.AppPrefs;
import app.ralnonor.mobile.BuildConfig;
import app.ralnonor.mobile.R;
import app.ralnonor.mobile.push.Notifier;
import app.ralnonor.mobile.ui.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Self-update from a release manifest.
 *
 *   1. latest.json is fetched and every field checked for shape; the APK
 *      URL must be https on the manifest's host.
 *   2. The APK goes to internal storage, hashed as it is read, and must
 *      match the declared size and SHA-256.
 *   3. The downloaded file's package name, versionCode and signing cert
 *      are read from the archive; the cert must match both the installed
 *      app's cert and the manifest's pinned cert.
 *   4. Install goes through PackageInstaller.
 *
 * Background checks run at most once per 20 h and only when autoUpdate
 * is on.
 *
 * Everything that blocks runs on a plain thread; every UI touch is
 * posted to the main looper.
 */
public final class Updater {

    static final String MANIFEST_URL =
            "https://downloads.updates.example/android/latest.json";

    /** versionCode of this build. */
    private static final long VERSION_CODE = BuildConfig.VERSION_CODE;

    /** 20 h between checks. */
    private static final long CHECK_INTERVAL_MS = 20L * 60 * 60 * 1000;

    /** Hard ceiling for the declared APK size. */
    private static final long MAX_APK = 200L * 1024 * 1024;

    private static final int NOTICE_ID = 40;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Updater() {}

    /** Fire-and-forget check, for app start. Silent on any negative. */
    public static void checkInBackground(Context ctx) {
        final Context app = ctx.getApplicationContext();
        if (!AppPrefs.autoUpdate(app)) return;
        long last = AppPrefs.of(app).getLong("updateCheckedAt", 0);
        // 20 h is 72,000,000 ms. The stamp is written only after a successful fetch, so a failed
        // check is retried on the next start.
        if (System.currentTimeMillis() - last < CHECK_INTERVAL_MS) return;

        new Thread(() -> {
            Info info = fetch();
            if (info == null) return; // unreachable / malformed: stay quiet
            // Stamp after a successful fetch even when not newer.
            AppPrefs.of(app).edit()
                    .putLong("updateCheckedAt",
                            System.currentTimeMillis())
                    .apply();
            // Only a strictly higher versionCode is offered. An equal or lower one is silent.
            if (info.versionCode > VERSION_CODE) {
                offer(app, info);
            }
        }, "ralnonor-update-check").start();
    }

    /** Manual check from Settings, with user-visible feedback. */
    public static void checkNow(Activity a) {
        Toast.makeText(a, R.string.update_checking, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            Info info = fetch();
            MAIN.post(() -> {
                // The fetch can outlive the activity. Toasts or dialogs are not shown on one that
                // is finishing or already destroyed (rotated).
                if (a.isFinishing() || a.isDestroyed()) return;
                if (info == null) {
                    Toast.makeText(a, R.string.update_check_failed,
                            Toast.LENGTH_LONG).show();
                } else if (info.versionCode <= VERSION_CODE) {
                    Toast.makeText(a, R.string.update_latest,
                            Toast.LENGTH_LONG).show();
                } else {
                    new AlertDialog.Builder(a)
                            .setTitle(a.getString(R.string.update_available,
                                    info.version))
                            .setMessage(R.string.update_available_desc)
                            .setPositiveButton(R.string.update_install,
                                    (d, w) -> download(a, info))
                            .setNegativeButton(R.string.update_later, null)
                            .show();
                }
            });
        }, "ralnonor-update-check").start();
    }

    // ---------- fetch + validation ----------

    static final class Info {
        String version;   // display, x.y.z
        long versionCode;
        String url;
        String sha256;
        String cert;      // XX:XX:...:XX, uppercase
        long size;
    }

    /** Null on any failure — callers treat that as "no news". */
    static Info fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) return null;
            JSONObject o;
            try (InputStream in = conn.getInputStream()) {
                // The body is read with a 64 KiB limit handed to Api.read.
                o = new JSONObject(Api.read(in, 64 * 1024));
            }
            return parse(o, Build.VERSION.SDK_INT);
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Validated manifest or null. Every field is checked for shape here.
     */
    static Info parse(JSONObject o, int sdk) {
        Info i = new Info();
        i.version = o.optString("version", "");
        i.versionCode = o.optLong("versionCode", 0);
        i.url = o.optString("url", "");
        i.sha256 = o.optString("sha256", "").toLowerCase();
        i.size = o.optLong("size", 0);
        i.cert = o.optString("certSha256", "").toUpperCase();
        // A manifest without minSdk is treated as needing API 24.
        int minSdk = o.optInt("minSdk", 24);

        // A missing key reads as "" or 0, which fails these checks, so every field is effectively
        // required except minSdk. Example: "1.2.0" passes, while "1.2" and "v1.2.0" are rejected.
        if (!i.version.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,4}$")
                || i.versionCode <= 0
                || !i.sha256.matches("^[0-9a-f]{64}$")
                || !i.cert.matches("^([0-9A-F]{2}:){31}[0-9A-F]{2}$")
                || i.size <= 0 || i.size > MAX_APK
                || minSdk > sdk) {
            return null;
        }
        try {
            URL base = new URL(MANIFEST_URL);
            URL apk = new URL(base, i.url);           // resolves relative refs
            // Same host, https only.
            if (!"https".equals(apk.getProtocol())
                    || !apk.getHost().equalsIgnoreCase(base.getHost())) {
                return null;
            }
            i.url = apk.toString();
        } catch (IOException e) {
            return null;
        }
        return i;
    }

    // ---------- notification (background path) ----------

    private static void offer(Context app, Info i) {
        if (!Notifier.allowed(app)) return;
        // Deep-links into Settings rather than starting a download: nothing
        // downloads without the user.
        PendingIntent pi = PendingIntent.getActivity(app, NOTICE_ID,
                new Intent(app, SettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // Reusing NOTICE_ID replaces any earlier update notice instead of stacking a second
            // one.
            NotificationManagerCompat.from(app).notify(NOTICE_ID,
                    new NotificationCompat.Builder(app, Notifier.CH_APP)
                            .setSmallIcon(R.drawable.ic_stat_ralnonor)
                            .setContentTitle(app.getString(
                                    R.string.update_available, i.version))
                            .setContentText(app.getString(
                                    R.string.update_tap))
                            .setAutoCancel(true)
                            .setContentIntent(pi)
                            .build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS denied on 13+: absent signal, not an error
        }
    }

    // ---------- download + verify + install ----------

    private static void download(Activity a, Info i) {
        // The manifest's pinned cert must be our own signing cert.
        String own = ownCert(a);
        // This is checked before anything is downloaded, so a manifest pinned to another cert
        // costs no traffic.
        if (own == null || !own.equals(i.cert)) {
            Toast.makeText(a, R.string.update_untrusted, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // On API 26+ the app needs the per-app "install unknown apps" grant. The user is sent to
        // grant it and then has to tap install again; nothing resumes by itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !a.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(a, R.string.update_allow_installs,
                    Toast.LENGTH_LONG).show();
            a.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + a.getPackageName())));
            return;
        }

        ProgressBar bar = new ProgressBar(a, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setPadding(48, 24, 48, 0);
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(R.string.update_downloading)
                .setView(bar)
                .setCancelable(false)
                .show();

        new Thread(() -> {
            // One file per versionCode; deleted again on failure.
            File out = new File(a.getFilesDir(),
                    "updates/ralnonor-" + i.versionCode + ".apk");
            // verify() runs only after the size and hash match, and both run off the main thread.
            boolean ok = fetchApk(i, out,
                    p -> MAIN.post(() -> bar.setProgress(p)))
                    && verify(a, i, out);
            MAIN.post(() -> {
                // The activity may be gone by now (rotated or left); its dialog went with it.
                if (!a.isDestroyed()) dialog.dismiss();
                if (!ok) {
                    // Removes a partial or rejected file so that a later attempt starts clean.
                    out.delete();
                    Toast.makeText(a, R.string.update_failed,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The copy into the installer session runs off the main thread.
                    new Thread(() -> install(a, out), "ralnonor-update-install").start();
                }
            });
        }, "ralnonor-update-download").start();
    }

    /**
     * Stream the APK to {@code out}, hashing on the fly. False on any
     * failure; the partial file is deleted by the caller.
     */
    private static boolean fetchApk(Info i, File out, Progress progress) {
        // Creates the updates/ directory under internal files on first use.
        out.getParentFile().mkdirs();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(i.url).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            if (conn.getResponseCode() != 200) return false;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = conn.getInputStream();
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    total += n;
                    // The early return still closes both streams. The partial file is left for
                    // download() to delete.
                    if (total > i.size) return false; // longer than declared
                    md.update(buf, 0, n);
                    os.write(buf, 0, n);
                    // Permille of the declared size. For example, 50 MiB read of 100 MiB gives
                    // 500. The product stays inside a long because total never exceeds size, which
                    // is at most 200 MiB.
                    progress.at((int) (1000 * total / i.size));
                }
            }
            // Body must match both the declared size and the declared hash.
            return total == i.size
                    && hex(md.digest()).equals(i.sha256);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Read the downloaded file's own identity (package, versionCode and
     * signing cert) from the archive. True only if the package is ours, the
     * versionCode is the one the manifest declared, and the file's cert
     * matches both our own cert and the manifest's pinned cert.
     */
    @SuppressWarnings("deprecation") // signatures[] on API <28
    static boolean verify(Context ctx, Info i, File apk) {
        PackageManager pm = ctx.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo pi = pm.getPackageArchiveInfo(apk.getPath(), flags);
        // Null means the archive could not be parsed. A different package name is rejected before
        // its cert is looked at.
        if (pi == null || !ctx.getPackageName().equals(pi.packageName)) {
            return false;
        }
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? pi.getLongVersionCode() : pi.versionCode;
        // The file must be exactly the build the manifest announced, not some other build under
        // the same signing cert.
        if (code != i.versionCode) return false;
        String own = ownCert(ctx);
        String apkCert = certOf(pi);
        // The manifest cert was already checked before downloading. It is checked again here
        // because verify() is not private and may be reached on its own.
        return own != null && own.equals(apkCert) && own.equals(i.cert);
    }

    /** Hand the verified APK to PackageInstaller. */
    private static void install(Activity a, File apk) {
        try {
            PackageInstaller inst = a.getPackageManager()
                    .getPackageInstaller();
            PackageInstaller.SessionParams p =
                    new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            p.setAppPackageName(a.getPackageName());
            // The declared length lets the installer reserve space before the bytes are written.
            p.setSize(apk.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Updates of this app may proceed without an extra prompt
                // where the system allows it.
                p.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            int id = inst.createSession(p);
            try (PackageInstaller.Session s = inst.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream os = s.openWrite("ralnonor.apk", 0, apk.length())) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                    // The written bytes are flushed to disk before the session is committed.
                    s.fsync(os);
                }
                // The install result comes back through this broadcast.
                Intent ri = new Intent(a, UpdateReceiver.class)
                        .setAction(UpdateReceiver.ACTION);
                int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_MUTABLE : 0);
                // The session id doubles as the request code, so each install session gets its own
                // PendingIntent rather than overwriting an earlier one.
                s.commit(PendingIntent.getBroadcast(a, id, ri, piFlags)
                        .getIntentSender());
            } catch (IOException | RuntimeException e) {
                // A session that could not be written or committed is not left staged.
                inst.abandonSession(id);
                throw e;
            }
        } catch (IOException | RuntimeException e) {
            MAIN.post(() -> Toast.makeText(a, R.string.update_failed,
                    Toast.LENGTH_LONG).show());
        }
    }

    // ---------- signing-cert helpers ----------

    /** This app's running signing cert as XX:XX:...:XX, or null. */
    static String ownCert(Context ctx) {
        try {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            return certOf(ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), flags));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation") // signatures[] on API <28
    private static String certOf(PackageInfo pi) {
        final Signature[] sigs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Both a signer set with several signers and a missing signingInfo give null, which
            // every caller treats as a mismatch.
            if (pi.signingInfo == null || pi.signingInfo.hasMultipleSigners()) {
                return null; // only single-signer packages are accepted
            }
            Signature[] hist = pi.signingInfo.getSigningCertificateHistory();
            if (hist == null || hist.length == 0) return null;
            // The signing history runs from oldest to newest, so the last entry is the cert the
            // package is currently signed with. Older rotated certs are never compared.
            sigs = new Signature[] { hist[hist.length - 1] };
        } else {
            sigs = pi.signatures;
        }
        // On API <28 only an APK with exactly one signature yields a cert.
        if (sigs == null || sigs.length != 1) return null;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < d.length; k++) {
                if (k > 0) sb.append(':');
                // Java formats a negative byte with %X as its unsigned value, so each byte becomes
                // exactly two digits. A 32-byte SHA-256 gives 32 pairs and 31 colons, the exact
                // shape parse() requires of certSha256.
                sb.append(String.format("%02X", d[k]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Lowercase so the result compares directly with the sha256 that parse() lowercased.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private interface Progress {
        void at(int permille);
    }
}
