/*
 * Checks that SettingsActivity builds its sections and rows from the current preferences,
 * permissions and biometric state, that tapping a row writes its setting, and that the list is
 * rebuilt when the screen resumes. The @Before state turns everything on. rows() flattens the list
 * into text, so each test compares the whole screen in one assertion.
 */
package app.ralnonor.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ralnonor.mobile.AppPrefs;
import app.ralnonor.mobile.R;
import app.ralnonor.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void host() {
        Host.setUp();
        // Granted, so the Notifications row reads On.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppPrefs.setLock(app, true);
        // With this transport stored, Delivery reads as instant through UnifiedPush.
        transport("unifiedpush");
    }

    @Test
    public void rowsShowStateAndSwitchesWrite() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("# This phone\n"
                + "App lock | Ask for your fingerprint, face or screen lock when opening the app [on]\n"
                + "# Notifications\nNotifications | On\nDelivery | Instant, through UnifiedPush\n"
                + "# Updates\nCheck for updates | Look for a newer version now\n"
                + "Check automatically | Tell me when a new version is out [on]\n"
                + "# About\nVersion | 1.1.0 (direct download)\nSign out | Sign out of Ralnonor on this phone\n",
                rows(settings));
        // Child indexes count the headers too: 0 This phone, 1 App lock, 2 Notifications header, 3
        // Notifications, 4 Delivery, 5 Updates header, 6 Check for updates, 7 Check automatically,
        // 8 About header, 9 Version, 10 Sign out.
        LinearLayout list = settings.findViewById(R.id.settings_list);
        // Tapping the row itself, not its switch, flips the lock from on to off; the next line
        // does the same for automatic checks.
        list.getChildAt(1).performClick();
        list.getChildAt(7).performClick();
        assertFalse(AppPrefs.lock(app));
        assertFalse(AppPrefs.autoUpdate(app));
        TextView signOut = list.getChildAt(10).findViewById(R.id.row_title);
        assertEquals(app.getColor(R.color.zv_danger), signOut.getCurrentTextColor());
    }

    @Test
    public void rowsAreRebuiltOnResume() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Everything below changes while the screen is stopped, so only a rebuild on resume can
        // show it.
        c.pause().stop();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        transport(null);
        AppPrefs.setAutoUpdate(app, false);
        c.restart().resume();
        // The lock switch stays checked because the preference is still true, but it is disabled
        // when there is no way to authenticate; without a transport, Delivery falls back to a
        // check every 15 minutes.
        assertEquals("# This phone\n"
                + "App lock | Set up a screen lock on this phone to use the app lock [on, disabled]\n"
                + "# Notifications\nNotifications | Off. Tap to turn them on in the system settings\n"
                + "Delivery | Checked every 15 minutes. Install a UnifiedPush distributor for instant delivery\n"
                + "# Updates\nCheck for updates | Look for a newer version now\n"
                + "Check automatically | Tell me when a new version is out [off]\n"
                + "# About\nVersion | 1.1.0 (direct download)\nSign out | Sign out of Ralnonor on this phone\n",
                rows(c.get()));
    }

    private void transport(String name) {
        // Mode 0 is MODE_PRIVATE. putString with null removes the key, and commit writes
        // synchronously, before the activity reads it.
        app.getSharedPreferences("ralnonor.push", 0).edit().putString("transport", name).commit();
    }

    /** Sections as "# title"; rows as "title | text [switch]". */
    private static String rows(Activity a) {
        LinearLayout list = a.findViewById(R.id.settings_list);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Section headers are bare TextViews; every other child is a row holding row_title,
            // row_text and row_switch.
            if (v instanceof TextView) {
                b.append("# ").append(((TextView) v).getText()).append('\n');
                continue;
            }
            TextView text = v.findViewById(R.id.row_text);
            SwitchCompat sw = v.findViewById(R.id.row_switch);
            b.append(((TextView) v.findViewById(R.id.row_title)).getText());
            // Hidden parts are left out, so a row whose text and switch are both hidden prints
            // only its title.
            if (text.getVisibility() == View.VISIBLE) b.append(" | ").append(text.getText());
            // For example, a checked, disabled switch gives " [on, disabled]", and an unchecked,
            // enabled one gives " [off]".
            if (sw.getVisibility() == View.VISIBLE) b.append(sw.isChecked() ? " [on" : " [off").append(sw.isEnabled() ? "]" : ", disabled]");
            b.append('\n');
        }
        return b.toString();
    }
}
