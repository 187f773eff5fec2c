/*
 * Robolectric tests of MainActivity covering the purchase gate on settings, the migration of the
 * old string wake interval, and starting and stopping services from the enabled switch. They also
 * cover the menu and preference click targets and what is written to the Firestore purchases
 * collection after sign-in. The helpers drain Robolectric's started-activity and started- or
 * stopped-service queues, so each assertion sees only entries produced since the last drain.
 * Billing is supplied by binding the in-app billing intent to a StandInBillingService before the
 * activity is built.
 */
package com.cydevex.ambiturner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.android.vending.billing.StandInBillingService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Preference keys expected to be enabled only when the app is unlocked; assertGated checks
     * each one against a single expected state.
     */
    private static final String[] GATED = {"start_on_boot", "interval_wake", "wave_to_wake", "notification_mode",
            "pulse_always", "tilt_to_wake", "alarm_manager_wake", "tilt_to_wake_wakelock", "lift_to_wake", "ambi_customize"};
    /**
     * Milliseconds in one day, used to backdate owned purchases.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Signs out after each test, so a user signed in by one test is not seen by the next.
     */
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signInForTest(null);
    }

    /**
     * When billing is given, the billing bind intent resolves to it; with null the bind is left
     * unanswered. Idling the main looper afterwards runs work posted during setup before any
     * assertion.
     */
    private MainActivity start(StandInBillingService billing) {
        if (billing != null) {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "Billing"), billing);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static PreferenceScreen screen(MainActivity main) {
        return ((MainActivity.SettingsFragment) main.getFragmentManager()
                .findFragmentById(R.id.settingsContainer)).getPreferenceScreen();
    }

    /**
     * Entries come out newest first, so inserting each at index 0 yields start order. An intent
     * without a component is recorded as its action and data, for example the listener settings
     * action followed by " null".
     */
    private List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            names.add(0, i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getData());
        }
        return names;
    }

    /**
     * stopped selects the stopped-service queue instead of the started one, and intents without a
     * component are dropped.
     */
    private List<String> services(boolean stopped) {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /**
     * The key is used as the assertion message, so a failure names the preference.
     */
    private static void assertGated(MainActivity main, boolean enabled) {
        for (String key : GATED) {
            assertEquals(key, enabled, screen(main).findPreference(key).isEnabled());
        }
    }

    private static boolean unlockShown(MainActivity main) {
        View unlock = main.findViewById(R.id.unlockBtn);
        return unlock != null && unlock.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the purchases document data for a uid; the sign-in test relies on it being null when
     * nothing was written.
     */
    private static Map<String, Object> doc(String uid) {
        return FirebaseFirestore.getInstance().collection("purchases").document(uid).getData();
    }

    @Test
    public void opensUnpaidWithGatedSettingsLockedAndMigratesInterval() {
        // A legacy string interval; the test expects it to be replaced by the int 112 under
        // wake_interval2, with the old key removed.
        prefs.edit().putString("wake_interval", "120000").commit();
        MainActivity main = start(null);

        assertEquals(16, screen(main).getPreferenceCount());
        assertGated(main, false);
        assertTrue(screen(main).findPreference("enabled").isEnabled());
        assertFalse(screen(main).findPreference("double_tap_wake").isEnabled());
        assertTrue(unlockShown(main));
        List<String> svc = services(false);
        assertTrue(svc.contains(WaveService.class.getName()));
        assertTrue(svc.contains(WakeNotificationListenerService.class.getName()));
        List<String> acts = startedActivities();
        // On first launch MessageWindow is started exactly once, and the notification listener
        // settings screen is opened with no data.
        assertEquals(1, acts.stream().filter(MessageWindow.class.getName()::equals).count());
        assertTrue(acts.contains(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS + " null"));
        assertEquals(112, prefs.getInt("wake_interval2", 0));
        assertFalse(prefs.contains("wake_interval"));

        // Second launch: longer old intervals are capped, the notice is not shown again, double tap unlocks.
        prefs.edit().putString("wake_interval", "300000").putBoolean("enabled", false).commit();
        // Adds a sensor of type 65540 before the second launch; with it present, double_tap_wake
        // is expected to become enabled.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(65540));
        MainActivity again = start(null);
        assertEquals(112, prefs.getInt("wake_interval2", 0));
        assertFalse(startedActivities().contains(MessageWindow.class.getName()));
        // With enabled saved as false, the second launch starts no service.
        assertTrue(services(false).isEmpty());
        assertTrue(screen(again).findPreference("double_tap_wake").isEnabled());
    }

    @Test
    public void ownedUnlockEnablesGatedSettingsAndNothingOwnedKeepsThemLocked() {
        MainActivity unpaid = start(new StandInBillingService(app));
        assertGated(unpaid, false);
        assertTrue(unlockShown(unpaid));
        // The unpaid launch must write purchased as false, since the default of true passed here
        // would otherwise make the assertion fail.
        assertFalse(prefs.getBoolean("purchased", true));

        // A stored purchase unlocks at once, before billing answers.
        prefs.edit().putBoolean("purchased", true).commit();
        MainActivity stored = start(null);
        assertFalse(unlockShown(stored));
        assertGated(stored, true);

        StandInBillingService billing = new StandInBillingService(app);
        // An unlock item bought one hour ago.
        billing.addOwned("unlock", System.currentTimeMillis() - 3600000L);
        FirebaseAuth.getInstance().signInForTest("recent");
        MainActivity main = start(billing);
        assertGated(main, true);
        assertFalse(unlockShown(main));
        assertTrue(prefs.getBoolean("purchased", false));
        // Owning unlock enables the settings and stores purchased locally, yet the signed-in
        // user's document records purchased as false. Only the older donation below records true.
        assertEquals(false, doc("recent").get("purchased"));

        // A donation older than two days counts as settled.
        StandInBillingService old = new StandInBillingService(app);
        old.addOwned("donate2", System.currentTimeMillis() - 3 * DAY);
        FirebaseAuth.getInstance().signInForTest("settled");
        MainActivity donor = start(old);
        assertEquals(true, doc("settled").get("purchased"));
        FirebaseAuth.getInstance().signInForTest("settled2");
        // Request code 1234 with RESULT_OK after switching users records purchased true for the
        // new uid as well, from the donation found at launch.
        donor.onActivityResult(1234, Activity.RESULT_OK, new Intent());
        assertEquals(true, doc("settled2").get("purchased"));
    }

    @Test
    public void enabledSwitchStopsAndStartsServices() {
        start(null);
        // Drains the queues filled during startup, so only the effects of the preference edits
        // below are seen.
        services(false);
        startedActivities();

        prefs.edit().putBoolean("enabled", false).commit();
        // Idling runs whatever the enabled change posted before the stopped-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> stopped = services(true);
        assertTrue(stopped.contains(WaveService.class.getName()));
        assertTrue(stopped.contains(WakeNotificationListenerService.class.getName()));

        // With interval_wake and pulse_always both on, re-enabling starts the services but opens
        // no screen.
        prefs.edit().putBoolean("interval_wake", true).putBoolean("pulse_always", true).commit();
        prefs.edit().putBoolean("enabled", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = services(false);
        assertTrue(started.contains(WaveService.class.getName()));
        assertTrue(started.contains(WakeNotificationListenerService.class.getName()));
        assertTrue(startedActivities().isEmpty());

        // These steps run without idling, so any screen counted here is started while the commit
        // is handled. One screen opens when pulse_always goes off with interval_wake on, none when
        // interval_wake goes off, and one when it comes back on.
        prefs.edit().putBoolean("pulse_always", false).commit();
        assertEquals(1, startedActivities().size());
        prefs.edit().putBoolean("interval_wake", false).commit();
        assertTrue(startedActivities().isEmpty());
        prefs.edit().putBoolean("interval_wake", true).commit();
        assertEquals(1, startedActivities().size());
        prefs.edit().putBoolean("enabled", false).commit();
        prefs.edit().putBoolean("enabled", true).commit();
        // Re-enabling with interval_wake on and pulse_always off opens only the notification
        // listener settings screen.
        assertEquals(List.of(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS + " null"), startedActivities());
    }

    @Test
    public void menuAndClickEntriesOpenTheirScreens() {
        MainActivity main = start(null);
        startedActivities();
        // A PopupMenu provides an empty Menu for onCreateOptionsMenu to inflate into.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.settingsContainer)).getMenu();
        assertTrue(main.onCreateOptionsMenu(menu));
        // The order in which items and preferences are triggered here fixes the order of the
        // expected list below.
        for (int id : new int[]{R.id.menu_help, R.id.menu_donate, R.id.menu_advanced}) {
            assertTrue(main.onOptionsItemSelected(menu.findItem(id)));
        }
        for (String key : new String[]{"filter_button", "ambi_filter", "ambi_customize", "pixelpulse"}) {
            Preference p = screen(main).findPreference(key);
            assertTrue(p.getOnPreferenceClickListener().onPreferenceClick(p));
        }
        List<String> expected = new ArrayList<>();
        for (Class<?> c : new Class<?>[]{HelpActivity.class, PurchaseWindow.class, AdvancedSettingsActivity.class,
                FilterActivity.class, CustomFilterActivity.class, AdvancedSettingsActivity.class}) {
            expected.add(c.getName());
        }
        List<String> started = startedActivities();
        // The last start comes from pixelpulse, a market VIEW intent whose package id is not
        // checked. It is removed so the remaining six can be compared in order.
        assertTrue(started.remove(started.size() - 1).startsWith(Intent.ACTION_VIEW + " market://details?id="));
        assertEquals(expected, started);

        main.findViewById(R.id.unlockBtn).performClick();
        assertEquals(List.of(PurchaseWindow.class.getName()), startedActivities());
    }

    @Test
    public void signInResultRecordsPurchaseStateOnlyForSignedInUser() {
        MainActivity main = start(null);
        Preference signin = screen(main).findPreference("signin");
        // Clicking signin starts the sign-in intent for result; the loop skips other for-result
        // starts from launch until that action is found.
        signin.getOnPreferenceClickListener().onPreferenceClick(signin);
        org.robolectric.shadows.ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (!"com.firebase.ui.auth.SIGN_IN".equals(request.intent.getAction()));
        assertEquals(1234, request.requestCode);
        // Three results that must leave no document: RESULT_OK with nobody signed in, a cancelled
        // result, and an unrelated request code 8.
        main.onActivityResult(1234, Activity.RESULT_OK, null);

        FirebaseAuth.getInstance().signInForTest("u1");
        main.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        main.onActivityResult(8, Activity.RESULT_OK, null);
        assertNull(doc("u1"));
        main.onActivityResult(1234, Activity.RESULT_OK, new Intent());
        // Only request 1234 with RESULT_OK and a signed-in user writes the document, here with
        // purchased false because nothing is owned.
        assertEquals(false, doc("u1").get("purchased"));
    }
}
