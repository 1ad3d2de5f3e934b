package app.ralnonor.mobile.push;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;

/**
 * Delivers one push registration (op, provider, value) to the server. Missing input or a JSON
 * error ends in failure; an unconfirmed send is retried, capped at 8 attempts.
 */
public class RegisterWorker extends Worker {

    public RegisterWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        String op = getInputData().getString("op");
        String transport = getInputData().getString("provider");
        String value = getInputData().getString("value");
        // Retrying cannot supply a missing key, so this fails at once.
        if (op == null || transport == null || value == null) return Result.failure();
        try {
            if (Push.sendRegistration(getApplicationContext(), op, transport, value)) return Result.success();
        } catch (JSONException e) {
            return Result.failure();
        }
        // The run count starts at 0, so runs 0 to 7 ask for a retry and the ninth run gives up.
        return getRunAttemptCount() < 8 ? Result.retry() : Result.failure();
    }
}
