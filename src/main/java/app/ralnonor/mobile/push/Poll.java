package app.ralnonor.mobile.push;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.ralnonor.mobile.Api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Periodic fallback for a phone with no push transport registered: it refreshes the
 * badge and reads new notices over the stream.
 */
public class Poll extends Worker {
  private static final String NAME = "ralnonor-poll";

  // Categories shown by default; notices of any other category are skipped here.
  private static final Set<String> DEFAULT_ON =
      new HashSet<>(Arrays.asList("ai", "decisions", "mentions", "assigned", "reminders", "invites"));

  // Notices younger than this are left alone for now.
  private static final long HOLD_MS = 120_000;

  public static void schedule(Context ctx) {
    PeriodicWorkRequest w =
        new PeriodicWorkRequest.Builder(Poll.class, 15, TimeUnit.MINUTES)
            .setConstraints(
                new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build();
    // KEEP: an already scheduled poll stays as it is instead of being replaced.
    WorkManager.getInstance(ctx)
        .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, w);
  }

  public static void cancel(Context ctx) {
    WorkManager.getInstance(ctx).cancelUniqueWork(NAME);
  }

  public Poll(Context ctx, WorkerParameters p) {
    super(ctx, p);
  }

  @Override
  public Result doWork() {
    Context ctx = getApplicationContext();
    // Every exit returns success, so no path asks WorkManager for a retry.
    if (Api.cookies() == null || !Notifier.allowed(ctx)) return Result.success();

    // One cheap call for the badge before opening a stream.
    Api.Response b = Api.get(ctx, "/api/notify/badge", null);
    if (b.status == 401) {
      // Signed out: the badge cannot be known, so nothing is changed.
      return Result.success();
    }
    if (b.ok()) {
      int n = b.json().optInt("badge", -1);
      if (n >= 0) Notifier.setBadge(ctx, n);
      // A missing field reads as -1 and changes nothing. At zero there is nothing to show, so no
      // stream is opened.
      if (n == 0) {
        Notifier.cancelAll(ctx);
        return Result.success();
      }
    }

    if (Push.registered(ctx)) {
      // A push transport is registered and carries the notices.
      return Result.success();
    }

    long since = Notifier.lastSeen(ctx);
    long now = System.currentTimeMillis();
    // An array, so the callback can raise it. It starts at since and moves only to notices
    // actually shown, so a held notice is read again on the next tick.
    long[] newest = {since};
    Stream.read(
        ctx,
        "?since=" + since + "&push=1",
        10_000,
        new Stream.Sink() {
          @Override
          public void hello(int unread) {
            if (unread >= 0) Notifier.setBadge(ctx, unread);
          }

          @Override
          public void payload(String json) {
            Notice n = Notice.parse(json);
            if (n == null) return;
            if (Notice.NOTICE.equals(n.type)) {
              // Only notices newer than the cursor, older than HOLD_MS and of a
              // default category are shown.
              if (n.ts <= since) return;
              // With now = 200000, a notice at ts 150000 is 50 s old and held; one at 50000 is
              // shown.
              if (now - n.ts < HOLD_MS) return;
              // Skipped categories do not move the cursor, so they are read and skipped on every
              // tick.
              if (!DEFAULT_ON.contains(n.cat)) return;
              newest[0] = Math.max(newest[0], n.ts);
              Notifier.handle(ctx, n);
            } else {
              // Clear and badge notices bypass the cursor, age and category checks.
              Notifier.handle(ctx, n);
            }
          }

          // Stops reading once WorkManager stops this worker.
          @Override public boolean keepGoing() { return !isStopped(); }
        });
    Notifier.setLastSeen(ctx, newest[0]);
    return Result.success();
  }

}
