/*
 * Turns the notification's read and reply actions into a quick local update plus a queued server
 * call. Both actions first need a usable notice id. Read marks the notice seen and removes its
 * tray entry. Reply takes the typed text, trims and caps it, and shows it through
 * Notifier.replying with the error flag false. Each job carries the keys "op", "id" and "text",
 * which ActionWorker reads back.
 */
package app.ralnonor.mobile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Handles the notification's read and reply actions. Returns immediately: every
 * action is handed to a WorkManager job that runs once the network is connected.
 */
public class ActionReceiver extends BroadcastReceiver {

  public static final String READ = "app.ralnonor.mobile.action.READ";
  public static final String REPLY = "app.ralnonor.mobile.action.REPLY";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    final String id = intent.getStringExtra(Notifier.EXTRA_NOTICE);
    // Ids that are null, empty or over 80 characters end here with no local change and no job;
    // Notice caps ids at the same 80.
    if (id == null || id.isEmpty() || id.length() > 80) return;

    if (READ.equals(intent.getAction())) {
      // Local update first, so the tray doesn't wait on the network.
      Notifier.markSeen(ctx, id);
      Notifier.cancel(ctx, id);
      enqueue(ctx, new Data.Builder().putString("op", "read").putString("id", id));
      return;
    }

    if (REPLY.equals(intent.getAction())) {
      Bundle input = RemoteInput.getResultsFromIntent(intent);
      CharSequence text = input == null ? null : input.getCharSequence(Notifier.KEY_REPLY);
      // A missing RemoteInput bundle, or a reply of only whitespace, queues nothing.
      if (text == null || text.toString().trim().isEmpty()) return;
      String body = text.toString().trim();
      // A 5000-character reply keeps only its first 4000 characters.
      if (body.length() > 4000) body = body.substring(0, 4000);

      Notifier.replying(ctx, id, body, false);
      enqueue(ctx, new Data.Builder()
          .putString("op", "reply").putString("id", id).putString("text", body));
    }
  }

  private static void enqueue(Context ctx, Data.Builder input) {
    // Uses plain enqueue rather than unique work, so two taps queue two separate jobs.
    OneTimeWorkRequest job = new OneTimeWorkRequest.Builder(ActionWorker.class)
        .setInputData(input.build())
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build();
    WorkManager.getInstance(ctx).enqueue(job);
  }
}
