/*
 * Builds the settings screen in code as one vertical list of views. build() clears the list and
 * appends section headers and rows in a fixed order. It uses two helpers that inflate the same
 * settings_row layout: row() hides the switch and optionally takes a click listener, and toggle()
 * shows the switch and reports each change through a Toggle callback. Sign-out runs SignOut.run on
 * a worker thread, then hops back to the UI thread to open the sign-in screen and finish.
 */
package app.ralnonor.mobile.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.ralnonor.mobile.AppPrefs;
import app.ralnonor.mobile.BuildConfig;
import app.ralnonor.mobile.Lock;
import app.ralnonor.mobile.R;
import app.ralnonor.mobile.Shell;
import app.ralnonor.mobile.Updates;
import app.ralnonor.mobile.auth.SignOut;
import app.ralnonor.mobile.push.Notifier;
import app.ralnonor.mobile.push.Push;

/**
 * Native Settings: the app lock, notification status and delivery transport,
 * the updates section (only when {@link Updates#available()}), the version
 * line and sign-out.
 *
 * Every surface is rebuilt in onResume from the live AppPrefs / Lock / Push /
 * Updates queries, so the rows never show stale state.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * build() fills this container and empties it first.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        list = findViewById(R.id.settings_list);
        findViewById(R.id.settings_back).setOnClickListener(v -> finish());
    }

    // Rebuild on every return so the rows reflect current values.
    @Override
    protected void onResume() {
        super.onResume();
        build();
    }

    private void build() {
        // Without clearing, every resume would append a second copy of all rows.
        list.removeAllViews();

        section(R.string.settings_section_phone);

        // Availability picks the description and also enables or disables the switch; when the
        // lock is unavailable the switch still shows the stored preference but can't be changed.
        boolean available = Lock.available(this);
        toggle(getString(R.string.settings_lock),
                getString(available ? R.string.settings_lock_desc : R.string.settings_lock_unavailable),
                AppPrefs.lock(this), available, on -> {
                    AppPrefs.setLock(this, on);
                    // On API 33 and up, turning the lock on also turns off this activity's recents
                    // screenshot; it is turned back on when the lock goes off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        setRecentsScreenshotEnabled(!on);
                    }
                });

        section(R.string.settings_section_notifications);
        // Read at each rebuild, so returning from the system notification settings refreshes the
        // status text.
        boolean granted = Notifier.allowed(this);
        row(getString(R.string.settings_notifications),
                getString(granted ? R.string.settings_notifications_on : R.string.settings_notifications_off),
                v -> {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    // The intent starts only if some activity can handle it; otherwise the tap
                    // does nothing.
                    if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
                });
        // Delivery status names the push transport in use.
        String transport = Push.transport(this);
        String delivery;
        // Constant-first equals handles a null transport. Any value outside the four known ones
        // falls to a polling text, chosen by whether BuildConfig.PUSH contains "unifiedpush"; for
        // example, a null transport in such a build shows settings_delivery_poll_up.
        if ("fcm".equals(transport)) {
            delivery = getString(R.string.settings_delivery_fcm);
        } else if ("unifiedpush".equals(transport)) {
            delivery = getString(R.string.settings_delivery_up);
        } else if ("rustore".equals(transport)) {
            delivery = getString(R.string.settings_delivery_rustore);
        } else if ("hms".equals(transport)) {
            delivery = getString(R.string.settings_delivery_hms);
        } else {
            delivery = getString(BuildConfig.PUSH.contains("unifiedpush")
                    ? R.string.settings_delivery_poll_up : R.string.settings_delivery_poll);
        }
        // A null listener makes the row non-clickable with no background.
        row(getString(R.string.settings_delivery), delivery, null);

        // Updates: only when Updates.available().
        if (Updates.available()) {
            section(R.string.settings_section_updates);
            row(getString(R.string.settings_check_updates),
                    getString(R.string.settings_check_updates_desc),
                    v -> Updates.checkNow(this));
            // This switch is always enabled.
            toggle(getString(R.string.settings_auto_update),
                    getString(R.string.settings_auto_update_desc),
                    AppPrefs.autoUpdate(this), true, on -> AppPrefs.setAutoUpdate(this, on));
        }

        // About: read-only version line.
        section(R.string.settings_section_about);
        // settings_version_value takes two arguments, the Shell.version() string and the channel's
        // display name.
        row(getString(R.string.settings_version), getString(R.string.settings_version_value,
                Shell.version(), getString(channelName())), null);

        // Sign out runs off the main thread, then returns to the sign-in screen.
        View signout = row(getString(R.string.settings_signout),
                getString(R.string.settings_signout_desc), v -> {
                    // Disabling the row blocks further taps, so a second sign-out thread can't
                    // start.
                    v.setEnabled(false);
                    new Thread(() -> {
                        SignOut.run(getApplicationContext());
                        runOnUiThread(() -> {
                            // Activity start and finish() happen on the UI thread, only after
                            // SignOut.run has returned.
                            startActivity(SignOut.signInScreen(this, null, null));
                            finish();
                        });
                    }, "ralnonor-signout").start();
                });
        ((TextView) signout.findViewById(R.id.row_title)).setTextColor(getColor(R.color.zv_danger));
    }

    /**
     * Maps the Shell.channel() string to a display-name resource; any unlisted value shows the
     * "direct" name.
     */
    private int channelName() {
        switch (Shell.channel()) {
            case "play": return R.string.channel_name_play;
            case "rustore": return R.string.channel_name_rustore;
            case "huawei": return R.string.channel_name_huawei;
            case "galaxy": return R.string.channel_name_galaxy;
            case "xiaomi": return R.string.channel_name_xiaomi;
            case "fdroid": return R.string.channel_name_fdroid;
            case "uptodown": return R.string.channel_name_uptodown;
            default: return R.string.channel_name_direct;
        }
    }

    private void section(int res) {
        // The four-argument constructor applies Ralnonor_Section as the default style, and the
        // heading flag lets screen readers jump between sections.
        TextView t = new TextView(this, null, 0, R.style.Ralnonor_Section);
        t.setText(res);
        t.setAccessibilityHeading(true);
        list.addView(t, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private View row(String title, String text, View.OnClickListener click) {
        // Inflating against the list with attachToRoot false keeps the list's layout params; the
        // row is added explicitly below.
        View row = LayoutInflater.from(this).inflate(R.layout.settings_row, list, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(title);
        TextView t = row.findViewById(R.id.row_text);
        t.setText(text);
        // A null or empty subtitle is hidden, so the title alone fills the row.
        t.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        row.findViewById(R.id.row_switch).setVisibility(View.GONE);
        if (click != null) {
            row.setOnClickListener(click);
        } else {
            row.setClickable(false);
            // Removing the background drops the touch feedback on rows that do nothing.
            row.setBackground(null);
        }
        list.addView(row);
        return row;
    }

    private interface Toggle { void set(boolean on); }

    private void toggle(String title, String text, boolean on, boolean enabled, Toggle set) {
        View row = LayoutInflater.from(this).inflate(R.layout.settings_row, list, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(title);
        ((TextView) row.findViewById(R.id.row_text)).setText(text);
        SwitchCompat sw = row.findViewById(R.id.row_switch);
        // The checked state is set before the listener is attached, so drawing the current value
        // doesn't fire the callback.
        sw.setChecked(on);
        sw.setEnabled(enabled);
        // A disabled row doesn't run its click listener, so tapping it can't toggle a disabled
        // switch.
        row.setEnabled(enabled);
        sw.setContentDescription(title);
        sw.setOnCheckedChangeListener((b, v) -> set.set(v));
        // Tapping anywhere on the row flips the switch, which reaches the callback through the
        // listener above.
        row.setOnClickListener(v -> sw.toggle());
        list.addView(row);
    }
}
