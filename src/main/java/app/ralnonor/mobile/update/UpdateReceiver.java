package app.ralnonor.mobile.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import app.ralnonor.mobile.R;

/**
 * Result receiver for an update install session.
 *
 * STATUS_PENDING_USER_ACTION hands back the system confirm dialog, which is
 * started; STATUS_SUCCESS is silent; anything else shows a failure toast.
 */
public class UpdateReceiver extends BroadcastReceiver {

    static final String ACTION = "app.ralnonor.mobile.update.INSTALLED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores any broadcast that isn't the install-session result.
        if (!ACTION.equals(intent.getAction())) return;
        // A missing status counts as failure, so it shows the toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system confirm dialog comes back as an intent. It needs NEW_TASK because a
            // receiver's context is not an Activity.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
        }
    }
}
