/*
 * Restores the wireless-debugging guard after the phone starts.
 */
package com.sytato.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts WatchdogService at boot when the guard is on and granted. */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) WatchdogService.restore(context);
    }
}
