package app.ralnonor.mobile.auth;

import android.content.Context;
import android.content.Intent;

import app.ralnonor.mobile.Api;
import app.ralnonor.mobile.push.Notifier;
import app.ralnonor.mobile.push.Poll;
import app.ralnonor.mobile.push.Push;

import org.json.JSONObject;

/** Sign-out teardown and the intent back to the sign-in screen. */
public final class SignOut {

    private SignOut() {}

    /** Tell the server, then drop local state. */
    public static void run(Context context) {
        // The server is told while the session cookie still exists, because local() removes
        // cookies. The response is not checked, so the local teardown always follows.
        Api.post(context, "/api/app/signout", new JSONObject());
        local(context);
    }

    /** Local teardown only: push, polling, notifications and cookies. */
    public static void local(Context context) {
        Push.stop(context);
        Poll.cancel(context);
        Notifier.forget(context);
        Session.clearCookies();
    }

    public static Intent signInScreen(Context context, String reason, String next) {
        // The sign-in screen becomes the only activity, in a fresh task.
        Intent intent = new Intent(context, SignInActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (reason != null) intent.putExtra(SignInActivity.EXTRA_REASON, reason);
        if (next != null) intent.putExtra(SignInActivity.EXTRA_NEXT, next);
        return intent;
    }
}
