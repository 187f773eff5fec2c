/*
 * Acts only on the boot-completed broadcast, reading the default shared preferences to decide
 * whether to call startService for both background services.
 */
package com.cydevex.ambiturner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Starts the services after boot, as MainActivity does, when start_on_boot and enabled are on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // start_on_boot defaults to false and enabled defaults to true. So a device where enabled
        // was never saved still starts the services once start_on_boot is on, and any other action
        // is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && prefs.getBoolean("start_on_boot", false) && prefs.getBoolean("enabled", true)) {
            context.startService(new Intent(context, WaveService.class));
            context.startService(new Intent(context, WakeNotificationListenerService.class));
        }
    }
}
