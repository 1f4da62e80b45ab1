package com.zensario.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms polling and the push connection after a reboot or an app update,
 * and runs the periodic check when its alarm fires.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // A null intent is treated as no action, so nothing runs.
        String action = i == null ? null : i.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            PollJob.schedule(c);
            PushService.sync(c);
        } else if (PushService.ACTION_CHECK.equals(action)) {
            PushService.onCheck(c);
        }
    }
}
