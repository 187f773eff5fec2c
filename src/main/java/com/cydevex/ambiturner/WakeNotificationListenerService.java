/*
 * Listens to posted and removed notifications and either keeps a filtered list for an ambient
 * display or toggles WaveService's interacting state. The "ambi_turner_display" preference selects
 * the mode on each event. The two package sets come from shared preferences and are reloaded
 * whenever those keys change. Rebuilds of the list run through refreshNotifications, called
 * directly or via a handler message, and a local broadcast receiver acts on entries by index
 * before rebuilding. The running service is exposed through a static instance field, set at the
 * end of onCreate and cleared in onDestroy.
 */
package com.cydevex.ambiturner;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WakeNotificationListenerService extends NotificationListenerService
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static WakeNotificationListenerService instance;
	
	private Set<String> pulsePackages = new HashSet<String>();
	private Set<String> ambiPackages = new HashSet<String>();
    private NotificationCancelReceiver cancelReceiver = new NotificationCancelReceiver();

	/**
	 * Filtered list read by index from the cancel receiver; transport-category entries sit at the
	 * front and are followed by entries from ambi packages. The synchronized wrapper guards single
	 * calls only.
	 */
	public List<StatusBarNotification> notifications = 
			Collections.synchronizedList(new ArrayList<StatusBarNotification>());
	private boolean cancelled = false;
	
	/**
	 * Returns as soon as any active notification comes from a pulse package other than one
	 * hard-coded package; only when none does is interacting set to false. Exceptions are
	 * swallowed.
	 */
	private void stopWaveIfIdle() {
		try {
			for (StatusBarNotification n : getActiveNotifications()) {
				if (pulsePackages.contains(n.getPackageName()) &&
						!n.getPackageName().equals("com.google.android.googlequicksearchbox"))
					return;
			}
			
			WaveService.getInstance().setInteracting(false);
		} catch (Exception e) {}
	}
	
	/**
	 * Sets interacting to true on the first active pulse-package notification found, skipping the
	 * same hard-coded package, and to false when there is none.
	 */
	private void startWaveIfNotified() {
		try {
			for (StatusBarNotification n : getActiveNotifications()) {
				if (pulsePackages.contains(n.getPackageName()) &&
						!n.getPackageName().equals("com.google.android.googlequicksearchbox")) {
					if (WaveService.getInstance() != null)
						WaveService.getInstance().setInteracting(true);
					return;
				}
			}

			WaveService.getInstance().setInteracting(false);		
		} catch (Exception e) {}
	}
	
    public static WakeNotificationListenerService getInstance() {
        return instance;
    }

	/**
	 * The list is cleared before the active set is read, so a null result or an exception leaves
	 * it empty or partly rebuilt.
	 */
	public final void refreshNotifications() {
		try {
			notifications.clear();
			StatusBarNotification[] active = getActiveNotifications();
			if (active == null) { return; }
		
			// Skip the inbox app's notifications with id 0
			for (final StatusBarNotification notification : active) {
				if (notification.getPackageName().equals("com.google.android.apps.inbox") && notification.getId() == 0)
					continue;
				
				String packageName = notification.getPackageName();
			
				// Kept are transport-category notifications, plus notifications from ambi packages
				// other than this app's own package; the contains check prevents duplicates within
				// one rebuild.
				if (notification.getNotification() != null &&
						(Notification.CATEGORY_TRANSPORT.equals(notification.getNotification().category) ||
						(ambiPackages.contains(packageName)	&& !packageName.equals("com.cydevex.ambiturner"))) && 
						!notifications.contains(notification)) {
					if (Notification.CATEGORY_TRANSPORT.equals(notification.getNotification().category))
						notifications.add(0, notification);
					else{
						Bundle extras = notification.getNotification().extras;
						final CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
						// An ambi entry without a title is skipped.
						if(title == null) { 
							continue; 
						}
						notifications.add(notification);
					}
				}
			}
		} catch (Exception e) { e.printStackTrace(); }  
	}
	
	/**
	 * Message 0 is the only one handled and defers a list rebuild to this handler's looper.
	 */
	private Handler handler = new Handler() {
        @Override            
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                refreshNotifications();
                break;
            }
        }
    };

    @Override
	public IBinder onBind(Intent intent) {
		handler.sendMessage(handler.obtainMessage(0));
		return super.onBind(intent);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(NotificationCancelReceiver.ACTION);
        // The receiver is registered on the local broadcast manager, so it gets only broadcasts
        // sent inside this app.
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, filter);
        
        handler.sendMessage(handler.obtainMessage(0));
        // Both sets are loaded before the first rebuild so that filtering uses the saved packages;
        // an absent key gives an empty set.
        pulsePackages = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("pulse_packages", new HashSet<String>());
        ambiPackages = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("ambi_packages", new HashSet<String>());
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        
        refreshNotifications();
        
        if (WaveService.getInstance() != null)
        	WaveService.getInstance().updateOverlay(true);
        
        // The instance is published last, after the receiver, the sets and the list are ready.
        instance = this;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		handler.sendMessage(handler.obtainMessage(0));
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    	PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    	instance = null;
    }
    
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
		Log.d("Notif posted: ", sbn.getPackageName());
		// Notifications from this hard-coded package are ignored in both modes.
		if (sbn.getPackageName().equals("com.google.android.googlequicksearchbox"))
			return;
		
		if (PreferenceManager.getDefaultSharedPreferences
				(getApplicationContext()).getBoolean("ambi_turner_display", false)) {
			// In display mode only transport or ambi-package notifications trigger a rebuild;
			// updateOverlay receives false for transport notifications and true for the others.
			if (Notification.CATEGORY_TRANSPORT.equals(sbn.getNotification().category)
				|| ambiPackages.contains(sbn.getPackageName())) {
				Log.d(this.getPackageName(), "updating ambi display");
				refreshNotifications();
				if (WaveService.getInstance() != null)
					WaveService.getInstance().updateOverlay(!Notification.CATEGORY_TRANSPORT.equals(sbn.getNotification().category));
			}
		} else {
			startWaveIfNotified();
			// Outside display mode the list is emptied, so index-based commands find nothing.
			notifications.clear();
		}
    }
    
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.d("Notif: removed", sbn.getPackageName());
		if (sbn.getPackageName().equals("com.google.android.googlequicksearchbox"))
			return;
		
		if (PreferenceManager.getDefaultSharedPreferences
				(getApplicationContext()).getBoolean("ambi_turner_display", false)) {
			// Removal rebuilds only for ambi packages, not for transport notifications, and resets
			// the cancelled flag.
			if (ambiPackages.contains(sbn.getPackageName())) {
				Log.d(this.getPackageName(), "updating ambi display");
				refreshNotifications();
				cancelled = false;
				
				if (WaveService.getInstance() != null)
					WaveService.getInstance().updateOverlay(false);
			}
		} else
			stopWaveIfIdle();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the two package keys are reloaded; other keys are ignored.
		if (key.equals("pulse_packages")) {
	    	pulsePackages = sharedPreferences.getStringSet("pulse_packages", new HashSet<String>());
		} else if (key.equals("ambi_packages")) {
	    	ambiPackages = sharedPreferences.getStringSet("ambi_packages", new HashSet<String>());
		}
	}

    final class NotificationCancelReceiver extends BroadcastReceiver {
        public static final String ACTION = "com.dream.notificaion.cancel.Notification";

        @Override
        public final void onReceive(Context context, Intent intent) {
        	Log.d(WakeNotificationListenerService.this.getPackageName(), "received");
            if (intent != null
					&& intent.getAction() != null
					&& intent.getAction().equals(ACTION)) {
                String command = intent.getStringExtra("command");
                int position = intent.getIntExtra("position", 0);
                // The notification at the given index, defaulting to 0, is cancelled by its key
                // once the index is within the list's bounds.
                if (TextUtils.equals(command, "cancel_last")) {
                	if (notifications != null && position >= 0 && position < notifications.size()) {
                		StatusBarNotification n = notifications.get(position);
                		cancelNotification(n.getKey());
                		cancelled = true;
                	}                    
                }
                else if (TextUtils.equals("goto", command) && position >= 0 && position < notifications.size()) {
                	Log.d(WakeNotificationListenerService.this.getPackageName(), "position: ".concat(String.valueOf(position)));
                	StatusBarNotification n = notifications.get(position);
                	Log.d(WakeNotificationListenerService.this.getPackageName(), "Goto notif ".concat(n.getPackageName()));
                    try {
            			// The content intent is sent only if present; a cancelled PendingIntent is
            			// logged and nothing else happens.
            			if (n.getNotification().contentIntent != null)
            				n.getNotification().contentIntent.send();
            		} catch (PendingIntent.CanceledException e) {
            			e.printStackTrace();
            		}
                }
                else if (TextUtils.equals(command, "cancel_all")) {
                    cancelAllNotifications();
                }
                // The list is rebuilt after every broadcast carrying this action, whatever the
                // command.
                refreshNotifications();
            }
        }
    }
}
