/*
 * Checks the app lock end to end: a launch of MainActivity hands over to LockActivity, whose
 * biometric prompt is answered through ShadowBiometricPrompt. Host.follow then delivers what each
 * activity started and drops those that are finishing. The grace tests build MainActivity directly
 * instead, step its lifecycle by hand, and read the lock request from the application's
 * started-activity queue with started(), while idle moves the main looper's clock. Every test
 * starts from the @Before state: a fresh host, a session cookie and the lock switched on.
 */
package app.ralnonor.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.webkit.CookieManager;

import app.ralnonor.mobile.AppPrefs;
import app.ralnonor.mobile.MainActivity;
import app.ralnonor.mobile.R;
import app.ralnonor.mobile.Shell;
import app.ralnonor.mobile.auth.Session;
import app.ralnonor.stubs.Host;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The app lock. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity.class);

    @Before
    public void host() {
        Host.setUp();
        // Stores a cookie for the app's origin under the name Session.cookieName gives, with a
        // fixed Expires far ahead so it lasts the whole test.
        CookieManager.getInstance().setCookie(Shell.origin(), Session.cookieName(app)
                + "=abc; Expires=Wed, 01 Jan 2031 00:00:00 GMT"); // the host's jar ignores Max-Age
        // The lock is on in each test; the grace test turns it off only near its end.
        AppPrefs.setLock(app, true);
    }

    @Test
    public void startShowsLockThatPromptsAndUnlocks() {
        Activity lock = Host.launch(launcher);
        // Host.launch starts MainActivity and then whatever that starts, so LockActivity in front
        // means MainActivity asked for it.
        assertTrue(lock instanceof LockActivity);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // follow delivers what the lock started and destroys the finishing lock, which brings
        // MainActivity back to the front.
        assertTrue(Host.follow() instanceof MainActivity);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void errorKeepsLockUpAndBackLeavesTheTask() {
        Activity lock = Host.launch(launcher);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        // A cancelled prompt finishes nothing, so the lock stays in front.
        assertTrue(Host.follow() instanceof LockActivity);
        ((LockActivity) lock).getOnBackPressedDispatcher().onBackPressed();
        // Back sends the whole task behind instead of finishing, so back neither unlocks nor
        // closes the lock.
        assertTrue(shadowOf(lock).isTaskMovedToBack());
        assertFalse(lock.isFinishing());
        // The Unlock button asks again.
        lock.findViewById(R.id.lock_unlock).performClick();
        // Runs the click's posted work so that the new prompt is showing before it is answered.
        Host.follow();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Host.follow();
        assertTrue(lock.isFinishing());
    }

    /** Lock reads the time since boot, Robolectric's clock, so 30 s pass without waiting. */
    @Test
    public void graceAndColdStartAskAsLockSays() {
        // Built outside Host, so the lock request stays in the application's queue for started()
        // to read.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Intent ask = started();
        assertEquals(LockActivity.class.getName(), ask.getComponent().getClassName());
        Activity lock = Robolectric.buildActivity(LockActivity.class, ask).setup().get();
        // MainActivity stops as it would once the lock covers it, so the unlock below happens
        // while it is stopped.
        main.pause().stop();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // idle(0) runs the posted unlock work without moving the clock.
        idle(0);
        assertTrue(lock.isFinishing());
        main.restart().resume();
        assertNull(started()); // just unlocked
        main.pause().stop();
        // At exactly 30_000 ms after the unlock the grace still holds; at 30_001 ms the resume
        // asks again, so the limit is inclusive.
        idle(30_000);
        main.restart().resume();
        assertNull(started()); // within the grace
        main.pause().stop();
        idle(30_001);
        main.restart().resume();
        assertNotNull(started());
        // A cold start asks even inside the grace; nothing asks with the lock off or no way to prompt.
        // Each screen is stopped again, so that its Live reader ends before later tests.
        main.pause().stop();
        Robolectric.buildActivity(MainActivity.class, launcher).setup().pause().stop();
        assertNotNull(started());
        // With the biometric manager reporting that it cannot authenticate, no lock is requested.
        canPrompt(false);
        Robolectric.buildActivity(MainActivity.class, launcher).setup().pause().stop();
        assertNull(started());
        canPrompt(true);
        AppPrefs.setLock(app, false);
        Robolectric.buildActivity(MainActivity.class, launcher).setup().pause().stop();
        assertNull(started());
    }

    /** The real wall clock stands still here, as if set back, while 30 s pass on the device clock. */
    @Test
    public void graceEndsWhateverTheWallClockSays() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // The lock that MainActivity's setup requested is built and unlocked at once, so the
        // unlock time is taken on the device clock.
        Robolectric.buildActivity(LockActivity.class, started()).setup();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(0);
        main.pause().stop();
        idle(30_001);
        main.restart().resume();
        assertNotNull(started());
        main.pause().stop();
    }

    /**
     * Drains the started-activity queue up to the first intent naming LockActivity and returns it;
     * any other intents before it are dropped, and null means no lock was started since the last
     * call.
     */
    private Intent started() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(LockActivity.class.getName())) return next;
        }
        return null;
    }

    /**
     * Sets whether the shadow BiometricManager reports that authentication is possible, which the
     * grace test shows decides whether the lock is asked for at all.
     */
    private void canPrompt(boolean can) {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(can);
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due, so elapsed-time
     * checks see the time pass without waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
