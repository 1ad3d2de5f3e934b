/*
 * Launches MainActivity on a signed-in session and checks the shell it sets up, how back presses
 * move between WebView history and the system, and how launcher shortcuts are filled. The first
 * test offers a release on the server and cancels leftover poll work before launching, so the
 * start's own update check and scheduling can be observed. The other tests drive the WebView
 * through Robolectric shadows, the page bridge from ShellCase and the shortcuts resource, checking
 * where each launch lands.
 */
package app.ralnonor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.work.WorkManager;

import app.ralnonor.mobile.push.PushKeys;
import app.ralnonor.stubs.Host;

import com.getcapacitor.CapConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Launch with a session, back, and launcher shortcuts. */
public class ShellTest extends ShellCase {

    @Test
    public void launchWithASessionSetsUpTheShell() throws Exception {
        // A one-byte temporary file is enough for the server to offer as a release before launch.
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), new byte[] {1});
        server.offerRelease(apk, "1.0.0", 1, "AB:CD" + ":00".repeat(30));
        WorkManager.getInstance(app).cancelUniqueWork("ralnonor-poll"); // none left from earlier tests
        MainActivity main = open(new Intent(Intent.ACTION_MAIN));
        CapConfig config = main.getBridge().getConfig();
        // With a stored session the shell opens /home.
        assertEquals(Shell.url("/home"), web(main).getUrl());
        assertEquals("https", config.getAndroidScheme());
        assertArrayEquals(new String[] {"workspace.example", "design.workspace.example"},
                config.getAllowNavigation());
        // The marker is appended to the default user agent after a single space.
        assertTrue(web(main).getSettings().getUserAgentString().endsWith(" " + Shell.marker()));
        // The cookie value is URL-encoded, so the slashes in the version string appear as %2F.
        assertTrue(CookieManager.getInstance().getCookie(Shell.origin())
                .contains("zv_app=ralnonorApp%2Fandroid%2Fdirect%2F1.1.0"));
        assertTrue(PushKeys.exists(app));
        // Poll work counts as scheduled only while it is unfinished.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("ralnonor-poll").get().stream()
                .anyMatch(work -> !work.getState().isFinished()));
        // This launch is the first counted start.
        assertEquals(1, AppPrefs.starts(app));
        // The update check finishes off the main thread, so its timestamp is awaited rather than
        // read at once.
        assertTrue(Host.await(() -> AppPrefs.of(app).getLong("updateCheckedAt", 0) > 0, 5000));
        // Live: a presence beacon on start; stopped with the screen, so the next start beacons again.
        assertTrue(Host.await(() -> server.lastPresence() > 0, 5000));
        long first = server.lastPresence();
        // Lets the clock move on, so a second beacon can carry a later time than the first.
        Thread.sleep(5);
        Host.launch(link("https://elsewhere.example/")); // stopped under it, started again after
        assertTrue(Host.await(() -> server.lastPresence() > first, 5000));
    }

    @Test
    public void backWalksTheHistoryThenHandsOverToTheSystem() throws Exception {
        MainActivity main = open(new Intent(Intent.ACTION_MAIN));
        WebView view = web(main);
        // Two entries give the view exactly one step back.
        shadowOf(view).pushEntryToHistory(Shell.url("/home"));
        shadowOf(view).pushEntryToHistory(Shell.url("/docs"));
        // Sent after the entries are pushed, so the shell learns of a history it can walk.
        post(bridge(main, false), view, "{\"method\":\"history\"}"); // the page's history changed
        // The first press goes back one step and keeps the activity alive.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(main.isFinishing());
        // Nothing is left to go back to, so goBack stays at one call and the press finishes the
        // activity.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertTrue(main.isFinishing());
    }

    @Test
    public void visitedPagesBecomeRecentShortcutsAndStaticOnesOpenTheirPages() throws Exception {
        MainActivity main = open(new Intent(Intent.ACTION_MAIN));
        WebView view = web(main);
        // Titles reach the shell through the chrome client's onReceivedTitle, called here by hand
        // after each load.
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        for (String page : new String[] {"/n/1", "/docs", "/n/2", "/projects/issue/3"}) {
            view.loadUrl(Shell.url(page));
            // Each title ends in a middle dot and the app name, which the expected labels show
            // stripped.
            chrome.onReceivedTitle(view, "Page " + page + " \u00b7 Ralnonor");
        }
        List<String> recent = new ArrayList<>();
        for (ShortcutInfoCompat s : ShortcutManagerCompat.getDynamicShortcuts(app))
            recent.add(s.getShortLabel() + " " + s.getIntent().getData());
        // Only the last two of the four visits remain as dynamic shortcuts.
        assertEquals(2, recent.size());
        assertTrue(recent.contains("Page /n/2 " + Shell.url("/n/2")));
        assertTrue(recent.contains("Page /projects/issue/3 " + Shell.url("/projects/issue/3")));
        // Shortcut ids are "recent:" plus the hex hash code of the URL, and the newest page's id
        // comes first in the stored list.
        assertEquals("recent:" + Integer.toHexString(Shell.url("/projects/issue/3").hashCode()),
                AppPrefs.of(app).getString("recentShortcuts", "").split(",")[0]);

        List<String> pages = new ArrayList<>();
        // Walks the static shortcuts XML and launches each intent with its declared target class,
        // checking that the WebView lands on the intent's data URL.
        XmlResourceParser xml = app.getResources().getXml(R.xml.shortcuts);
        for (int e = xml.next(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
            if (e != XmlResourceParser.START_TAG || !xml.getName().equals("intent")) continue;
            String data = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "data");
            pages.add(data);
            Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClassName(app,
                    xml.getAttributeValue("http://schemas.android.com/apk/res/android", "targetClass")));
            assertEquals(data, web(main).getUrl());
        }
        // The static shortcuts must open search, page and task, in that order.
        assertEquals(List.of(Shell.url(Links.QUICK_SEARCH), Shell.url(Links.QUICK_PAGE),
                Shell.url(Links.QUICK_TASK)), pages);
    }
}
