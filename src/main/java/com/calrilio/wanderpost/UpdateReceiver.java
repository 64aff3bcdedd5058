/*
 * Reads the session status from the broadcast. A pending user action starts the installer's
 * confirmation screen and stops there. Any other status, success or failure, removes the update
 * notification, and a success relaunches the app when it was in front.
 */
package com.calrilio.wanderpost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// The installer's answer to an update session that UpdateUtils.installApk committed.
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no status counts as STATUS_FAILURE, so the notification is still
        // cancelled.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer wants the user to confirm: show its screen.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (confirm != null) {
                // A receiver's context has no activity task, so the start needs
                // FLAG_ACTIVITY_NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }
        UpdateUtils.cancelUpdateNotification(context);
        if (status == PackageInstaller.STATUS_SUCCESS && UpdateUtils.isAppInFront(context)) {
            UpdateUtils.relaunchApp(context);
        }
    }
}
