/*
 * On the IntentService worker thread, it calls wakeUp and then scheduleNextPulse on the current
 * WaveService instance for each intent. When no instance exists, the intent is dropped and no
 * further pulse is scheduled.
 */
package com.cydevex.ambiturner;

import android.app.IntentService;
import android.content.Intent;

public class PulseIntentService extends IntentService {

    public PulseIntentService() {
        super("PulseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final WaveService wave = WaveService.getInstance();
        if(wave != null) {
            wave.wakeUp();
            wave.scheduleNextPulse();
        }
    }

}
