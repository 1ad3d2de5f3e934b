package app.ralnonor.mobile;

import android.content.Context;
import android.os.SystemClock;

import androidx.biometric.BiometricManager;

/**
 * App lock: biometrics or the device credential in front of the workspace.
 *
 * The lock is a native screen drawn over the WebView, and what unlocks it is
 * decided by the OS.
 *
 * Leaving and coming back within 30 seconds does not ask again. Anything longer,
 * or a cold start, does.
 */
public final class Lock {
    private Lock() {}

    /** Inside this window there is no new prompt for leaving the app. */
    private static final long GRACE_MS = 30_000;

    /** What "Unlock" accepts: weak or strong biometrics, or the device PIN/pattern/password. */
    public static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    /** When we were last sent to the background this session (0 = this is a cold start). */
    private static long backgroundSince = 0;
    /** Until when the last successful unlock stands. */
    private static long unlockedUntil = 0;

    /** Can we lock at all? False on a device with nothing to prompt with. */
    public static boolean available(Context context) {
        return BiometricManager.from(context).canAuthenticate(AUTHENTICATORS)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Asks only when the lock setting is on and the device can prompt. After going to the
     * background at time t, coming back at t + 30000 ms does not ask, because the check is
     * strictly greater. At t + 30001 ms it asks.
     */
    public static boolean needed(Context context) {
        if (!AppPrefs.lock(context) || !available(context)) {
            return false;
        }
        // Both timestamps use the time since boot, so moving the device clock does not shift the
        // grace window.
        long now = SystemClock.elapsedRealtime();
        if (now < unlockedUntil) {
            return false; // just unlocked
        }
        // A cold start always asks. So does coming back after the window.
        return backgroundSince == 0 || now - backgroundSince > GRACE_MS;
    }

    /**
     * Resetting backgroundSince means the grace window applies only after the next
     * wentToBackground call.
     */
    public static void unlocked() {
        unlockedUntil = SystemClock.elapsedRealtime() + 1_000; // one second in which no new prompt fires
        backgroundSince = 0;
    }

    public static void wentToBackground() {
        backgroundSince = SystemClock.elapsedRealtime();
    }

    /**
     * Clears both fields so the next check asks.
     */
    public static void coldStart() {
        backgroundSince = 0;
        unlockedUntil = 0;
    }
}
