package app.ralnonor.mobile.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ralnonor.mobile.BuildConfig;
import app.ralnonor.mobile.Links;
import app.ralnonor.mobile.MainActivity;
import app.ralnonor.mobile.R;
import app.ralnonor.mobile.Shell;
import app.ralnonor.mobile.Wipe;

/**
 * The sign-in screen, shown when there is no session, after being
 * signed out, or after a remote wipe.
 *
 * Tapping the button opens the server's /app/signin page in the
 * browser. When that redirects to the app's auth callback (delivered
 * back to this activity), the code is exchanged for a session and the
 * app is entered.
 */
public class SignInActivity extends AppCompatActivity {

    public static final String EXTRA_REASON = "app.ralnonor.mobile.reason";
    public static final String EXTRA_NEXT = "app.ralnonor.mobile.next";

    private Button button;
    private ProgressBar progress;
    private TextView note;
    /**
     * Only a same-origin URL is ever kept here. It survives recreation through the saved state.
     */
    private String next;
    // True while the browser is in front of us and the auth link has not
    // come back, so onResume can recover an abandoned attempt.
    private boolean inBrowser;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_signin);

        button = findViewById(R.id.signin_button);
        progress = findViewById(R.id.signin_progress);
        note = findViewById(R.id.signin_note);

        // Away from the production origin, show which server we are
        // about to authenticate against.
        if (!Shell.origin().equals(BuildConfig.APP_URL)) {
            TextView where = findViewById(R.id.signin_server);
            where.setText(getString(R.string.signin_server, Shell.host()));
            where.setVisibility(View.VISIBLE);
        }

        button.setOnClickListener(v -> begin());

        if (saved != null) next = saved.getString(EXTRA_NEXT);

        // The launching intent may carry the auth callback.
        take(getIntent());

        // On a fresh start, see whether the server still recognises
        // this device.
        if (saved == null) checkDevice();
    }

    /**
     * The network check runs off the main thread. With no device credential there is nothing to
     * ask.
     */
    private void checkDevice() {
        // Captured up front so a sign-in that lands while the request
        // is in flight is not acted on with the old answer.
        final String header = Session.deviceHeader(this);
        if (header == null) return;
        new Thread(() -> {
            Device.Status status = Device.check(getApplicationContext());
            // If the credential changed while the request ran, because of a new sign-in or a
            // sign-out, the answer concerns another device and is dropped.
            if (!header.equals(Session.deviceHeader(getApplicationContext()))) return;
            if (status == Device.Status.WIPE) {
                // The wipe is posted to the main thread. null is passed because this screen has no
                // WebView.
                main.post(() -> {
                    Wipe.now(this, null);
                    show(getString(R.string.signin_wiped));
                });
            } else if (status == Device.Status.SIGNED_OUT) {
                // Clear the local session and device credential.
                SignOut.local(getApplicationContext());
                // Together with SignOut.local, this removes the preferences and the device
                // credential, so the whole local session is gone.
                Session.forget(getApplicationContext());
            }
        }, "ralnonor-device-status").start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_NEXT, next);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent, so a later getIntent() sees the intent that carried the callback.
        setIntent(intent);
        take(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the browser without the link coming back: restore
        // the button so sign-in can be retried.
        if (inBrowser) idle(null);
    }

    private void take(Intent intent) {
        String requested = intent.getStringExtra(EXTRA_NEXT);
        // A non-matching next is ignored and the earlier value is kept.
        if (requested != null && Links.sameOrigin(requested, Shell.origin()) != null) {
            next = requested;
        }
        String reason = intent.getStringExtra(EXTRA_REASON);
        if ("wiped".equals(reason)) show(getString(R.string.signin_wiped));
        else if ("signedOut".equals(reason)) show(getString(R.string.signin_signed_out));

        Uri callback = intent.getData();
        if (callback != null && Links.isAuthCallback(callback.toString(), BuildConfig.APP_URL)) {
            // Consume it so a recreation does not redeliver a spent code.
            intent.setData(null);
            complete(callback);
        }
    }

    private void begin() {
        if (!SignIn.start(this)) {
            idle(getString(R.string.signin_no_browser));
            return;
        }
        // Set only after the browser actually opened.
        inBrowser = true;
        button.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
    }

    private void complete(Uri callback) {
        inBrowser = false;
        button.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        show(getString(R.string.signin_finishing));
        new Thread(() -> {
            SignIn.Result result = SignIn.finish(getApplicationContext(), callback);
            main.post(() -> {
                // The exchange may outlive the activity. A finished screen is not touched.
                if (isFinishing() || isDestroyed()) return;
                switch (result) {
                    case OK:
                        Intent home = new Intent(this, MainActivity.class)
                            .setAction(Intent.ACTION_VIEW)
                            .setData(Uri.parse(next != null ? next : Shell.url("/home")))
                            .putExtra(MainActivity.EXTRA_FRESH_SIGN_IN, true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(home);
                        finish();
                        return;
                    case OFFLINE:
                        idle(getString(R.string.signin_offline));
                        return;
                    // REFUSED and STALE both land here.
                    default:
                        idle(getString(R.string.signin_error));
                }
            });
        }, "ralnonor-signin").start();
    }

    /**
     * Also used when returning from the browser. A null message hides the note.
     */
    private void idle(String message) {
        inBrowser = false;
        button.setEnabled(true);
        progress.setVisibility(View.GONE);
        if (message != null) show(message);
        else note.setVisibility(View.GONE);
    }

    private void show(String message) {
        note.setText(message);
        note.setVisibility(View.VISIBLE);
    }
}
