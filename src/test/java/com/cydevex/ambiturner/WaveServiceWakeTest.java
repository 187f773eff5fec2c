/*
 * Drives WaveService's wake gestures and pulse timers with proximity and accelerometer events, a
 * moved system clock and the shadow alarm manager. create() stores a sticky battery broadcast,
 * registers both sensors, sets num_waves to "2" and turns on the given boolean keys before
 * building the service; start() also turns the screen off. A wake is detected when notification id
 * 8 is posted, and woke() clears notifications so that each check sees only new posts. Pulse
 * timing is read from the private scheduledTask field or from the next scheduled alarm, and
 * PulseIntentService is run directly to play a fired alarm.
 */
package com.cydevex.ambiturner;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.cydevex.ambiturner.display.LockscreenOverlayActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WaveServiceWakeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final SensorManager sensors = app.getSystemService(SensorManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Both sensors are added to the shadow manager in create(), before the service is built, so
     * the service can find them when it starts.
     */
    private final Sensor prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private final Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ServiceController<WaveService> controller;
    private WaveService wave;

    private void create(String... on) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(sensors).addSensor(prox);
        shadowOf(sensors).addSensor(acc);
        SharedPreferences.Editor editor = prefs.edit().putString("num_waves", "2");
        for (String key : on) editor.putBoolean(key, true);
        editor.commit();
        controller = Robolectric.buildService(WaveService.class).create();
        wave = controller.get();
    }

    private void start(String... on) {
        create(on);
        dark();
    }

    private void dark() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Clears everything posted up to now, so woke() reports only notifications posted after
        // the screen went off.
        nm.cancelAll();
    }

    @After
    public void destroy() {
        if (controller != null) controller.destroy();
    }

    /**
     * Delivers one event straight to the listeners of that sensor; in these tests a proximity
     * value of 0 plays covered and 5 plays uncovered.
     */
    private void send(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    /**
     * Two covered readings in a row, which is enough with num_waves at 2.
     */
    private void waveTwice() {
        send(prox, 0);
        send(prox, 0);
    }

    private static void later(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /**
     * Notification id 8 counts as a wake, and cancelAll resets the state for the next check.
     */
    private boolean woke() {
        boolean posted = shadowOf(nm).getNotification(8) != null;
        nm.cancelAll();
        return posted;
    }

    /**
     * Builds the service with the alarm's intent and calls onHandleIntent synchronously, as a
     * fired alarm would deliver it.
     */
    private void pulse() {
        Intent intent = new Intent(app, PulseIntentService.class);
        Robolectric.buildService(PulseIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private ScheduledFuture<?> task() throws Exception {
        Field field = WaveService.class.getDeclaredField("scheduledTask");
        field.setAccessible(true);
        return (ScheduledFuture<?>) field.get(wave);
    }

    /**
     * isPeriodic tells a repeating schedule from a one-shot; the cast expects the field to hold a
     * RunnableScheduledFuture.
     */
    private static boolean repeating(ScheduledFuture<?> task) {
        return ((RunnableScheduledFuture<?>) task).isPeriodic();
    }

    /**
     * Waves right after the screen goes off do not wake. Two covers 2.9 seconds apart wake, but
     * two covers 3.1 seconds apart do not, and a ringing call blocks waves until the call state is
     * idle again.
     */
    @Test
    public void wavesWakeOnlyWithinTheWindowAndOutsideCalls() {
        start("wave_to_wake");
        waveTwice();
        assertFalse(woke());
        later(1600);
        send(prox, 0);
        send(prox, 5);
        assertFalse(woke());
        later(2900);
        send(prox, 0);
        assertTrue(woke());
        send(prox, 0);
        later(3100);
        send(prox, 0);
        assertFalse(woke());

        shadowOf(wave.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waveTwice();
        assertFalse(woke());
        shadowOf(wave.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waveTwice();
        assertTrue(woke());
    }

    @Test
    public void pullingOutOfPocketAfterTenSecondsWakes() {
        start();
        send(prox, 0);
        later(10100);
        send(prox, 5);
        assertTrue(woke());
        send(prox, 0);
        later(9000);
        send(prox, 5);
        assertFalse(woke());

        prefs.edit().putBoolean("pocket_wake", false).commit();
        send(prox, 0);
        later(10100);
        send(prox, 5);
        assertFalse(woke());
    }

    @Test
    public void tiltUpAfterLyingFlatOverThreeSecondsTurnsScreenOn() {
        start("tilt_to_wake", "screen_on_mode");
        // With screen_on_mode, a wake shows up as this wake lock being held instead of as a
        // notification.
        PowerManager.WakeLock screenLock = ShadowPowerManager.getLatestWakeLock();
        later(1600);
        send(acc, 0, 0, 9.8f);
        // The phone lies flat only 2.9 seconds before turning upright, which is too short; the
        // repeat below, with 3.1 seconds, turns the screen on.
        later(2900);
        send(acc, 0, 0, 9.8f);
        send(acc, 0, 9.8f, 0);
        assertFalse(screenLock.isHeld());
        send(acc, 0, 0, 9.8f);
        later(3100);
        send(acc, 0, 0, 9.8f);
        send(acc, 0, 9.8f, 0);
        assertTrue(screenLock.isHeld());
    }

    @Test
    public void liftAfterHoldingStillOverThreeSecondsWakes() {
        start("lift_to_wake");
        later(1600);
        send(acc, 0, 0, 9.8f);
        send(acc, 0, 0, 9.8f);
        later(2900);
        send(acc, 0, 0, 9.8f);
        // A reading of (0, 3.5, 9) after 2.9 seconds of stillness does not wake. After 3.1
        // seconds, (0, 5, 8) still does not wake, but (0, 3.5, 9) does.
        send(acc, 0, 3.5f, 9);
        assertFalse(woke());
        send(acc, 0, 0, 9.8f);
        send(acc, 0, 0, 9.8f);
        later(3100);
        send(acc, 0, 0, 9.8f);
        send(acc, 0, 5, 8);
        assertFalse(woke());
        send(acc, 0, 3.5f, 9);
        assertTrue(woke());
    }

    /** Gives trigger sensor queues a handle, so the framework's own trigger bookkeeping runs. */
    @Implements(className = "android.hardware.SystemSensorManager$BaseEventQueue", isInAndroidSdk = false)
    public static class SensorQueueHandle {
        /**
         * The arguments are ignored and every queue gets the same handle, 1.
         */
        @Implementation
        protected static long nativeInitBaseEventQueue(long manager, WeakReference<?> queue, MessageQueue messages,
                String packageName, int mode, String opPackageName, String attributionTag) {
            return 1;
        }
    }

    @Test
    @Config(shadows = SensorQueueHandle.class)
    public void liftAndDoubleTapTriggersAreArmedOnlyWhileDark() throws Exception {
        // Adds two one-shot trigger sensors, of type TYPE_PICK_UP_GESTURE and 65540, before the
        // service is created.
        for (int type : new int[] {Sensor.TYPE_PICK_UP_GESTURE, 65540}) {
            Sensor trigger = ShadowSensor.newInstance(type);
            ReflectionHelpers.setField(trigger, "mFlags", 4); // one-shot reporting
            shadowOf(sensors).addSensor(trigger);
        }
        start("lift_to_wake", "double_tap_wake");
        // The live trigger listener map of the framework's SensorManager: both triggers are armed
        // while dark and none are armed after screen-on. The loop repeats this to show that they
        // are re-armed each time the screen goes dark, and destroying the service disarms them
        // too.
        Map<?, ?> armed = ReflectionHelpers.getField(wave.getSystemService(SensorManager.class), "mTriggerListeners");
        Field handler = WaveService.class.getDeclaredField("handler");
        handler.setAccessible(true);
        for (int i = 0; i < 2; i++) {
            assertEquals(2, armed.size());
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            // Idles the service's own handler looper as well, so anything the screen-on broadcast
            // queued there has run.
            shadowOf(((Handler) handler.get(wave)).getLooper()).idle();
            assertEquals(0, armed.size());
            dark();
        }
        controller.destroy();
        controller = null;
        assertEquals(0, armed.size());
    }

    @Test
    public void wakeShowsOverlayOnlyOnLockedDeviceUntilUnlocked() {
        start("ambi_turner_display", "wave_to_wake");
        later(1600);
        waveTwice();
        // With the device unlocked, a wake starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(wave.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        waveTwice();
        assertEquals(LockscreenOverlayActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // After USER_PRESENT no overlay starts, even though the shadow still reports the device as
        // locked; the overlay comes back only after the next dark period.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        waveTwice();
        assertNull(shadowOf(app).getNextStartedActivity());
        dark();
        later(1600);
        waveTwice();
        assertEquals(LockscreenOverlayActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pulseAlwaysRepeatsWhileDark() throws Exception {
        create("pulse_always");
        // pulse_always schedules nothing until the screen goes off, then sets a repeating task
        // about 68 seconds out, within 2 seconds either way.
        assertNull(task());
        dark();
        ScheduledFuture<?> task = task();
        assertFalse(task.isCancelled());
        assertTrue(repeating(task));
        assertEquals(68000, task.getDelay(MILLISECONDS), 2000);
    }

    @Test
    public void exactAlarmPulseWakesAndReschedulesOnlyWhileDark() {
        start("pulse_always", "alarm_manager_wake");
        // The exact alarm is set 68,000 ms ahead on the elapsed-realtime clock and targets
        // PulseIntentService.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 68000, alarm.triggerAtTime);
        assertEquals(PulseIntentService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        later(1600);
        // A pulse while dark wakes and sets the next alarm 68,000 ms from the new current time.
        pulse();
        assertTrue(woke());
        assertEquals(SystemClock.elapsedRealtime() + 68000, alarms.getNextScheduledAlarm().triggerAtTime);

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // While the screen is on, a pulse neither wakes nor sets a new alarm.
        pulse();
        assertFalse(woke());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void intervalPulsesOnlyWhileWatchedNotificationIsShown() throws Exception {
        start("interval_wake");
        // interval_wake schedules nothing until setInteracting(true), and setInteracting(false)
        // cancels the repeating task.
        assertNull(task());
        wave.setInteracting(true);
        ScheduledFuture<?> task = task();
        assertTrue(repeating(task));
        assertEquals(68000, task.getDelay(MILLISECONDS), 2000);
        wave.setInteracting(false);
        assertTrue(task.isCancelled());
    }

    @Test
    public void scaledPulsesLengthenUntilTheTimeout() throws Exception {
        prefs.edit().putInt("timeout", 10).commit();
        // With scale_pulses each pulse is a one-shot: the first is about 68 seconds out, and after
        // 300 seconds the next is about 94 seconds out.
        start("interval_wake", "scale_pulses");
        wave.setInteracting(true);
        assertFalse(repeating(task()));
        assertEquals(68000, task().getDelay(MILLISECONDS), 2000);
        later(300000);
        pulse();
        assertEquals(94000, task().getDelay(MILLISECONDS), 2000);
        // Turning alarm_manager_wake on while running moves the pending pulse to an exact alarm at
        // the same 94-second delay.
        prefs.edit().putBoolean("alarm_manager_wake", true).commit();
        assertEquals(SystemClock.elapsedRealtime() + 94000, alarms.getNextScheduledAlarm().triggerAtTime);
        // 660 seconds after start, with timeout set to 10, a pulse sets no further alarm.
        later(360000);
        pulse();
        assertNull(alarms.getNextScheduledAlarm());
    }
}
