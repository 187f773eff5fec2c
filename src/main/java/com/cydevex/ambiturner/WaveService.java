/*
 * Keeps a background service running that lights the display or refreshes a battery notification
 * while the display is dark. It does so when a gesture is detected (double-tap trigger sensors,
 * lift, tilt, proximity waves or pulling the phone out of a pocket) and on timed pulse schedules.
 * ScreenOffReceiver arms the enabled sensors and starts the schedules, and ScreenOnReceiver
 * disarms the sensors. Every wake path ends in wakeUp, which shows a lockscreen overlay, takes a
 * brief screen-bright wake lock or re-posts the foreground notification, depending on the
 * settings. Settings are read from the default SharedPreferences in onCreate and kept current by
 * onSharedPreferenceChanged. screenOn, waveCount, scheduledTask and lastPulseTime are shared by
 * the main thread, the handler thread, the scheduler thread and the sensor callbacks.
 */
package com.cydevex.ambiturner;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydevex.ambiturner.display.LockScreenView;
import com.cydevex.ambiturner.display.LockscreenOverlayActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class WaveService extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned only as the last step of onCreate and cleared as the last step of onDestroy, so
     * getInstance returns null while onCreate is still setting up.
     */
    private static WaveService instance;

    // Device-private gesture sensor types
    private static int primarySensorType = 65540;
    /**
     * onCreate compares these with Sensor.getType() of every listed sensor. When several sensors
     * share a type the last one listed is kept, and a type the device lacks leaves the matching
     * field null, which every later use checks.
     */
    private static int secondarySensorType = 65538;

    /**
     * Holds the notification last built by showBatteryNotification or onCreate. wakeUp re-posts
     * this stored object under id 8 without rebuilding it in some cases, so its content may be
     * older than the current battery level.
     */
    private Notification notification;
    private WaveSensorListener waveListener = new WaveSensorListener();
    private TiltSensorListener tiltListener = new TiltSensorListener();
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Handle to the one pulse task scheduled on scheduler. scheduleNextPulse and
     * scheduleChargePulse both overwrite it, and cancelling it is how each stops the schedule that
     * came before.
     */
    private ScheduledFuture<?> scheduledTask;
    /**
     * Remembers the last charge pulse task, so scheduleChargePulse can tell whether scheduledTask
     * is its own task or an interval pulse.
     */
    private ScheduledFuture<?> chargeTask;
    /**
     * Held across a single wakeUp call when tiltWakeLockEnabled is set, and released at its end.
     */
    private PowerManager.WakeLock tiltWakeLock;
    /**
     * Held only while one accelerometer tilt event is processed, when tiltWakeLockEnabled is set.
     */
    private PowerManager.WakeLock partialWakeLock;
    /**
     * Non-null only while screenOnMode is on. It is created together with that flag in onCreate
     * and in onSharedPreferenceChanged, and wakeUp acquires it with a 750 ms timeout.
     */
    private PowerManager.WakeLock screenOnWakeLock;
    // Broadcast Receivers
    private ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();
    private ScreenOnReceiver screenOnReceiver = new ScreenOnReceiver();
    // Settings
    private boolean doubleTapWake = true;
    /**
     * The gesture flags below are read by ScreenOffReceiver each time the display goes dark, so a
     * change takes effect at the next screen-off.
     */
    private boolean liftToWake;
    private boolean waveToWake;
    private boolean tiltToWake;
    private boolean screenOnMode;
    private boolean ambiTurnerDisplay;
    private BatteryDisplayMode batteryMode;
    private boolean pulseAlwaysCharging;
    private boolean tiltWakeLockEnabled = false;
    private boolean alarmManagerWake = false;
    private boolean pocketWake = true;
    private boolean scalePulses;
    /**
     * Interval, in ms, toward which scaled pulses stretch. The default preference of 90 gives (90
     * + 30) * 1000 = 120000 ms.
     */
    private int endWakeIntervalMs;
    /**
     * Replaced in onCreate by (wake_interval2 + 8) * 1000. The default preference of 60 gives
     * 68000 ms between pulses.
     */
    private long wakeIntervalMs = 60000L;
    /**
     * In seconds. onCreate adds 8 to the preference, so the default of 22 gives a charge pulse
     * every 30 s.
     */
    private int chargePulseInterval = 30;
    /**
     * Number of near proximity readings, the first one included, needed within one wave window to
     * wake.
     */
    private int requiredWaves = 2;
    /**
     * Minutes from the timeout preference times 60000. Zero means interval pulses never expire.
     */
    private long timeoutMs;
    // Sensors
    private Sensor primarySensor;
    private Sensor secondarySensor;
    private Sensor proximitySensor;
    private SensorManager sensorManager;
    private DisplayManager displayManager;
    // State
    private long waveStartTime;
    /**
     * Shared by WaveSensorListener and MotionSensorListener, and reset to 0 by every wakeUp call
     * that passes its guard.
     */
    private int waveCount;
    private boolean inCall = false;
    private volatile boolean waving = false;
    /**
     * Atomic because it is read on sensor, scheduler and handler threads. ScreenOnReceiver sets it
     * and ScreenOffReceiver clears it. Most wake and scheduling paths do nothing while it is true.
     */
    private AtomicBoolean screenOn = new AtomicBoolean(false);
    /**
     * Set only after the tilt listener has seen the phone out of range long enough. The next
     * in-range reading then wakes and clears it.
     */
    private boolean tiltArmed = false;
    private volatile boolean charging;
    private volatile boolean intervalWake = false;
    /**
     * When true, scheduleNextPulse pulses at a fixed rate while the display is dark, ignoring the
     * timeout and interaction checks.
     */
    private volatile boolean pulseAlways = false;
    /**
     * Updated by every proximity reading. wakeUp refuses to wake while it is true, so a covered
     * sensor blocks all wake paths.
     */
    private volatile boolean proximityNear = false;
    /**
     * Chooses how the overlay is shown. Before Android O a LockScreenView is added directly; from
     * O on, LockscreenOverlayActivity is started.
     */
    private volatile boolean olderThanOreo = true;
    /**
     * Interval pulses are scheduled only while this is true together with intervalWake.
     */
    private boolean userInteracting = false;
    /**
     * Start of the timeout window. It is set to 0 on each screen-off, so with a nonzero timeout
     * the window has already ended once elapsedRealtime exceeds timeoutMs, until
     * setInteracting(true) sets it again.
     */
    private long lastActivityTime = 0;
    /**
     * Set at the end of each showBatteryNotification call. wakeUp compares it with a 10 hour span
     * and displayListener with a 15 minute span to decide whether to rebuild or re-post.
     */
    private long lastPulseTime = 0;
    /**
     * Lets wakeUp ignore gestures during the first 1500 ms after the display goes dark.
     */
    private long lastScreenOffTime = 0;
    /**
     * Runs on the urgent-display-priority thread made in onCreate. It carries the two-minute
     * refresh, the delayed vibrate resets, sensor disarming and the display listener callbacks.
     */
    private Handler handler;

    /**
     * Exists only when overlay mode is on and the device is older than Oreo; otherwise it is null.
     */
    private LockScreenView displayOverlay;
    /**
     * Created on first use by either battery icon mode and then reused by both.
     */
    private ProgressArrowRenderer batteryIconRenderer = null;
    /**
     * Set when the user unlocks and cleared at the next screen-off. While it is true, wakeUp does
     * not show the lockscreen overlay again.
     */
    private transient boolean unlockPending = false;

    private SensorEventListener motionListener = new MotionSensorListener();

    /**
     * Single thread, so pulses, charge pulses and the delayed screen-off broadcast run one at a
     * time off the main thread. onDestroy shuts it down.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Returns the running service, or null when it is not running
     */
    public static WaveService getInstance() {
        return instance;
    }

    /**
     * Reads the sticky battery broadcast, builds a notification for the current batteryMode and
     * stores it in notification. When post is true it also posts it as foreground id 8. It is
     * synchronized because it is called from the main thread, the handler refresh and pulses on
     * the scheduler thread.
     */
    private synchronized void showBatteryNotification(boolean post) {
        // In overlay mode the stored notification is left as is and lastPulseTime is not updated.
        if (ambiTurnerDisplay) return;

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering with a null receiver only returns the last sticky battery intent; no
        // registration is kept.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level over scale as a percentage. For example, level 180 with scale 200 gives 90.0, and
        // a result of 89.6 is shown as 89 by the int casts below.
        float percent = (((float) level / (float) scale) * 100.0f);

        // The five modes differ in content, visibility and priority, but each ends with the same
        // choice between posting as foreground and only storing.
        switch (batteryMode) {
            case NONE:
                // Secret visibility and minimum priority. This notice only marks the service as
                // running and shows no battery data.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle("Ambi-Turner is running");
                builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
                builder.setPriority(NotificationCompat.PRIORITY_MIN);
                builder.setShowWhen(false);

                notification = builder.build();
                // Assigning the field replaces every flag bit the builder set instead of adding to
                // them.
                notification.flags = Notification.FLAG_AUTO_CANCEL
                        | Notification.FLAG_SHOW_LIGHTS;

                // Posted as the foreground notification only when post is true and screenOn is
                // false. Otherwise only the stored notification is replaced.
                if (post && !screenOn.get()) {
                    // Id 8 is the same id that wakeUp cancels and re-posts and that
                    // displayListener cancels.
                    startForeground(8, notification);
                    // Runs 500 ms later on the handler thread and changes only the stored object.
                    // The new vibrate pattern takes part only when this object is posted again.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notification.vibrate = new long[]{0, 0, 0};
                        }
                    }, 500);
                } else {
                    notification.vibrate = new long[]{0, 0, 0};
                }
                break;
            case TEXT_ONLY:
                // Percent is in the title, truncated to an int, with the text "Charging" added
                // while charging.
                NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle("Battery Percent: " + (int) percent + "%");
                builder2.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                builder2.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder2.setShowWhen(false);
                builder2.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
                builder2.setCustomHeadsUpContentView(null);

                if (charging) {
                    builder2.setContentText("Charging");
                }

                notification = builder2.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL
                        | Notification.FLAG_SHOW_LIGHTS;

                if (post && !screenOn.get()) {
                    startForeground(8, notification);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notification.vibrate = new long[]{0, 0, 0};
                        }
                    }, 500);
                } else {
                    notification.vibrate = new long[]{0, 0, 0};
                }
                break;
            case PROGRESS:
                NotificationCompat.Builder builder3 = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle("Battery Percent: " + (int) percent + "%");
                builder3.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                builder3.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder3.setShowWhen(false);

                // A determinate bar out of 100, so 72.9 percent shows as 72.
                builder3 = builder3.setProgress(100, (int) percent, false);
                builder3.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
                builder3.setCustomHeadsUpContentView(null);

                if (charging) {
                    builder3.setContentText("Charging");
                }

                notification = builder3.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL
                        | Notification.FLAG_SHOW_LIGHTS;

                if (post && !screenOn.get()) {
                    startForeground(8, notification);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notification.vibrate = new long[]{0, 0, 0};
                        }
                    }, 500);
                } else {
                    notification.vibrate = new long[]{0, 0, 0};
                }
                break;
            // Draws a battery bitmap with the renderer and puts it with a percent label into a
            // custom layout.
            case BATTERY_ICON_TEXT:
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.battery_notification_layout);

                Bitmap bitmap;

                if (batteryIconRenderer == null) {
                    batteryIconRenderer = new ProgressArrowRenderer();
                    // createAndRender is used only on the call that creates the renderer; later
                    // calls in either icon mode go through render.
                    bitmap = batteryIconRenderer.createAndRender((int) percent, charging, false);
                } else {
                    bitmap = batteryIconRenderer.render((int) percent, charging, false);
                }

                remoteViews.setImageViewBitmap(R.id.batteryView, bitmap);

                remoteViews.setTextViewText(R.id.percentText, (int) percent + "%");

                NotificationCompat.Builder builder5 = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_name);

                builder5.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                builder5.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder5.setShowWhen(false);
                builder5.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
                builder5.setCustomContentView(remoteViews);
                builder5.setCustomHeadsUpContentView(null);

                notification = builder5.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL
                        | Notification.FLAG_SHOW_LIGHTS;

                if (post && !screenOn.get()) {
                    startForeground(8, notification);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notification.vibrate = new long[]{0, 0, 0};
                        }
                    }, 500);
                } else {
                    notification.vibrate = new long[]{0, 0, 0};
                }
                break;
            // Same bitmap as the mode above, in a layout that has no percent text.
            case BATTERY_ICON:
                RemoteViews remoteViews2 = new RemoteViews(getPackageName(), R.layout.battery_notification_no_text_layout);

                Bitmap bitmap2;

                if (batteryIconRenderer == null) {
                    batteryIconRenderer = new ProgressArrowRenderer();
                    bitmap2 = batteryIconRenderer.createAndRender((int) percent, charging, false);
                } else {
                    bitmap2 = batteryIconRenderer.render((int) percent, charging, false);
                }

                remoteViews2.setImageViewBitmap(R.id.batteryViewNoText, bitmap2);

                NotificationCompat.Builder builder6 = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_name);

                builder6.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                builder6.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder6.setShowWhen(false);
                builder6.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
                builder6.setCustomContentView(remoteViews2);
                builder6.setCustomHeadsUpContentView(null);

                notification = builder6.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL
                        | Notification.FLAG_SHOW_LIGHTS;

                if (post && !screenOn.get()) {
                    startForeground(8, notification);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notification.vibrate = new long[]{0, 0, 0};
                        }
                    }, 500);
                } else {
                    notification.vibrate = new long[]{0, 0, 0};
                }
                break;
        }

        // Recorded even when nothing was posted (post false or display on). This feeds the 10 hour
        // check in wakeUp and the 15 minute check in displayListener.
        lastPulseTime = SystemClock.elapsedRealtime();
    }

    /**
     * Before Oreo the view made in onCreate is shown directly. From Oreo on, the activity starts
     * in a new task that clears any earlier one.
     */
    private void showLockscreen() {
        if (olderThanOreo) {
            displayOverlay.show();
        } else {
            Intent overlayActivity = new Intent(this, LockscreenOverlayActivity.class);
            overlayActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(overlayActivity);
        }
    }

    /*
    Wake the screen, show the overlay or refresh the notification, depending on the mode
     */
    final void wakeUp() {
        // Wakes only while the display is dark (screenOn false), the proximity sensor is
        // uncovered and no call is ringing or active. At least 1500 ms must also have passed since
        // the display went dark, so gestures in that first 1.5 s are ignored.
        if (!screenOn.get() && !proximityNear &&
                !inCall
                && SystemClock.elapsedRealtime() - lastScreenOffTime
                >= 1500) {
            // Acquired without a timeout and released at the end of this method only if still
            // held, so the CPU stays awake for the whole wake path.
            if (tiltWakeLockEnabled) {
                tiltWakeLock.acquire();
            }

            // In overlay mode the overlay appears only while the keyguard reports the device
            // locked, no unlock is pending and the display is still dark.
            if (ambiTurnerDisplay) {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (!unlockPending && !screenOn.get() && keyguardManager.isDeviceLocked()) {
                    showLockscreen();
                }
            } else {
                // With ACQUIRE_CAUSES_WAKEUP the bright wake lock turns the display on, and the
                // 750 ms timeout releases it on its own.
                if (screenOnMode) {
                    screenOnWakeLock.acquire(750);
                } else {
                    // Re-posts the stored notification without rebuilding it when the mode is
                    // NONE, or when not charging and the last pulse was within 10 hours
                    // (36,000,000 ms). While charging, any mode but NONE rebuilds first. For
                    // example, on battery with the last pulse 2 hours ago, the stored notification
                    // is re-posted.
                    if (batteryMode.equals(BatteryDisplayMode.NONE) ||
                            (!charging && lastPulseTime + 1000 * 60 * 60 * 10 >=
                                    SystemClock.elapsedRealtime())) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Id 8 is removed, then posted again through startForeground even if the
                        // same notification is still showing. A failure of startForeground is only
                        // logged.
                        notificationManager.cancel(8);
                        try {
                            startForeground(8, notification);
                        } catch (Exception e) {
                            Log.d(getPackageName(), e.toString());
                        }
                    } else {
                        // showBatteryNotification sets lastPulseTime again at its end. post is
                        // false so that it only rebuilds, and the following lines do the posting.
                        lastPulseTime = SystemClock.elapsedRealtime();
                        showBatteryNotification(false);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(8);
                        try {
                            startForeground(8, notification);
                        } catch (Exception e) {
                            Log.d(getPackageName(), e.toString());
                        }
                    }
                }
            }
            // Cleared after every wake attempt that passed the guard, so a half-finished wave does
            // not carry over to the next gesture.
            waveCount = 0;
            waving = false;

            if (tiltWakeLockEnabled && tiltWakeLock.isHeld()) {
                tiltWakeLock.release();
            }
        }
    }

    /**
     * Called from powerReceiver. Zeroing lastPulseTime makes the 15 minute check in
     * displayListener pass at once whenever the device has been up longer than 900,000 ms.
     */
    public final void setCharging(boolean plugged) {
        charging = plugged;
        lastPulseTime = 0;
        // Both methods share scheduledTask. scheduleChargePulse, called second, replaces the task
        // that scheduleNextPulse has just set up only when it schedules a charge pulse.
        scheduleNextPulse();
        scheduleChargePulse();
    }

    /**
     * Before Oreo the view is hidden directly. From Oreo on, a local broadcast with the removeView
     * action is sent.
     */
    public final void removeOverlay() {
        if (olderThanOreo) {
            displayOverlay.hide();
        } else {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.cydevex.ambiturner.removeView"));
        }
    }

    /**
     * Does nothing unless overlay mode is on. With wake true and the display dark it runs the full
     * wakeUp path; otherwise it only broadcasts updateView.
     */
    public final void updateOverlay(boolean wake) {
        if (ambiTurnerDisplay) {
            if (wake && !screenOn.get()) {
                wakeUp();
            } else {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.cydevex.ambiturner.updateView"));
            }
        }
    }

    /**
     * true starts a new timeout window at the current time and, in overlay mode, also wakes.
     * Either value reschedules pulses, so false stops interval pulses that depend on
     * userInteracting.
     */
    public final void setInteracting(boolean interactive) {
        userInteracting = interactive;

        if (interactive) {
            if (ambiTurnerDisplay) {
                wakeUp();
            }
            lastActivityTime = SystemClock.elapsedRealtime();
        }

        scheduleNextPulse();
    }

    /**
     * Repeats every chargePulseInterval seconds (default 22 + 8 = 30) while charging, with
     * pulse_always_charging on and the display dark. A previous charge pulse is cancelled even when
     * no new one is scheduled; another pulse is cancelled only when a charge pulse replaces it.
     */
    final void scheduleChargePulse() {
        // Cancels the current task when it is the last charge pulse, or when a new charge pulse is
        // about to replace it. For example, with an interval pulse running, the phone charging,
        // pulse_always_charging on and the display dark, the interval pulse is cancelled and a
        // charge pulse every 30 s takes its place. cancel(true) interrupts a pulse that is running
        // at that moment.
        if (scheduledTask != null && !scheduledTask.isCancelled() && (scheduledTask == chargeTask
                || (!screenOn.get() && pulseAlwaysCharging && charging)))
            scheduledTask.cancel(true);

        if (!screenOn.get()) {
            if (pulseAlwaysCharging && charging) {

                // The first run comes one full interval after scheduling. The task is stored in
                // both fields so that the next call recognises it as a charge pulse.
                scheduledTask = chargeTask = scheduler.scheduleAtFixedRate(pulseRunnable, chargePulseInterval, chargePulseInterval,
                        TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Clears the previous interval schedule, then picks one of three: a fixed rate when
     * pulse_always is on, a growing interval when scaling is on, or a fixed rate for interval
     * wake. Each uses either an exact idle-allowed alarm to PulseIntentService or scheduler,
     * depending on alarmManagerWake. An alarm fires only once per call.
     */
    final void scheduleNextPulse() {
        // Only the active mechanism is cleared: the alarm in alarm mode, otherwise scheduledTask.
        // The PendingIntent is built exactly as in the set calls below, so the cancel matches the
        // alarm they set.
        if (alarmManagerWake) {
            Intent intent = new Intent(getApplicationContext(), PulseIntentService.class);
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)
                    getApplicationContext().getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } else {
            if (scheduledTask != null && !scheduledTask.isCancelled())
                scheduledTask.cancel(true);
        }

        // With the default interval preference the pulse comes every 68000 ms while the display is
        // dark.
        if (pulseAlways && !screenOn.get()) {
            if (alarmManagerWake) {
                Intent intent = new Intent(getApplicationContext(), PulseIntentService.class);
                PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager)
                        getApplicationContext().getSystemService(ALARM_SERVICE);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + wakeIntervalMs, pendingIntent);
            } else {
                scheduledTask = scheduler.scheduleAtFixedRate(pulseRunnable, wakeIntervalMs, wakeIntervalMs,
                        TimeUnit.MILLISECONDS);
            }
        } else if ((timeoutMs == 0 || lastActivityTime + timeoutMs > SystemClock.elapsedRealtime()) && !screenOn.get()
                && (!pulseAlwaysCharging || !charging)) {
            // Reached only while the timeout window is open (or no timeout is set), the display is
            // dark and charge pulses are not taking over. Even then, pulses are scheduled only
            // with interval wake on and the user marked as interacting.
            if (intervalWake && userInteracting) {
                if (scalePulses) {
                    long currTime = SystemClock.elapsedRealtime();
                    long pulseStart = lastActivityTime;
                    long pulseEnd = lastActivityTime + timeoutMs;
                    if (timeoutMs == 0) {
                        // With no timeout, a 2 hour span (7,200,000 ms) is used only to scale the
                        // interval. After 2 hours ratio goes above 1 and the interval grows past
                        // endWakeIntervalMs.
                        pulseEnd = lastActivityTime + 1000 * 60 * 60 * 2;
                    }

                    // Interpolates linearly from wakeIntervalMs toward endWakeIntervalMs as the
                    // window passes. For example, 68000 and 120000 ms with a 60 minute timeout, 30
                    // minutes after activity, give ratio 0.5 and an interval of 68000 + 52000 *
                    // 0.5 = 94000 ms.
                    float ratio = (float) (currTime - pulseStart) / (float) (pulseEnd - pulseStart);
                    int interval = (int) (wakeIntervalMs + (endWakeIntervalMs - wakeIntervalMs) * ratio);

                    if (alarmManagerWake) {
                        Intent intent = new Intent(getApplicationContext(), PulseIntentService.class);
                        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager)
                                getApplicationContext().getSystemService(ALARM_SERVICE);
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + interval, pendingIntent);
                    } else {
                        // A one-shot task. pulseRunnable calls scheduleNextPulse again when
                        // scaling is on, so each gap is recomputed from the elapsed part of the
                        // window.
                        scheduledTask = scheduler.schedule(pulseRunnable, interval, TimeUnit.MILLISECONDS);
                    }
                } else {
                    if (alarmManagerWake) {
                        Intent intent = new Intent(getApplicationContext(), PulseIntentService.class);
                        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager)
                                getApplicationContext().getSystemService(ALARM_SERVICE);
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + wakeIntervalMs, pendingIntent);
                    } else {
                        // Fixed rate, with the first pulse one interval after scheduling.
                        scheduledTask = scheduler.scheduleAtFixedRate(pulseRunnable, wakeIntervalMs, wakeIntervalMs,
                                TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to the service; other code reaches it through getInstance.
        return null;
    }

    @Override
    public void onCreate() {
        // The handler thread starts first, because the display listener and the delayed runnables
        // later in onCreate need its handler.
        HandlerThread handlerThread = new HandlerThread("Wake Handler", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        olderThanOreo = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

        // Track calls and hide the overlay while one is active
        phoneStateListener = new PhoneStateListener() {
            @Override
            public final void onCallStateChanged(int callState, String incomingNumber) {
                // RINGING and OFFHOOK both set inCall, which makes wakeUp return without waking.
                // Only IDLE clears it.
                switch (callState) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        inCall = true;
                        if (ambiTurnerDisplay) {
                            removeOverlay();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        inCall = true;
                        if (ambiTurnerDisplay) {
                            removeOverlay();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        inCall = false;
                        break;
                }
            }
        };
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Both locks use the default reference counting, so each acquire must be matched by a
        // release before the lock is freed.
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Ambi-Turner:Partial Wakelock");
        tiltWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Ambi-Turner:Partial Wakelock");

        Intent batteryStatus = registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only BATTERY_STATUS_CHARGING counts as charging. Any other status, including -1 when the
        // extra is absent, leaves it false until a power broadcast arrives.
        charging = (status == BatteryManager.BATTERY_STATUS_CHARGING);

        // Placeholder notification used until showBatteryNotification first rebuilds it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle("Ambi-Turner is running");
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setShowWhen(false);

        notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL
                | Notification.FLAG_SHOW_LIGHTS;

        // Set up sensors
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Scans every sensor; only the type comparisons affect state, filling primarySensor and
        // secondarySensor.
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            if (sensor.getReportingMode() != Sensor.REPORTING_MODE_ONE_SHOT) {
                sensor.getReportingMode();
            }
            sensor.isWakeUpSensor();

            if (sensor.getType() == primarySensorType) {
                primarySensor = sensor;
            }

            if (sensor.getType() == secondarySensorType) {
                secondarySensor = sensor;
            }
        }
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        IntentFilter screenOnFilter = new IntentFilter();
        screenOnFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOnFilter.setPriority(1000);
        // Screen on and off broadcasts only reach receivers registered at runtime like this.
        registerReceiver(screenOnReceiver,
                screenOnFilter);
        IntentFilter screenOffFilter = new IntentFilter();
        screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOffFilter.setPriority(-1000);
        // ScreenOffReceiver arms the wake sensors once the display goes dark.
        registerReceiver(screenOffReceiver,
                screenOffFilter);

        // ACTION_USER_UNLOCKED exists only from Android N, so it is added only there. Both actions
        // reach the same receiver.
        IntentFilter userPresent = new IntentFilter(Intent.ACTION_USER_PRESENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            userPresent.addAction(Intent.ACTION_USER_UNLOCKED);
        }
        registerReceiver(userPresentReceiver, userPresent);

        // Connect and disconnect both go to setCharging, which reschedules the pulses.
        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerReceiver, powerFilter);
        // Display change callbacks are delivered on the handler thread.
        displayManager.registerDisplayListener(displayListener, handler);

        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        // Get starting settings
        if (sharedPref.contains("display_battery")) {
            boolean displayBattery = sharedPref.getBoolean("display_battery", false);
            boolean showPercent = sharedPref.getBoolean("show_percent_bar", true);

            if (displayBattery && showPercent) {
                batteryMode = BatteryDisplayMode.PROGRESS;
            } else if (displayBattery) {
                batteryMode = BatteryDisplayMode.TEXT_ONLY;
            } else {
                batteryMode = BatteryDisplayMode.NONE;
            }

            sharedPref.edit().remove("display_battery").apply();
            sharedPref.edit().remove("show_percent_bar").apply();

            sharedPref.edit().putString("notification_mode", batteryMode.toString()).apply();
        }

        doubleTapWake = sharedPref.getBoolean("double_tap_wake", false);
        // Read after the migration, so either the migrated value or the PROGRESS default applies.
        batteryMode = BatteryDisplayMode.fromString(
                sharedPref.getString("notification_mode",
                        BatteryDisplayMode.PROGRESS.toString()));
        ambiTurnerDisplay = sharedPref.getBoolean("ambi_turner_display", false);
        liftToWake = sharedPref.getBoolean("lift_to_wake", false);
        tiltWakeLockEnabled = sharedPref.getBoolean("tilt_to_wake_wakelock", false);
        alarmManagerWake = sharedPref.getBoolean("alarm_manager_wake", false);
        // Charge interval in seconds: the default 22 plus 8 gives 30.
        chargePulseInterval = sharedPref.getInt("charge_pulse_interval", 22) + 8;
        pulseAlwaysCharging = sharedPref.getBoolean("pulse_always_charging", false);
        scalePulses = sharedPref.getBoolean("scale_pulses", false);
        pocketWake = sharedPref.getBoolean("pocket_wake", true);
        // The default 90 gives (90 + 30) * 1000 = 120000 ms.
        endWakeIntervalMs = (sharedPref.getInt("end_wake_interval", 90) + 30) * 1000;
        intervalWake = sharedPref.getBoolean("interval_wake", false);
        // The default 60 gives (60 + 8) * 1000 = 68000 ms.
        wakeIntervalMs = (sharedPref.getInt("wake_interval2", 60) + 8) * 1000;
        pulseAlways = sharedPref.getBoolean("pulse_always", false);
        waveToWake = sharedPref.getBoolean("wave_to_wake", false);
        // Stored as a string preference and parsed into a count.
        requiredWaves =
                Integer.parseInt(sharedPref.getString("num_waves", String.valueOf(2)));
        // The long literal makes the minute-to-millisecond product a long.
        timeoutMs = sharedPref.getInt("timeout", 0) * 60000L;
        tiltToWake = sharedPref.getBoolean("tilt_to_wake", false);
        screenOnMode = sharedPref.getBoolean("screen_on_mode", false);

        // The view is built only for the pre-Oreo overlay path that showLockscreen and
        // removeOverlay use.
        if (ambiTurnerDisplay && olderThanOreo) {
            displayOverlay = new LockScreenView(this);
        }

        if (screenOnMode) {
            screenOnWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "Ambi-Turner:wakeup");
        } else {
            screenOnWakeLock = null;
        }

        // With the display on at start, nothing is armed here. ScreenOffReceiver arms the sensors
        // when the display goes dark.
        if (pm.isInteractive()) {
            screenOn.set(true);
            showBatteryNotification(false);
        } else {
            // Same arming as ScreenOffReceiver, but without the try blocks, the overlay hide and
            // the charge pulse schedule. lastScreenOffTime stays 0, so the 1500 ms guard in wakeUp
            // is already met.
            if (doubleTapWake) {
                if (primarySensor != null) {
                    sensorManager.requestTriggerSensor(primaryTrigger, primarySensor);
                }
                if (secondarySensor != null) {
                    sensorManager.requestTriggerSensor(secondaryTrigger, secondarySensor);
                }
            }

            if (liftToWake) {
                // Check for lift-to-wake (pick-up gesture sensor)
                Sensor wakeSensor = sensorManager.getDefaultSensor(25);
                if (wakeSensor == null) {
                    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    sensorManager.registerListener(motionListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    sensorManager.requestTriggerSensor(liftTrigger, wakeSensor);
                }
            }

            // The proximity listener is registered even when wave wake is off, because it also
            // keeps proximityNear current and drives the pocket pull-out wake.
            sensorManager.registerListener(waveListener, proximitySensor,
                    SensorManager.SENSOR_DELAY_UI);
            // Tilt wake (tilt detector sensor)
            if (tiltToWake) {
                // When a sensor of type 22 exists, the wake lock option is turned off in memory
                // only; the preference keeps its value. Only the accelerometer path with the wake
                // lock uses the slower SENSOR_DELAY_NORMAL.
                Sensor motionSensor = sensorManager.getDefaultSensor(22);
                if (motionSensor == null)
                    // find generic motion sensor
                    motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                else //no wakelock needed
                    tiltWakeLockEnabled = false;

                if (tiltWakeLockEnabled) {
                    sensorManager.registerListener(tiltListener, motionSensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    sensorManager.registerListener(tiltListener, motionSensor,
                            SensorManager.SENSOR_DELAY_UI);
                }
            }

            screenOn.set(false);
            // screenOn was just cleared, so this call posts the foreground notification.
            showBatteryNotification(true);
        }

        scheduleNextPulse();

        // Rebuilds and posts the notification every 2 minutes (120000 ms) while the display is
        // dark, then posts itself again. It stops when onDestroy clears the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showBatteryNotification(true);
                handler.postDelayed(this, 1000 * 60 * 2);
            }
        }, 1000 * 60 * 2);

        instance = this;
    }

    @Override
    public void onDestroy() {
        // Releases wake locks and schedules before the sensors and receivers. The handler's
        // pending callbacks are removed before its looper quits, which ends the two-minute
        // refresh.
        super.onDestroy();

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (partialWakeLock != null && partialWakeLock.isHeld()) partialWakeLock.release();
        if (tiltWakeLock != null && tiltWakeLock.isHeld()) tiltWakeLock.release();
        if (screenOnWakeLock != null && screenOnWakeLock.isHeld()) screenOnWakeLock.release();

        if (scheduledTask != null && !scheduledTask.isCancelled())
            scheduledTask.cancel(true);
        // shutdownNow interrupts a running pulse and drops the pending ones.
        scheduler.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);

        try {
            sensorManager.unregisterListener(waveListener);
        } catch (Exception ignored) {
        }

        try {
            sensorManager.unregisterListener(tiltListener);
        } catch (Exception ignored) {
        }

        // Cleans up the lift sensors only if lift wake is on at this moment.
        if (liftToWake) {
            try {
                sensorManager.cancelTriggerSensor(liftTrigger, sensorManager.getDefaultSensor(25));
            } catch (Exception ignored) {
            }

            try {
                sensorManager.unregisterListener(motionListener);
            } catch (Exception ignored) {
            }
        }

        if (primarySensor != null) {
            sensorManager.cancelTriggerSensor(primaryTrigger, primarySensor);
        }
        if (secondarySensor != null) {
            sensorManager.cancelTriggerSensor(secondaryTrigger, secondarySensor);
        }

        // All four receivers are registered unconditionally in onCreate, so each unregister here
        // has a matching registration.
        unregisterReceiver(screenOffReceiver);

        unregisterReceiver(screenOnReceiver);

        unregisterReceiver(userPresentReceiver);

        unregisterReceiver(powerReceiver);
        displayManager.unregisterDisplayListener(displayListener);

        instance = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        switch (key) {
            case "charge_pulse_interval":
                chargePulseInterval = sharedPref.getInt("charge_pulse_interval", 22) + 8;
                // A new charge interval replaces the running charge pulse at once.
                scheduleChargePulse();
                break;
            case "pulse_always_charging":
                pulseAlwaysCharging = sharedPref.getBoolean("pulse_always_charging", false);
                scheduleChargePulse();
                break;
            case "scale_pulses":
                scalePulses = sharedPref.getBoolean(key, false);
                break;
            case "screen_on_mode":
                screenOnMode = sharedPref.getBoolean("screen_on_mode", false);

                // A fresh wake lock is created each time the mode is turned on, and the previous
                // object is dropped.
                if (screenOnMode) {
                    PowerManager pm2 = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    screenOnWakeLock = pm2.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "Ambi-Turner:wakeup");
                } else {
                    screenOnWakeLock = null;
                }
                break;
            case "ambi_turner_display":
                ambiTurnerDisplay = sharedPref.getBoolean("ambi_turner_display", false);
                // The overlay view exists only for the pre-Oreo overlay path.
                if (ambiTurnerDisplay && olderThanOreo) {
                    displayOverlay = new LockScreenView(this);
                } else {
                    displayOverlay = null;
                }
                break;
            case "notification_mode":
                batteryMode = BatteryDisplayMode.fromString(
                        sharedPref.getString(key,
                                BatteryDisplayMode.PROGRESS.toString()));
                break;
            case "pulse_always":
                pulseAlways = sharedPref.getBoolean(key, false);
                break;
            case "double_tap_wake":
                doubleTapWake = sharedPref.getBoolean("double_tap_wake", false);
                break;
            case "pocket_wake":
                pocketWake = sharedPref.getBoolean("pocket_wake", true);
                break;
            case "end_wake_interval":
                endWakeIntervalMs = (sharedPref.getInt("end_wake_interval", 90) + 30) * 1000;
                break;
            // No break here: interval_wake falls through, so it also re-reads the wake interval
            // and reschedules.
            case "interval_wake":
                intervalWake = sharedPref.getBoolean("interval_wake", false);
            case "wake_interval2":
                wakeIntervalMs = (sharedPref.getInt("wake_interval2", 60) + 8) * 1000;
                scheduleNextPulse();
                break;
            case "wave_to_wake":
                waveToWake = sharedPref.getBoolean(key, false);
                break;
            case "num_waves":
                requiredWaves = Integer.parseInt(sharedPref.getString(key, String.valueOf(2)));
                break;
            case "timeout":
                timeoutMs = sharedPref.getInt(key, 0) * 60000L;
                break;
            case "lift_to_wake":
                liftToWake = sharedPref.getBoolean(key, false);
                // Turning lift off re-reads the tilt wake lock preference, which restores a value
                // that tilt setup may have set to false in memory.
                if (!liftToWake) {
                    tiltWakeLockEnabled = sharedPref.getBoolean("tilt_to_wake_wakelock", false);
                }
                break;
            case "tilt_to_wake_wakelock":
                tiltWakeLockEnabled = sharedPref.getBoolean("tilt_to_wake_wakelock", false);
                break;
            case "tilt_to_wake":
                tiltToWake = sharedPref.getBoolean(key, false);
                break;
            case "alarm_manager_wake":
                alarmManagerWake = sharedPref.getBoolean("alarm_manager_wake", false);
                // Switching between alarm and scheduler mode reschedules, but the clear step only
                // removes the mechanism for the new mode.
                scheduleNextPulse();
                break;
        }
    }

    /**
     * Runs on ACTION_SCREEN_OFF. Arms every enabled wake sensor, clears screenOn and starts both
     * pulse schedules.
     */
    final class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // unlockPending is cleared so the next wake can show the lockscreen again.
            // lastActivityTime is zeroed, which ends any timeout window until setInteracting is
            // called.
            unlockPending = false;
            lastScreenOffTime = SystemClock.elapsedRealtime();
            lastActivityTime = 0;

            // Before Oreo the overlay view is hidden at once. From Oreo on, a letScreenGoOff local
            // broadcast is sent 8 s later on the scheduler thread.
            if (ambiTurnerDisplay) {
                if (olderThanOreo) {
                    displayOverlay.hide();
                } else {
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            LocalBroadcastManager.getInstance(getApplicationContext())
                                    .sendBroadcast(new Intent("com.cydevex.ambiturner.letScreenGoOff"));
                        }
                    }, 8, TimeUnit.SECONDS);
                }
            }

            // Registered again at each screen-off, matching the unregister in ScreenOnReceiver.
            sensorManager.registerListener(waveListener, proximitySensor,
                    SensorManager.SENSOR_DELAY_UI);

            // Check for double-tap to wake
            if (doubleTapWake) {
                if (primarySensor != null) {
                    try {
                        sensorManager.requestTriggerSensor(primaryTrigger, primarySensor);
                    } catch (IllegalStateException ignored) {
                    }
                }
                if (secondarySensor != null) {
                    try {
                        sensorManager.requestTriggerSensor(secondaryTrigger, secondarySensor);
                    } catch (IllegalStateException ignored) {
                    }
                }
            }

            // Check for lift-to-wake (pick-up gesture sensor)
            if (liftToWake) {
                Sensor wakeSensor = sensorManager.getDefaultSensor(25);
                if (wakeSensor == null) {
                    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    sensorManager.registerListener(motionListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    try {
                        // The same listener that ScreenOnReceiver and onDestroy cancel.
                        sensorManager.requestTriggerSensor(liftTrigger, wakeSensor);
                    } catch (IllegalStateException ignored) {
                    }
                }
            }

            // Tilt wake (tilt detector sensor)
            if (tiltToWake) {
                Sensor motionSensor = sensorManager.getDefaultSensor(22);
                if (motionSensor == null)
                    // find generic motion sensor
                    motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                else //no wakelock needed
                    tiltWakeLockEnabled = false;

                if (tiltWakeLockEnabled) {
                    sensorManager.registerListener(tiltListener, motionSensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    sensorManager.registerListener(tiltListener, motionSensor,
                            SensorManager.SENSOR_DELAY_UI);
                }
            }

            // Cleared before scheduling, because both schedule methods do nothing while screenOn
            // is true.
            screenOn.set(false);
            // Order matters: the notification is posted first, then the interval schedule is set.
            // The charge schedule may then replace that task in scheduledTask.
            showBatteryNotification(true);
            scheduleNextPulse();
            scheduleChargePulse();
        }
    }

    /**
     * Sets screenOn at once, so the trigger listeners and pulses stop waking, and removes the
     * foreground notification. Sensor disarming is then posted to the handler thread. Scheduled
     * pulses are not cancelled; while screenOn is true, each pulse's wakeUp call does nothing.
     */
    final class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            screenOn.set(true);
            tiltArmed = false;
            // true removes the notification along with the foreground state.
            stopForeground(true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Turn off wake triggers
                    if (doubleTapWake) {
                        if (primarySensor != null) {
                            sensorManager.cancelTriggerSensor(primaryTrigger, primarySensor);
                        }

                        if (secondarySensor != null) {
                            sensorManager.cancelTriggerSensor(secondaryTrigger, secondarySensor);
                        }
                    }
                    if (liftToWake) {
                        try {
                            sensorManager.cancelTriggerSensor(liftTrigger, sensorManager.getDefaultSensor(25));
                        } catch (Exception ignored) {
                        }

                        try {
                            sensorManager.unregisterListener(motionListener);
                        } catch (Exception ignored) {
                        }
                    }
                    if (tiltToWake) {
                        sensorManager.unregisterListener(tiltListener);
                    }
                    // Only the proximity registration is removed, since that is the only sensor
                    // waveListener listens to.
                    sensorManager.unregisterListener(waveListener, proximitySensor);
                    // Cleared again after the listeners are removed, so a late tilt event cannot
                    // leave the tilt listener armed.
                    tiltArmed = false;
                }
            });
        }
    }

    // Wrist tilt wake
    final class TiltSensorListener implements SensorEventListener {
        /**
         * Time of the first out-of-range reading in the current run of such readings.
         */
        private long tiltStartTime = 0;

        private boolean tiltOutOfRange = false;

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            // Tilt detector sensor
            if (event.sensor.getType() == 22) {
                // For type 22, a value of 1.0 while armed wakes and disarms, and any event while
                // disarmed arms. The first event after arming therefore only arms, and a second
                // event with 1.0 wakes.
                if (event.values[0] == 1.0 && tiltArmed) {
                    wakeUp();
                    tiltArmed = false;
                } else if (!tiltArmed) {
                    tiltArmed = true;
                }
            } else {
                // Kept only while this single event is processed.
                if (tiltWakeLockEnabled) partialWakeLock.acquire();

                float gX = event.values[0];
                float gY = event.values[1];
                float gZ = event.values[2];

                // Magnitude of the gravity vector
                double normOfG = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

                // Normalize gravity vector
                gX = (float) (gX / normOfG);
                gY = (float) (gY / normOfG);
                gZ = (float) (gZ / normOfG);

                // Inclination should be between 35 and 155
                int inclination = (int) Math.round(Math.toDegrees(Math.acos(gZ)));

                // Inclination is the angle between the device z axis and gravity: 0 flat face up,
                // 90 upright, 180 face down. For example, gZ 0.5 gives 60, which is in range, and
                // gZ 0.9 gives 26, which is out. After an out-of-range stretch longer than 3000 ms
                // the listener arms, and the next in-range reading wakes.
                if (inclination >= 35 && inclination <= 155) {
                    //within good range. If this is the first good reading since
                    //out of range, wake up.

                    tiltOutOfRange = false;

                    if (tiltArmed) {
                        wakeUp();
                    }

                    tiltArmed = false;
                } else if (!tiltOutOfRange) {
                    tiltStartTime = SystemClock.elapsedRealtime();
                    tiltOutOfRange = true;
                } else if (!tiltArmed && tiltStartTime + 3000 <
                        SystemClock.elapsedRealtime()) {
                    tiltArmed = true;
                }

                if (tiltWakeLockEnabled && partialWakeLock.isHeld()) {
                    partialWakeLock.release();
                }
            }
        }
    }

    // Lift-to-wake fallback using the accelerometer
    final class MotionSensorListener implements SensorEventListener {
        /**
         * Becomes true once the angle has held steady for over 3 s. After that, each event is
         * checked for a lift instead of for angle.
         */
        private boolean shakeActive = false;
        /**
         * 400 cannot be an inclination (acos gives 0 to 180), so the first comparison always
         * differs by 20 or more and tracking starts fresh.
         */
        private int lastAngle = 400;
        private boolean angleTracking = false;
        private long angleStartTime = 0;
        private double lastMagnitude = 0;
        private double previousMagnitude = 0;

        private float smoothedDelta = 0;

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            if (shakeActive) {
                float gX = event.values[0];
                float gY = event.values[1];
                float gZ = event.values[2];

                // The absolute y acceleration in m/s². A value between 2.5 and 4.5 while armed
                // wakes, for example 3.0. This is skipped while waveCount is exactly 1.
                double yStrength = Math.abs(event.values[1]);

                previousMagnitude = lastMagnitude;
                lastMagnitude = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

                double change = lastMagnitude - previousMagnitude;

                smoothedDelta = (float) (smoothedDelta * 0.9F + change);

                // Y orientation
                if (yStrength > 2.5 && yStrength < 4.5) {
                    if (!screenOn.get()) {
                        if (waveCount != 1) {
                            wakeUp();
                            shakeActive = false;
                            lastAngle = 400;
                        }
                    }
                }
            } else {
                float gX = event.values[0];
                float gY = event.values[1];
                float gZ = event.values[2];

                // Magnitude of the gravity vector
                double normOfG = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

                // Normalize gravity vector
                gX = (float) (gX / normOfG);
                gY = (float) (gY / normOfG);
                gZ = (float) (gZ / normOfG);

                int inclination = (int) Math.round(Math.toDegrees(Math.acos(gZ)));

                // Readings within 20 degrees of the previous one count as steady; for example, 80
                // then 95 is steady, and 80 then 110 resets tracking and disarms.
                if (Math.abs(lastAngle - inclination) < 20) {
                    // Arm once the angle has stayed steady for three seconds
                    if (!angleTracking) {
                        angleStartTime = SystemClock.elapsedRealtime();
                        angleTracking = true;
                    } else if (!shakeActive && angleStartTime + 3000 <
                            SystemClock.elapsedRealtime()) {
                        shakeActive = true;
                    }
                } else {
                    lastAngle = 400;
                    angleTracking = false;
                    shakeActive = false;
                }

                // Each reading becomes the reference for the next one, so the steadiness is judged
                // between consecutive readings.
                lastAngle = inclination;
            }
        }
    }

    // Wave listener
    final class WaveSensorListener implements SensorEventListener {

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            // A reading of 0 counts as near. Every reading updates proximityNear before the
            // gesture checks.
            float distance = event.values[0];
            if (distance > 0.0f) {
                proximityNear = false;
            } else {
                proximityNear = true;
            }

            // Check for pull-out
            if (distance > 0.0f && pocketWake && waveCount > 0 &&
                    ((SystemClock.elapsedRealtime() - waveStartTime) > 10000)) {
                // A far reading more than 10 s after a wave began counts as a pull-out. For
                // example, covered at t (count 1) and uncovered at t + 12 s wakes. Any reading
                // between 3 and 10 s would already have reset the count.
                proximityNear = false;
                wakeUp();
                waveCount = 0;
                return;
            }

            // Only a near reading of at most 1.0 starts a wave window. Far readings with count 0
            // are ignored.
            if (waveCount == 0) {
                if (distance <= 1.0f) {
                    waveCount++;
                    waving = true;
                    waveStartTime = SystemClock.elapsedRealtime();
                    return;
                }
            } else if (waving) {
                // The window lasts requiredWaves * 1500 ms, so 3000 ms for 2 waves. The first
                // reading after it resets the count without being counted.
                if (waveStartTime + requiredWaves * 1500 < SystemClock.elapsedRealtime()) {
                    waving = false;
                    waveCount = 0;
                    return;
                }

                // Wave to wake
                if (waveToWake) {
                    // Only near readings count. With 2 required, cover (1), uncover, then cover
                    // (2) within 3 s wakes.
                    if (distance <= 1.0f) {
                        waveCount++;
                    }

                    // wake screen if wave gesture detected
                    if (waveCount >= requiredWaves) {
                        Log.d(getPackageName(), "Wave Wake");
                        proximityNear = false;
                        wakeUp();
                        waveCount = 0;
                    }
                }
            }
        }
    }

    /**
     * Runs on the handler thread. While the display is dark, a battery mode re-posts when charging
     * or more than 15 minutes (900,000 ms) after the last pulse, and mode NONE removes id 8.
     */
    DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            if (!screenOn.get()) {
                if (batteryMode != BatteryDisplayMode.NONE) {
                    if (!batteryMode.equals(BatteryDisplayMode.NONE)
                            && (charging || lastPulseTime + 1000 * 60 * 15 <
                            SystemClock.elapsedRealtime())) {
                        showBatteryNotification(true);
                    }
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(8);
                }
            }
        }
    };

    /**
     * unlockPending is set before the overlay is removed, so wakeUp will not show it again until
     * the next screen-off.
     */
    private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ambiTurnerDisplay) {
                unlockPending = true;
                removeOverlay();
            }
        }
    };

    /**
     * A connect broadcast gives true and a disconnect gives false.
     */
    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setCharging(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()));
        }
    };

    /**
     * Trigger sensors disarm after firing once, so the listener asks again while the display is
     * dark. While the display is on it is left disarmed until ScreenOffReceiver requests it.
     */
    private TriggerEventListener liftTrigger = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            if (!screenOn.get()) {
                wakeUp();
                sensorManager.requestTriggerSensor(this, event.sensor);
            }
        }
    };

    /**
     * Re-armed on the same sensor after each wake, like liftTrigger.
     */
    private TriggerEventListener primaryTrigger = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            if (!screenOn.get()) {
                wakeUp();
                sensorManager.requestTriggerSensor(this, primarySensor);
            }
        }
    };

    /**
     * Same re-arming as primaryTrigger, for the second trigger sensor.
     */
    private TriggerEventListener secondaryTrigger = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            if (!screenOn.get()) {
                wakeUp();
                sensorManager.requestTriggerSensor(this, secondarySensor);
            }
        }
    };

    /**
     * Runs on the scheduler thread, or directly from the alarm path elsewhere. In interval mode it
     * ends the schedule once the timeout window has passed, and with scaling it starts the next
     * one-shot pulse. Pulse-always and charge pulses repeat unchanged.
     */
    private Runnable pulseRunnable = new Runnable() {
        @Override
        public void run() {
            wakeUp();

            if (!pulseAlways && (!pulseAlwaysCharging || !charging)) {
                //If we have scaled the intervals to beyond the time after which this
                //toggling should have stopped, cancel the scheduled task
                if (timeoutMs > 0 && lastActivityTime + timeoutMs < SystemClock.elapsedRealtime()) {
                    // cancel(false) does not interrupt this run, which is the scheduled task
                    // itself.
                    scheduledTask.cancel(false);
                }

                if (scalePulses) {
                    scheduleNextPulse();
                }
            }
        }
    };
}
