/*
 * Gates the app behind a BiometricPrompt that is built once in onCreate and shown right away.
 * Success records the unlock through Lock.unlocked() and closes this screen with a fade. Errors,
 * which include a cancelled prompt, keep the screen up, so the prompt can only be reopened with
 * the Unlock button.
 */
package app.ralnonor.mobile.ui;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.ralnonor.mobile.Lock;
import app.ralnonor.mobile.R;

/**
 * The unlock screen. It auto-prompts the system biometric (or device
 * credential) and has an "Unlock" button for a retry. Backing out just sends
 * the task to the background.
 */
public class LockActivity extends AppCompatActivity {

    /**
     * Created in onCreate and reused by every ask() call, so each retry reports to the same
     * callback.
     */
    private BiometricPrompt prompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        // The androidx prompt has to be constructed while the activity is being created; its
        // callbacks run on the main thread through the main executor.
        prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // Lock.unlocked() runs before finish(), so the unlock is recorded before
                        // this screen goes away.
                        Lock.unlocked();
                        finish();
                        // Enter animation 0 means none for the screen underneath; only this screen
                        // fades out.
                        overridePendingTransition(0, android.R.anim.fade_out);
                    }
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // stay on screen; the Unlock button retries
                    }
                });

        findViewById(R.id.lock_unlock).setOnClickListener(v -> ask());

        // The callback is enabled from the start and follows this activity's lifecycle;
        // moveTaskToBack(true) moves the whole task even when this is not its root, so Back never
        // dismisses the lock.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                moveTaskToBack(true);
            }
        });

        // Prompts at once on every creation, recreations included.
        ask();
    }

    private void ask() {
        // A fresh PromptInfo is built for each attempt, and the accepted authenticators come from
        // Lock.AUTHENTICATORS.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.lock_title))
                .setSubtitle(getString(R.string.lock_subtitle))
                .setAllowedAuthenticators(Lock.AUTHENTICATORS)
                .build());
    }
}
