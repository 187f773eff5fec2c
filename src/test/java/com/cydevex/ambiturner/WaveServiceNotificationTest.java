/*
 * Checks the foreground notification that WaveService posts and how it follows battery, power,
 * screen, settings and display changes. start() stores a sticky battery broadcast of 57 out of 100
 * with a chosen status and sets interactivity before creating the service, so the service's first
 * reading sees them. Controllers collect in running and are destroyed after each test, or between
 * the cases of a loop. Titles are compared through kind(), and charge pulse scheduling is read
 * from the private scheduledTask field.
 */
package com.cydevex.ambiturner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WaveServiceNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Every controller started in a test; destroyAll also runs inside loops so that each case
     * starts with no service left.
     */
    private final List<ServiceController<WaveService>> running = new ArrayList<>();

    @After
    public void destroyAll() {
        for (ServiceController<WaveService> c : running) c.destroy();
        running.clear();
    }

    private WaveService start(int status) {
        return start(status, true);
    }

    /**
     * The sticky broadcast stays stored, so a receiver registered later still gets the 57% reading
     * and the given status.
     */
    private WaveService start(int status, boolean interactive) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 57);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, status);
        app.sendStickyBroadcast(battery);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(interactive);
        ServiceController<WaveService> c = Robolectric.buildService(WaveService.class).create();
        running.add(c);
        return c.get();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private void dark() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        send(Intent.ACTION_SCREEN_OFF);
    }

    /**
     * Idles every looper Robolectric knows, not only the main one, so work queued on any of them
     * has run before the test asserts.
     */
    private static void idle() {
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    }

    /**
     * Robolectric's record of the last foreground notification; the final test shows that it is
     * null once the service is destroyed.
     */
    private static Notification shown(WaveService s) {
        return shadowOf(s).getLastForegroundNotification();
    }

    private static final String RUNNING = "the app is running";

    /**
     * Folds any title ending in " is running" into one marker so the assertions do not depend on
     * the text before it; null stays null.
     */
    private static String kind(CharSequence title) {
        return title == null ? null : title.toString().endsWith(" is running") ? RUNNING : title.toString();
    }

    private static CharSequence title(WaveService s) {
        return shown(s).extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    private static ScheduledFuture<?> task(WaveService s) throws Exception {
        Field f = WaveService.class.getDeclaredField("scheduledTask");
        f.setAccessible(true);
        return (ScheduledFuture<?>) f.get(s);
    }

    /**
     * Accepts a delay between seconds - 5 and seconds, since time passes between scheduling and
     * reading; for 30, any value from 25 to 30 passes.
     */
    private static void assertDelay(WaveService s, long seconds) throws Exception {
        ScheduledFuture<?> t = task(s);
        assertFalse(t.isCancelled());
        long delay = t.getDelay(TimeUnit.SECONDS);
        assertTrue("delay " + delay, delay <= seconds && delay >= seconds - 5);
    }

    /**
     * Only Boolean, Integer and String values are handled; any other type fails the String cast.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor e = prefs.edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    @Test
    public void notificationAfterDarkShowsBatteryInEachMode() {
        // Each row gives the mode, the expected title kind, the expected text, and a non-null last
        // cell when a 57 of 100 progress bar is expected.
        String[][] modes = {
                {"batt_text_only", "Battery Percent: 57%", "Charging", null},
                {"batt_percent_bar", "Battery Percent: 57%", "Charging", "57"},
                {"batt_icon_only", null, null, null},
                {"batt_icon_text", null, null, null},
                {"none", RUNNING, null, null}};
        for (String[] m : modes) {
            put("notification_mode", m[0]);
            // Started while dark, so the mode's notification is built once: the host's legacy
            // graphics make a bitmap read-only once a notification holds it.
            WaveService s = start(BatteryManager.BATTERY_STATUS_CHARGING, false);
            Notification n = shown(s);
            assertNotNull(m[0], n);
            assertEquals(m[0], m[1], kind(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            assertEquals(m[0], m[2], text == null ? null : text.toString());
            // Modes without a bar set no progress extras, so getInt returns its default of 0.
            assertEquals(m[0], m[3] == null ? 0 : 57, n.extras.getInt(Notification.EXTRA_PROGRESS));
            assertEquals(m[0], m[3] == null ? 0 : 100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // Icon modes use a custom content view whose layout depends on the text. The view is
            // inflated to check that the icon has a drawable and that the text reads "57%".
            if (m[0].startsWith("batt_icon")) {
                boolean withText = m[0].equals("batt_icon_text");
                assertEquals(withText ? R.layout.battery_notification_layout
                        : R.layout.battery_notification_no_text_layout, n.contentView.getLayoutId());
                View v = n.contentView.apply(app, null);
                ImageView icon = v.findViewById(withText ? R.id.batteryView : R.id.batteryViewNoText);
                assertNotNull(icon.getDrawable());
                if (withText) {
                    assertEquals("57%", ((TextView) v.findViewById(R.id.percentText)).getText().toString());
                }
            } else {
                assertNull(m[0], n.contentView);
            }
            destroyAll();
        }
    }

    @Test
    public void chargePulseFollowsPowerBroadcasts() throws Exception {
        // With pulse_always_charging on, a charge pulse of about 30 seconds exists only while the
        // device is both dark and on power.
        put("pulse_always_charging", true);
        WaveService s = start(BatteryManager.BATTERY_STATUS_DISCHARGING);
        dark();
        assertNull(task(s));
        send(Intent.ACTION_POWER_CONNECTED);
        assertDelay(s, 30);
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertTrue(task(s).isCancelled());

        // After the screen turns back on, connecting power leaves the earlier cancelled task in
        // place.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        send(Intent.ACTION_SCREEN_ON);
        send(Intent.ACTION_POWER_CONNECTED);
        assertTrue("no charge pulse while the display is on", task(s).isCancelled());
    }

    @Test
    public void changedSettingsApplyWhileRunning() throws Exception {
        put("notification_mode", "batt_percent_bar");
        put("pulse_always_charging", true);
        WaveService s = start(BatteryManager.BATTERY_STATUS_CHARGING);
        // Settings changed after creation apply to the running service: the mode stored here
        // decides the title once it is dark.
        put("notification_mode", "none");
        dark();
        assertEquals(RUNNING, kind(title(s)));
        assertDelay(s, 30);

        // A stored value of 52 moves the delay into the 55 to 60 second window.
        put("charge_pulse_interval", 52);
        assertDelay(s, 60);
        // Turning the charge pulse setting off cancels the pending task without a power event.
        put("pulse_always_charging", false);
        assertTrue(task(s).isCancelled());
    }

    @Test
    public void oldDisplayBatterySettingMigratesToNotificationMode() {
        // Each case gives the old display_battery value, the old show_percent_bar value, the
        // notification_mode expected after migration and the expected title kind.
        Object[][] cases = {
                {false, true, "none", RUNNING},
                {true, true, "batt_percent_bar", "Battery Percent: 57%"},
                {true, false, "batt_text_only", "Battery Percent: 57%"}};
        for (Object[] c : cases) {
            prefs.edit().remove("notification_mode").putBoolean("display_battery", (Boolean) c[0])
                    .putBoolean("show_percent_bar", (Boolean) c[1]).commit();
            WaveService s = start(BatteryManager.BATTERY_STATUS_DISCHARGING);
            // Migration happens at creation: the new key is written and both old keys are removed.
            assertEquals(c[2], prefs.getString("notification_mode", null));
            assertFalse(prefs.contains("display_battery"));
            assertFalse(prefs.contains("show_percent_bar"));
            dark();
            assertEquals(c[3], kind(title(s)));
            // With the battery discharging, no migrated mode shows a text line.
            assertNull(shown(s).extras.getCharSequence(Notification.EXTRA_TEXT));
            assertEquals(c[2].equals("batt_percent_bar") ? 57 : 0,
                    shown(s).extras.getInt(Notification.EXTRA_PROGRESS));
            destroyAll();
        }
    }

    @Test
    public void displayChangeRepostsNotificationUntilDestroyed() {
        put("pulse_always_charging", true);
        WaveService s = start(BatteryManager.BATTERY_STATUS_CHARGING);
        dark();
        Notification before = shown(s);
        // A display configuration change reposts the notification as a new object; with no mode
        // stored, the title still shows the battery percent.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w400dp");
        idle();
        Notification after = shown(s);
        assertNotSame(before, after);
        assertEquals("Battery Percent: 57%", title(s));

        // Once the service is destroyed, the foreground notification is gone, and later power,
        // settings and display events do not bring it back.
        running.remove(0).destroy();
        send(Intent.ACTION_POWER_CONNECTED);
        put("charge_pulse_interval", 5);
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w500dp");
        idle();
        assertNull(shown(s));
    }
}
