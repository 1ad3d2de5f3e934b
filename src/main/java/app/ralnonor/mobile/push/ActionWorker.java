/*
 * Sends one queued notification action to the server and settles the notice from the answer. A
 * successful reply marks the notice seen and removes its tray entry. A refused reply redraws the
 * notification with the error flag set. 2xx responses, and 4xx other than 429, end the job; 429
 * and 5xx ask WorkManager to retry.
 */
package app.ralnonor.mobile.push;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.ralnonor.mobile.Api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a notification action (read / reply) to /api/notify/*. 2xx and 4xx other
 * than 429 settle the job; everything else retries, up to five attempts.
 */
public class ActionWorker extends Worker {

  public ActionWorker(Context ctx, WorkerParameters params) { super(ctx, params); }

  @Override
  public Result doWork() {
    String op = getInputData().getString("op");
    String id = getInputData().getString("id");
    // The input never changes between runs, so a missing id fails at once instead of retrying.
    if (id == null) return Result.failure();

    try {
      Api.Response r;
      if ("read".equals(op)) {
        r = Api.post(getApplicationContext(), "/api/notify/read",
            new JSONObject().put("ids", new JSONArray().put(id)));
      } else if ("reply".equals(op)) {
        String text = getInputData().getString("text");
        r = Api.post(getApplicationContext(), "/api/notify/reply",
            new JSONObject().put("id", id).put("text", text));
        if (r.ok()) {
          Notifier.markSeen(getApplicationContext(), id);
          Notifier.cancel(getApplicationContext(), id);
        } else if (r.status >= 400 && r.status != 429) {
          // Server refused: surface it instead of retrying.
          Notifier.replying(getApplicationContext(), id, text == null ? "" : text, true);
        }
      } else {
        return Result.failure();
      }
      // For example, 404 succeeds and stops retries, while 503 retries until the run count reaches
      // 5.
      if (r.ok() || (r.status >= 400 && r.status < 500 && r.status != 429))
        return Result.success();
      if (getRunAttemptCount() < 5) return Result.retry();
      return Result.failure();
    } catch (JSONException e) {
      // Only building the request body throws this, and retrying with the same input cannot
      // succeed.
      return Result.failure();
    }
  }
}
