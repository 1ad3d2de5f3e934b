package app.ralnonor.mobile;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;

import app.ralnonor.mobile.push.Notifier;
import app.ralnonor.mobile.push.Push;
import app.ralnonor.mobile.share.ShareStore;

public class RalnonorApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Setup below belongs to the main process only.
        if (!mainProcess()) return;

        // First, before anything touches the WebView profile: finish a
        // remote wipe if one is pending.
        Wipe.finishPending(this);

        // Runs only in the main process, after any pending wipe has finished.
        Notifier.channels(this);
        Push.init(this);

        // Drop old shares off the main thread, on the share queue.
        ShareStore.QUEUE.execute(() -> ShareStore.clearOld(this));
    }

    /**
     * On API 28 and later, the process name is read directly. Earlier versions look for this pid
     * among the running processes and compare that process's name with the package name.
     */
    private boolean mainProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getPackageName().equals(Application.getProcessName());
        }
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.pid == android.os.Process.myPid()) {
                    return getPackageName().equals(process.processName);
                }
            }
        }
        // Can't tell: proceed rather than miss initialisation in the
        // process that needs it.
        return true;
    }
}
