package app.ralnonor.mobile.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ralnonor.mobile.Api;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The while-foreground channel: one reconnecting reader of the notice stream,
 * feeding the same {@link Notifier#handle} as the push transports.
 *
 *  - reconnects back off exponentially and reset only after a session that lived a
 *    full minute, so a dead server is never hammered;
 *  - while running, a presence beacon is posted every minute; stopping lets it lapse.
 */
public final class Live {

  /** Interval of the presence beacon. */
  private static final long PRESENCE_MS = 60_000L;

  private final Context context;
  private final Screen screen;
  /**
   * Main-looper handler so onThatPage can ask the WebView on the UI thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Read without the lock by the reader thread and the beacon pool; volatile makes stop() visible
   * to both.
   */
  private volatile boolean running;
  private ScheduledExecutorService pool;
  private ScheduledFuture<?> presence;
  /** The reader of the current start; a reader left from an earlier start sees another here and ends. */
  private volatile Thread reader;

  public Live(Context context, Screen screen) {
    this.context = context.getApplicationContext();
    this.screen = screen;
  }

  /** Idempotent: a second start while running does nothing. */
  public synchronized void start() {
    if (running) return;
    running = true;
    pool = Executors.newSingleThreadScheduledExecutor();
    // Zero initial delay sends the first beacon at once. With a fixed delay, a slow post pushes
    // the next one back.
    presence = pool.scheduleWithFixedDelay(this::presence, 0, PRESENCE_MS, TimeUnit.MILLISECONDS);
    reader = new Thread(this::loop, "ralnonor-live");
    reader.setDaemon(true);
    reader.start();
  }

  /** Stops the reader and the presence beacon. */
  public synchronized void stop() {
    // Cleared first so the loop and presence() bail out before the pool and thread are torn down.
    running = false;
    if (presence != null) presence.cancel(false);
    if (pool != null) pool.shutdownNow();
    // Wakes the reader out of its backoff sleep so it returns.
    if (reader != null) reader.interrupt();
    pool = null;
    reader = null;
  }

  private void presence() {
    if (!running || Api.cookies() == null) return; // nobody logged in: no request at all
    try {
      Api.post(context, "/api/notify/presence", new JSONObject().put("active", true));
    } catch (JSONException ignored) { }
  }

  /** Whether this thread is the reader of a start that has not been stopped. */
  private boolean current() {
    return running && reader == Thread.currentThread();
  }

  private void loop() {
    long backoff = 2_000L;
    while (current()) {
      // Start of this session, used to judge whether it lasted over a minute.
      long since = System.currentTimeMillis();
      int outcome = Stream.read(context, null, 0, new Stream.Sink() {
        @Override
        public void hello(int badge) {
          if (badge >= 0) Notifier.setBadge(context, badge);
          // A zero count means nothing is unread, so the whole tray is cleared.
          if (badge == 0) Notifier.cancelAll(context);
        }

        @Override
        public void payload(String json) {
          Notice n = Notice.parse(json);
          if (n == null) return;
          if (Notice.NOTICE.equals(n.type)) {
            // Recorded before the page check, so a suppressed notice still advances last-seen.
            Notifier.setLastSeen(context, n.ts);
            // The user is looking at the page this notice is about: it is already
            // read, so no tray entry.
            if (onThatPage(n)) {
              Notifier.markSeen(context, n.id);
              return;
            }
          }
          Notifier.handle(context, n);
        }

        @Override
        public boolean keepGoing() {
          return current();
        }
      });
      // A stop (or a restart) during the read exits at once without sleeping.
      if (!current()) return;

      // Backoff runs 2s, 4s, 8s, 16s, 32s, then stays at the 60s cap. 401/403/404 wait 5 minutes.
      // A session over 60s resets it to 2s.
      if (outcome == 401 || outcome == 403 || outcome == 404) {
        backoff = 300_000L; // refused or missing: wait long before trying again
      } else if (System.currentTimeMillis() - since > 60_000L) {
        backoff = 2_000L; // that session worked: start over
      } else {
        backoff = Math.min(backoff * 2, 60_000L);
      }

      try {
        Thread.sleep(backoff);
      } catch (InterruptedException e) {
        // An interrupt here comes from stop().
        return;
      }
    }
  }

  /** Is the WebView showing exactly this URL? Asked on the UI thread, waiting at
   *  most a second; false on any doubt. */
  private boolean onThatPage(Notice notice) {
    String[] current = new String[1];
    CountDownLatch done = new CountDownLatch(1);
    main.post(() -> {
      current[0] = screen.currentUrl();
      done.countDown();
    });
    try {
      // On timeout, current[0] may still be null, which yields false.
      done.await(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      return false;
    }
    String target = Notifier.absolute(notice.url);
    String shown = current[0];
    // Exact string match, so any difference in query or fragment counts as another page.
    return shown != null && shown.equals(target);
  }

  /** A narrow view of the Activity: just enough context to know what is on screen. */
  public interface Screen {
    /** The URL the WebView shows right now, or null. UI thread only. */
    String currentUrl();
  }
}
