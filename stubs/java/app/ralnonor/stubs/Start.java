/*
 * Drives the app headlessly by packing the command-line arguments into a system property, running
 * the single JUnit test Run under Robolectric, printing each failure's trace and exiting with 0
 * only when that test passed. Inside the sandbox, start reads the arguments back, lets the last
 * link or share argument decide the launch intent, launches it through Host, optionally runs the
 * sign-in round trip, and waits. It then prints the front activity's visible texts, its web view
 * URL, the intents recorded in Host.outside, the posted notifications and the toast count.
 */
package app.ralnonor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: Android's part played by Robolectric. It creates the Application, starts
 * MainActivity from the launcher intent (or LinkActivity from a link given as an argument, or
 * MainActivity from a share: "--share TEXT"), and prints what is then on screen and what was
 * posted. "--sign-in" taps the sign-in button and, as the browser would, follows the sign-in
 * page's redirect back into the app. The setting Host.SETTING points it at a server stand-in.
 */
public final class Start {
    public static void main(String[] args) {
        // The run below happens in Robolectric's sandbox, where this class is loaded anew.
        System.setProperty("ralnonor.start", String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() {
            Host.setUp();
            Context app = RuntimeEnvironment.getApplication();
            String[] args = System.getProperty("ralnonor.start", "").split("\n");
            boolean signIn = false;
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, "app.ralnonor.mobile.MainActivity");
            for (int i = 0; i < args.length; i++) {
                if (args[i].isEmpty()) continue;
                if (args[i].equals("--sign-in")) signIn = true;
                else if (args[i].equals("--share") && i + 1 < args.length) {
                    intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, args[++i])
                            .setClassName(app, "app.ralnonor.mobile.MainActivity");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args[i]))
                            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
                }
            }
            Activity front = Host.launch(intent);
            if (signIn && front != null) front = signIn(front);
            Host.await(() -> false, 1500);
            print(Host.follow());
        }

        /** Taps the button, then plays the browser: GET the sign-in page, follow its redirect. */
        private Activity signIn(Activity screen) {
            View button = screen.findViewById(app.ralnonor.mobile.R.id.signin_button);
            if (button == null) return screen;
            button.performClick();
            Host.follow();
            Intent browser = Host.outside.isEmpty() ? null : Host.outside.get(Host.outside.size() - 1);
            if (browser == null || browser.getData() == null) return screen;
            System.out.println("browser: " + browser.getData());
            try {
                HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
                page.setInstanceFollowRedirects(false);
                String back = page.getHeaderField("Location");
                System.out.println("browser: " + page.getResponseCode() + " -> " + back);
                if (back == null) return screen;
                Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(back))
                        .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(screen.getPackageName()));
            } catch (java.io.IOException e) {
                System.out.println("browser: " + e);
                return screen;
            }
            Host.await(() -> Host.front() != null && !(Host.follow() instanceof app.ralnonor.mobile.auth.SignInActivity), 10_000);
            return Host.follow();
        }

        private void print(Activity front) {
            System.out.println("on screen: " + (front == null ? "nothing" : front.getClass().getName()));
            if (front != null) texts(front.getWindow().getDecorView());
            if (front instanceof com.getcapacitor.BridgeActivity) {
                com.getcapacitor.Bridge bridge = ((com.getcapacitor.BridgeActivity) front).getBridge();
                WebView web = bridge == null ? null : bridge.getWebView();
                System.out.println("  web view: " + (web == null ? null : web.getUrl()));
            }
            for (Intent out : Host.outside) System.out.println("started outside: " + out);
            NotificationManager nm = front == null ? null : front.getSystemService(NotificationManager.class);
            if (nm != null) for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("toasts: " + ShadowToast.shownToastCount() + ", the last: "
                        + ShadowToast.getTextOfLatestToast());
            }
        }

        private void texts(View view) {
            if (!view.isShown()) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  text: " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
