/*
 * Drives a whole app start under Robolectric in a fixed order. It posts a sticky battery intent
 * (level 57 of 100, discharging), launches MainActivity through the launcher intent, then creates
 * each service the app asked to start. After printing the main preference titles and any visible
 * unlock button text, it switches the power manager to non-interactive, sends screen-off and idles
 * the main looper. It then prints the title of the last foreground notification posted by
 * WaveService.
 */
package com.cydevex.ambiturner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the app's host here. This class plays the device's and the launcher's
 * part only: the sticky battery broadcast, the launcher intent, creating the services that the app
 * asked to start, and the user turning the display off. Run it with
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 57);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Sent before the activity is built, so anything registering for battery changes during
        // startup receives this sticky intent immediately.
        app.sendStickyBroadcast(battery);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The system creates each asked-for service once; the billing bind has no service here.
        Map<String, Service> services = new HashMap<>();
        Intent started;
        // Drains Robolectric's queue of startService intents. An intent without a component cannot
        // be mapped to a class and is skipped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && !services.containsKey(started.getComponent().getClassName())) {
                services.put(started.getComponent().getClassName(), startService(started));
            }
        }
        // This is null if the app never asked for WaveService, and the notification read below
        // would then throw.
        WaveService wave = (WaveService) services.get(WaveService.class.getName());

        System.out.println("== Main screen");
        PreferenceScreen screen = ((MainActivity.SettingsFragment) main.getFragmentManager()
                .findFragmentById(R.id.settingsContainer)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            System.out.println(preference.getTitle() + (preference.isEnabled() ? "" : " (locked)"));
        }
        Button unlock = main.findViewById(R.id.unlockBtn);
        if (unlock != null && unlock.getVisibility() == Button.VISIBLE) {
            System.out.println("[" + unlock.getText() + "]");
        }

        // The power manager reports non-interactive before the broadcast goes out, so receivers
        // that check isInteractive see the screen as off. Idling the looper then runs the queued
        // receivers and their posted work.
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Throws NullPointerException if WaveService has not posted a foreground notification by
        // this point.
        Notification notification = shadowOf(wave).getLastForegroundNotification();
        System.out.println("== Status notification after the display went dark");
        System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Builds the named service class with its start intent, runs onCreate and one onStartCommand
     * with flags 0 and start id 1, and returns the instance. A class name that is not on the
     * classpath becomes an IllegalStateException.
     */
    private static Service startService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
