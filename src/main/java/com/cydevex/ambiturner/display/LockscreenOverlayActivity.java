/*
 * Sets window flags so the overlay appears over the keyguard and wakes the screen, then fills a
 * RecyclerView from the notification list held by WakeNotificationListenerService. It then listens
 * for three local broadcast actions: one finishes the activity, one reloads the list from the
 * service, and one lets the screen time out. The adapter is also registered as a shared preference
 * listener. Both registrations made in onCreate are undone in onDestroy.
 */
package com.cydevex.ambiturner.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydevex.ambiturner.R;
import com.cydevex.ambiturner.WakeNotificationListenerService;

import java.util.ArrayList;
import java.util.List;

/**
 * The ambient display on Android 8 and later: a clock and the notifications, shown over the lock
 * screen. WaveService controls it through local broadcasts.
 */
public class LockscreenOverlayActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the receiver is registered, so the updateView branch never finds
     * it null.
     */
    private NotificationAdapter adapter;

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions added to the filter are delivered, and no other action
            // matches a case.
            switch (intent.getAction()) {
                case "com.cydevex.ambiturner.removeView":
                    finish();
                    break;
                case "com.cydevex.ambiturner.updateView":
                    // getInstance may return null; the displayed list is then left unchanged.
                    WakeNotificationListenerService service = WakeNotificationListenerService.getInstance();
                    if (service != null) {
                        adapter.setNotifications(service.notifications);
                    }
                    break;
                case "com.cydevex.ambiturner.letScreenGoOff":
                    // Clearing only KEEP_SCREEN_ON lets the normal screen timeout run while the
                    // overlay stays shown over the lock screen.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SHOW_WHEN_LOCKED places the window above the keyguard and TURN_SCREEN_ON wakes the
        // display. KEEP_SCREEN_ON holds the display on until a letScreenGoOff broadcast clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_lockscreen_overlay);

        WakeNotificationListenerService service = WakeNotificationListenerService.getInstance();
        // Falls back to an empty list so the adapter always receives a non-null list.
        List<StatusBarNotification> notifications = service != null
                ? service.notifications : new ArrayList<StatusBarNotification>();
        adapter = new NotificationAdapter(notifications, this, this);
        // The adapter itself is the preference change listener, and onDestroy unregisters that
        // same instance.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(adapter);

        RecyclerView notificationList = findViewById(R.id.overlayNotificationList);
        notificationList.setLayoutManager(new LinearLayoutManager(this));
        notificationList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cydevex.ambiturner.removeView");
        filter.addAction("com.cydevex.ambiturner.updateView");
        filter.addAction("com.cydevex.ambiturner.letScreenGoOff");
        // Registered last, after adapter is set, because the updateView branch dereferences
        // adapter.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops broadcasts and preference callbacks from
        // reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(adapter);
        super.onDestroy();
    }
}
