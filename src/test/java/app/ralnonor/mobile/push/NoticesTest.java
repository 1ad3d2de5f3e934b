/*
 * Exercises the notifier, its action worker, the poll and the live stream against a signed-in
 * server from PushTest.signedIn. Notices are either fed straight to Notifier.handle as JSON bytes
 * or added on the server and fetched by Poll or Live. Results are read from the shadow
 * NotificationManager, where a notice is posted under its id as tag with number 1 and the group
 * summary under a null tag with number 2. Actions are fired by sending their pending intents. Work
 * that ends on other threads is awaited with Host.await.
 */
package app.ralnonor.mobile.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.ralnonor.mobile.Api;
import app.ralnonor.mobile.MainActivity;
import app.ralnonor.mobile.R;
import app.ralnonor.mobile.ui.SettingsActivity;
import app.ralnonor.stubs.Host;
import app.ralnonor.stubs.ServerStub;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kotlin.coroutines.EmptyCoroutineContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notices, their actions, the poll and the live stream. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    ServerStub stub;

    @Before
    public void up() throws Exception {
        stub = PushTest.signedIn(app);
    }

    @After
    public void down() {
        stub.stop();
    }

    /**
     * Builds a version 1 "n" message with title "T " plus the id and splices more in as further
     * members, so more must be valid JSON members with no trailing comma; returns handle's
     * verdict, true when the notice was shown.
     */
    boolean handle(String id, String more) {
        return Notifier.handle(app, ("{\"v\":1,\"t\":\"n\",\"id\":\"" + id + "\",\"title\":\"T " + id + "\"," + more + "}").getBytes());
    }

    Notification shown(String id) {
        return shadowOf(nm).getNotification(id, 1);
    }

    Notification summary() {
        return shadowOf(nm).getNotification(null, 2);
    }

    @Test
    public void noticesShowOnceWithActionsSummaryClearAndBadge() {
        // One notice in the mentions category, with a badge of 3 and three actions.
        assertTrue(handle("a", "\"url\":\"/c/1\",\"cat\":\"mentions\",\"badge\":3,\"actions\":[\"reply\",\"read\",\"open\"]"));
        Notification a = shown("a");
        assertEquals(Notifier.CH_MENTIONS, a.getChannelId());
        assertEquals(3, a.number);
        // The reply action is first and carries a RemoteInput whose result key is "reply".
        assertEquals("reply", a.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals(3, a.actions.length);
        Intent open = shadowOf(a.contentIntent).getSavedIntent();
        // A relative url is resolved against the workspace origin, and the notice id travels as an
        // extra.
        assertEquals("https://workspace.example/c/1", open.getDataString());
        assertEquals("a", open.getStringExtra(Notifier.EXTRA_NOTICE));
        // A single notice gets no summary; the second one adds it.
        assertNull(summary());

        assertFalse(handle("a", "\"body\":\"again\"")); // never twice
        // A url on another host falls back to the inbox page.
        assertTrue(handle("b", "\"url\":\"https://evil.example/\""));
        assertEquals("https://workspace.example/inbox", shadowOf(shown("b").contentIntent).getSavedIntent().getDataString());
        assertEquals("2 new notices", summary().extras.getString(Notification.EXTRA_TEXT));

        // Clearing a listed id removes that notice and, with one left, the summary too.
        Notifier.handle(app, "{\"v\":1,\"t\":\"clear\",\"ids\":[\"a\"]}".getBytes());
        assertNull(shown("a"));
        assertNull(summary());
        // A cleared id is remembered and not shown again.
        assertFalse(handle("a", "\"body\":\"cleared\""));
        Notifier.handle(app, "{\"v\":1,\"t\":\"badge\",\"badge\":0}".getBytes());
        // A badge of 0 empties the tray and resets the stored badge.
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(0, Notifier.badge(app));

        // Once the permission is withdrawn, handle refuses and nothing is posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(handle("c", "\"body\":\"off\""));
        assertEquals(0, nm.getActiveNotifications().length);
    }

    /**
     * Fires the action at that index; a non-null reply is attached as a RemoteInput result under
     * KEY_REPLY, the way the system fills the intent.
     */
    void act(Notification n, int action, String reply) throws Exception {
        Intent fill = new Intent();
        if (reply != null) {
            Bundle text = new Bundle();
            text.putCharSequence(Notifier.KEY_REPLY, reply);
            RemoteInput.addResultsToIntent(n.actions[action].getRemoteInputs(), fill, text);
        }
        n.actions[action].actionIntent.send(app, 0, fill);
    }

    @Test
    public void readAndReplyReachTheServerAndARefusedReplyIsMarked() throws Exception {
        // open accepts a reply; closed lists only read, so the server refuses a reply to it.
        String open = stub.addNotice(new JSONObject().put("title", "Q"));
        String closed = stub.addNotice(new JSONObject().put("title", "R").put("actions", new JSONArray().put("read")));
        handle(open, "\"actions\":[\"reply\",\"read\"]");
        handle(closed, "\"actions\":[\"reply\",\"read\"]");

        act(shown(closed), 0, "no"); // the server takes no reply for it
        String failed = app.getString(R.string.reply_failed);
        // A refused reply marks the same notice with the failure sub text instead of removing it.
        assertTrue(Host.await(() -> failed.equals(shown(closed).extras.getString(Notification.EXTRA_SUB_TEXT)), 10000));
        act(shown(closed), 1, null);
        // Reading closed drops the server's unread count from two to one and removes its notice.
        assertTrue(Host.await(() -> stub.unread() == 1, 10000));
        assertNull(shown(closed));

        // The padding is trimmed before sending, as the stored "open:yes" shows; a sent reply also
        // reads the notice and removes it.
        act(shown(open), 0, "  yes  ");
        assertTrue(Host.await(() -> shown(open) == null, 10000));
        assertEquals(List.of(open + ":yes"), stub.replies());
        assertEquals(0, stub.unread());
    }

    /**
     * Runs ActionWorker for a read of id x at the given run attempt; every executor is
     * Runnable::run, so doWork finishes on this thread.
     */
    Result action(int attempt) {
        Data in = new Data.Builder().putString("op", "read").putString("id", "x").build();
        return new ActionWorker(app, new WorkerParameters(UUID.randomUUID(), in, List.of(),
                new WorkerParameters.RuntimeExtras(), attempt, 0, Runnable::run, EmptyCoroutineContext.INSTANCE,
                new WorkManagerTaskExecutor(Runnable::run), null, null, null)).doWork();
    }

    @Test
    public void actionsRetryOnlyWhileTheNetworkFailsAndUpToTheLimit() {
        assertEquals(Result.success(), action(0)); // settled by the server
        // Routing to null cuts off the server, so the read fails on the network: attempt 4 still
        // retries and attempt 5 gives up.
        Host.route(null);
        assertEquals(Result.retry(), action(4));
        assertEquals(Result.failure(), action(5));
    }

    @Test
    public void pollShowsHeldDefaultNoticesAndClearsAtZero() throws Exception {
        // Ten minutes old; the poll shows these held notices but not the one added without a ts.
        long old = System.currentTimeMillis() - 600_000;
        String shown = stub.addNotice(new JSONObject().put("title", "old").put("ts", old));
        String decision = stub.addNotice(new JSONObject().put("title", "d").put("cat", "decisions").put("ts", old - 5));
        String muted = stub.addNotice(new JSONObject().put("title", "m").put("cat", "marketing").put("ts", old + 5));
        String fresh = stub.addNotice(new JSONObject().put("title", "new"));
        Poll.schedule(app);
        // lastSeen ends at old, the newest ts among shown notices, not the muted notice's old + 5.
        assertTrue(Host.await(() -> Notifier.lastSeen(app) == old, 20000));
        // The badge counts all four unread notices, shown or not.
        assertEquals(4, Notifier.badge(app));
        assertNotNull(shown(shown));
        // The decisions notice posts on the other channel.
        assertEquals(Notifier.CH_OTHER, shown(decision).getChannelId());
        assertNull(shown(muted));
        assertNull(shown(fresh));

        // Reads all four on the server, then restarts the poll so its next run sees zero unread.
        Api.post(app, "/api/notify/read", new JSONObject().put("ids", new JSONArray(List.of(shown, decision, muted, fresh))));
        Poll.cancel(app);
        Poll.schedule(app); // at 0 the tray clears
        assertTrue(Host.await(() -> Notifier.badge(app) == 0 && nm.getActiveNotifications().length == 0, 10000));
    }

    /**
     * Wraps addNotice so it can run inside await lambdas, which cannot throw checked exceptions.
     */
    void add(String id, String url) {
        try {
            stub.addNotice(new JSONObject().put("id", id).put("title", id).put("url", url));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void liveShowsNewNoticesButNotThePageOnScreenUntilStopped() {
        // Opening the shell starts the live stream.
        Activity main = Host.launch(new Intent(app, MainActivity.class));
        assertEquals("https://workspace.example/home", ((MainActivity) main).currentUrl());
        // The notices are added again every 500 ms, because the stream may not be open when the
        // first ones arrive.
        long[] next = {0};
        assertTrue(Host.await(() -> {
            if (System.currentTimeMillis() > next[0]) { // until the stream is open
                next[0] = System.currentTimeMillis() + 500;
                add("here", "/home");
                add("there", "/c/2");
            }
            return shown("there") != null;
        }, 15000));
        // The notice for /home, the page on screen, is not shown, while the one for /c/2 is.
        assertNull(shown("here"));
        // Starting the stream also sent a presence beacon.
        assertTrue(stub.lastPresence() > 0);

        Host.launch(new Intent(app, SettingsActivity.class)); // the shell leaves the screen
        add("later", "/c/3");
        // With the shell stopped, nothing new shows within 1.5 seconds.
        assertFalse(Host.await(() -> shown("later") != null, 1500));
    }

    /**
     * Live readers are found by their thread name among all live threads.
     */
    static Set<Thread> readers() {
        Set<Thread> all = new HashSet<>(Thread.getAllStackTraces().keySet());
        all.removeIf(t -> !t.getName().equals("ralnonor-live"));
        return all;
    }

    @Test
    public void liveStoppedAndStartedAgainKeepsOneReader() {
        // Readers left over from earlier tests are subtracted at the end.
        Set<Thread> before = readers();
        // Built directly, with a supplier that always returns null.
        Live live = new Live(app, () -> null);
        int[] n = {0};
        for (int round = 0; round < 2; round++) {
            // stop comes before start each round, so the second round restarts an already running
            // Live.
            live.stop();
            live.start();
            long[] next = {0};
            assertTrue(Host.await(() -> { // until this start's stream is open
                if (System.currentTimeMillis() > next[0]) {
                    next[0] = System.currentTimeMillis() + 500;
                    // n numbers the notice ids across both rounds, so each round waits for its own
                    // newest notice.
                    add("r" + ++n[0], "/c/" + n[0]);
                }
                return shown("r" + n[0]) != null;
            }, 15000));
        }
        // The first start's reader ends at the first line it reads after the restart.
        assertTrue(Host.await(() -> { Set<Thread> now = readers(); now.removeAll(before); return now.size() == 1; }, 5000));
        // Stopped so its reader does not carry into later tests.
        live.stop();
    }
}
