/*
 * Exercises WakeNotificationListenerService: which active notifications it lists, how
 * notifications from pulse packages drive WaveService's interval pulse, and how local command
 * broadcasts act on the listed entries. Each test stores a package set in default
 * SharedPreferences, builds the service through listener(), and adds active notifications through
 * the shadow. It then calls refreshNotifications or the posted and removed callbacks, and reads
 * the service's notifications field. The @After hook destroys the controller that listener()
 * keeps.
 */
package com.cydevex.ambiturner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WakeNotificationListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WakeNotificationListenerService> controller;

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * The package set is stored before the service is built; the first test shows that a later
     * change is picked up on the next refresh without rebuilding the service.
     */
    private WakeNotificationListenerService listener(String key, String... pkgs) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet(key, new HashSet<>(Arrays.asList(pkgs))).commit();
        controller = Robolectric.buildService(WakeNotificationListenerService.class).create();
        return controller.get();
    }

    private Notification note(String title, String category, PendingIntent content) {
        return new Notification.Builder(app).setContentTitle(title).setCategory(category)
                .setContentIntent(content).build();
    }

    /**
     * The shadow returns only the new key, so the matching StatusBarNotification is looked up in
     * getActiveNotifications; the method returns null if no entry matches.
     */
    private StatusBarNotification add(WakeNotificationListenerService s, String pkg, int id, Notification n) {
        String key = shadowOf(s).addActiveNotification(pkg, id, n);
        for (StatusBarNotification sbn : s.getActiveNotifications())
            if (sbn.getKey().equals(key)) return sbn;
        return null;
    }

    private List<String> listed(WakeNotificationListenerService s) {
        List<String> out = new ArrayList<>();
        // Each entry is the package name followed directly by the id, so package a.ambi with id 1
        // becomes "a.ambi1".
        for (StatusBarNotification n : s.notifications) out.add(n.getPackageName() + n.getId());
        return out;
    }

    /**
     * Sends on the local action the service listens on, with command and position extras, and then
     * idles the main looper so the receiver has run before any assertion.
     */
    private void command(String command, int position) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dream.notificaion.cancel.Notification")
                .putExtra("command", command).putExtra("position", position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTitledAmbiNotificationsAfterMediaOnes() {
        WakeNotificationListenerService s = listener("ambi_packages", "a.ambi",
                "com.cydevex.ambiturner", "com.google.android.apps.inbox");
        // Of the notifications that follow, only a.ambi1, media.pkg4 and the inbox notification
        // with id 6 are expected in the list.
        add(s, "a.ambi", 1, note("Hi", null, null));
        add(s, "other.pkg", 2, note("Hi", null, null));
        add(s, "a.ambi", 3, note(null, null, null));
        add(s, "media.pkg", 4, note(null, Notification.CATEGORY_TRANSPORT, null));
        add(s, "com.cydevex.ambiturner", 5, note("Hi", null, null));
        add(s, "com.google.android.apps.inbox", 0, note("Hi", null, null));
        add(s, "com.google.android.apps.inbox", 6, note("Hi", null, null));
        // The transport-category notification comes first even though it has no title and its
        // package is not in the set. An untitled ambi notification, one from an unlisted package,
        // the app's own package and the inbox notification with id 0 are all left out.
        s.refreshNotifications();
        assertEquals(Arrays.asList("media.pkg4", "a.ambi1", "com.google.android.apps.inbox6"), listed(s));

        // Replacing the set drops a.ambi and brings in other.pkg, and the media entry stays first.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("ambi_packages", new HashSet<>(Arrays.asList("other.pkg"))).commit();
        s.refreshNotifications();
        assertEquals(Arrays.asList("media.pkg4", "other.pkg2"), listed(s));
    }

    @Test
    public void pulsePackageNotificationStartsAndItsRemovalStopsIntervalPulsing() throws Exception {
        // WaveService must see a discharging battery, interval_wake and a dark screen before any
        // notification arrives.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("interval_wake", true).commit();
        ServiceController<WaveService> wave = Robolectric.buildService(WaveService.class).create();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        WakeNotificationListenerService s = listener("pulse_packages", "p.pulse",
                "com.google.android.googlequicksearchbox");
        // The pending pulse is read from WaveService's private scheduledTask field.
        Field f = WaveService.class.getDeclaredField("scheduledTask");
        f.setAccessible(true);

        // The search package is in pulse_packages, yet neither its notification nor the one from
        // other.pkg starts a live task.
        StatusBarNotification search = add(s, "com.google.android.googlequicksearchbox", 2, note("Hi", null, null));
        s.onNotificationPosted(search);
        StatusBarNotification other = add(s, "other.pkg", 1, note("Hi", null, null));
        s.onNotificationPosted(other);
        ScheduledFuture<?> task = (ScheduledFuture<?>) f.get(wave.get());
        assertTrue(task == null || task.isCancelled());

        // Two notifications from p.pulse start a schedule whose next run is about 68 seconds away,
        // within 1 second either way.
        StatusBarNotification first = add(s, "p.pulse", 3, note("Hi", null, null));
        s.onNotificationPosted(first);
        StatusBarNotification second = add(s, "p.pulse", 4, note("Hi", null, null));
        s.onNotificationPosted(second);
        task = (ScheduledFuture<?>) f.get(wave.get());
        assertFalse(task.isCancelled());
        assertEquals(68, task.getDelay(TimeUnit.SECONDS), 1);

        // Each notification is cancelled in the shadow before the removal callback, so the active
        // list no longer holds it when the service reacts. The task survives the first removal
        // while the second notification is still shown.
        s.cancelNotification(first.getKey());
        s.onNotificationRemoved(first);
        task = (ScheduledFuture<?>) f.get(wave.get());
        assertFalse(task.isCancelled());
        s.cancelNotification(second.getKey());
        s.onNotificationRemoved(second);
        assertTrue(((ScheduledFuture<?>) f.get(wave.get())).isCancelled());
        wave.destroy();
    }

    @Test
    public void cancelBroadcastActsOnListedNotifications() {
        WakeNotificationListenerService s = listener("ambi_packages", "a.ambi");
        // The distinctive action lets the test recognise which content intent was sent.
        Intent open = new Intent(app, MainActivity.class).setAction("open.one");
        // The list comes out as media.pkg1, a.ambi2 and a.ambi3, at positions 0, 1 and 2.
        add(s, "media.pkg", 1, note(null, Notification.CATEGORY_TRANSPORT, null));
        add(s, "a.ambi", 2, note("Hi", null,
                PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE)));
        add(s, "a.ambi", 3, note("Hi", null, null));
        s.refreshNotifications();

        // Position 1 is a.ambi2, and sending its content intent starts MainActivity with the
        // action open.one.
        command("goto", 1);
        assertEquals("open.one", shadowOf(app).getNextStartedActivity().getAction());
        // cancel_last with position 2 removes a.ambi3 from the list and also from the active
        // notifications.
        command("cancel_last", 2);
        assertEquals(Arrays.asList("media.pkg1", "a.ambi2"), listed(s));
        assertEquals(2, s.getActiveNotifications().length);
        // cancel_all also clears the media entry, which leaves both the list and the active set
        // empty.
        command("cancel_all", 0);
        assertEquals(0, s.getActiveNotifications().length);
        assertTrue(s.notifications.isEmpty());
        // On an empty list, goto and cancel_last at position 0 do not throw and leave the list
        // empty.
        command("goto", 0);
        command("cancel_last", 0);
        assertTrue(s.notifications.isEmpty());
    }
}
