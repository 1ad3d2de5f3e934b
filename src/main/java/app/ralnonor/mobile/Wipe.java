package app.ralnonor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.core.content.pm.ShortcutManagerCompat;

import app.ralnonor.mobile.auth.Session;
import app.ralnonor.mobile.push.Notifier;
import app.ralnonor.mobile.push.Poll;
import app.ralnonor.mobile.push.Push;
import app.ralnonor.mobile.share.ShareStore;

import java.io.File;

/**
 * Remote wipe, in two phases.
 *
 * now() clears what is reachable at once: the page's service workers,
 * caches, IndexedDB and storage via the live WebView, web storage and
 * cookies, push, polling, notifications, the share store, shortcuts
 * and every credential, then arms a flag. finishPending() runs on the
 * next launch and deletes the WebView's directories and the cache.
 */
public final class Wipe {

    private Wipe() {}

    public static void now(Context context, WebView webView) {
        Context app = context.getApplicationContext();

        // The page side first, while the WebView can still run script.
        if (webView != null) {
            // evaluateJavascript returns at once and nothing waits for the script. Whatever it
            // does not reach is left to the directory deletion on the next launch.
            webView.evaluateJavascript(
                "(async()=>{try{" +
                "for(const r of await navigator.serviceWorker.getRegistrations())await r.unregister();" +
                "for(const k of await caches.keys())await caches.delete(k);" +
                "if(indexedDB.databases)for(const d of await indexedDB.databases())if(d.name)indexedDB.deleteDatabase(d.name);" +
                "localStorage.clear();sessionStorage.clear();" +
                "}catch(e){}})()", null);
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();
        }

        // Visible session state without waiting on the page.
        WebStorage.getInstance().deleteAllData();
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookies(null);
        cookies.flush();

        // Native stores. Vault.clear also destroys the Keystore key,
        // so any ciphertext left behind becomes undecryptable.
        Push.stop(app);
        Poll.cancel(app);
        Notifier.forget(app);
        ShareStore.clearAll(app);
        ShortcutManagerCompat.removeAllDynamicShortcuts(app);
        Session.forget(app);
        Vault.of(app).clear();
        // commit() so the app preferences are empty on disk before the flag below is armed.
        app.getSharedPreferences(AppPrefs.NAME, Context.MODE_PRIVATE).edit().clear().commit();

        deleteChildren(app.getCacheDir());

        SharedPreferences boot = boot(app);
        // commit(), not apply(). The flag must reach disk even if the process dies right after, or
        // finishPending() would skip the deletion.
        boot.edit().putBoolean("deep", true).commit();
    }

    /** Called from the Application's onCreate on the next launch. */
    public static void finishPending(Context context) {
        SharedPreferences boot = boot(context);
        if (!boot.getBoolean("deep", false)) return;

        // The WebView's profile directory, its cache and the app cache.
        deleteChildren(context.getDir("webview", Context.MODE_PRIVATE));
        deleteChildren(new File(context.getCacheDir(), "WebView"));
        deleteChildren(context.getCacheDir());

        // The flag is removed last. A crash partway through repeats the whole deletion on the next
        // launch.
        boot.edit().remove("deep").commit();
    }

    private static SharedPreferences boot(Context context) {
        return context.getSharedPreferences("ralnonor.boot", Context.MODE_PRIVATE);
    }

    /**
     * Depth-first: a directory's children go before the directory itself. The root passed in is
     * kept. A null or unreadable directory is skipped, and failed deletes are ignored.
     */
    private static void deleteChildren(File directory) {
        if (directory == null) return;
        File[] entries = directory.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            if (entry.isDirectory()) deleteChildren(entry);
            //noinspection ResultOfMethodCallIgnored
            entry.delete();
        }
    }
}
