/*
 * Keeps one stack of live activities, oldest first, which launch and follow grow and shrink as the
 * app starts and finishes screens; setUp resets it, along with the other host state, before each
 * test.
 */
package app.ralnonor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.unifiedpush.android.connector.internal.DBStore;

/**
 * The Android host's parts that Robolectric lacks, set up in one place for the start command and
 * the tests: the device keystore, the manifest's startup provider, the WebView provider, the
 * network route to the server stand-in, and the system's part in starting the activities that
 * the app starts.
 */
public final class Host {
    /** The setting (system property, or environment variable RALNONOR_SERVER) that points the
     *  app's origin and the update host at the server stand-in, e.g. http://127.0.0.1:8787. */
    public static final String SETTING = "ralnonor.server";
    private static final String ROUTE = "ralnonor.route";

    /** The activities started so far that are not destroyed, oldest first. */
    private static final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    /** Intents the app started that no activity of its own takes (the browser, system screens). */
    public static final List<Intent> outside = new ArrayList<>();

    private Host() {}

    public static void setUp() {
        // The activity a last test left in front stops, and with it what runs while shown (Live).
        if (front() != null && !front().isFinishing()) live.get(live.size() - 1).pause().stop();
        live.clear();
        outside.clear();
        KeyStoreStub.install();
        // The network is up and validated, so WorkManager's CONNECTED constraint holds.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // WorkManager and androidx.startup keep their instances in statics that outlive a test's
        // application: the old work is cancelled and both start afresh for this application.
        if (WorkManagerImpl.getInstance() != null) WorkManagerImpl.getInstance().cancelAllWork();
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DBStore.class, "instance", null); // the UnifiedPush connector's
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "app.ralnonor.mobile.androidx-startup");
        // Robolectric's cookie jar counts only Expires as persistent; the WebView's also honours
        // Max-Age (Session.store), so such cookies outlive Capacitor's removeSessionCookies.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void setCookie(String url, String value) {
                super.setCookie(url, Pattern.compile("(?i)Max-Age=(\\d+)").matcher(value).replaceAll(m -> "Expires="
                        + DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).format(ZonedDateTime.now(ZoneOffset.UTC)
                                .plusSeconds(Long.parseLong(m.group(1))))));
            }
        });
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        String server = System.getProperty(SETTING, System.getenv("RALNONOR_SERVER"));
        route(server);
    }

    /** Sends the app's https requests to the server stand-in at {@code server}; null cuts them off. */
    public static void route(String server) {
        if (server == null) System.clearProperty(ROUTE);
        else System.setProperty(ROUTE, server.replaceAll("/+$", ""));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Route() : null);
        } catch (Error alreadySet) {
            // Set once per JVM; the route itself is read on every request.
        }
    }

    /** https on this host: the path and query go to the stand-in over plain http. */
    private static final class Route extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String server = System.getProperty(ROUTE);
            if (server == null) throw new IOException("no network to " + url.getHost());
            // Unlike Android's https, the request drops the URL's host and goes over plain http to
            // the route, and with no route every https request fails with an IOException.
            return new URL(server + url.getFile()).openConnection();
        }
    }

    /** Robolectric has no ServiceWorkerController; Capacitor's Bridge asks for one. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                // Returns null settings and ignores the client, unlike Android, where the
                // controller gives a settings object and hands service-worker requests to the
                // client.
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Runs the main looper until {@code done} holds or {@code ms} pass; returns whether it held. */
    public static boolean await(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts what an intent names as the system would, then each activity that one starts in
     *  turn; returns the activity left in front. */
    public static Activity launch(Intent intent) {
        deliver(intent);
        return follow();
    }

    /** Delivers the activities the app has started since, and returns the one in front. */
    public static Activity follow() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            deliver(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = live.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = live.get(i);
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                live.remove(i);
                // The activity beneath comes back to the front, as the system restarts it.
                if (i == live.size() && i > 0 && !live.get(i - 1).get().isFinishing())
                    live.get(i - 1).restart().resume();
            }
        }
        return front();
    }

    /** The activity in front, or null. */
    public static Activity front() {
        return live.isEmpty() ? null : live.get(live.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
            if (found != null && app.getPackageName().equals(found.activityInfo.packageName)) {
                component = new ComponentName(app, found.activityInfo.name);
            }
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            // Intents for other apps are only recorded here and never started, unlike Android,
            // which would open the matching app.
            outside.add(intent);
            return;
        }
        Class<? extends Activity> type;
        int launchMode;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
            launchMode = app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : live) c.pause().stop().destroy();
            live.clear();
        }
        ActivityController<? extends Activity> top = live.isEmpty() ? null : live.get(live.size() - 1);
        // Launch mode singleInstance and FLAG_ACTIVITY_NEW_TASK are not read, so every activity
        // joins one stack, unlike Android, where they can open a separate task.
        boolean reuse = launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        for (int i = live.size() - 1; reuse && i >= 0; i--) {
            ActivityController<? extends Activity> c = live.get(i);
            boolean onTop = c == top || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            if (c.get().getClass() == type && !c.get().isFinishing() && onTop) {
                for (int j = live.size() - 1; j > i; j--) live.remove(j).pause().stop().destroy();
                if (c != top) c.restart().resume();
                c.newIntent(intent);
                return;
            }
        }
        if (top != null && !top.get().isFinishing()) top.pause().stop();
        ActivityController<? extends Activity> created = Robolectric.buildActivity(type, intent);
        live.add(created);
        created.setup();
    }
}
