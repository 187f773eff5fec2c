/*
 * Robolectric tests for the smaller screens. They cover the dismiss buttons of three windows,
 * PurchaseWindow's donation buttons with and without billing, the two package filter screens, the
 * seek-bar dialogs in advanced settings, and BootReceiver's start conditions. Launcher apps are
 * provided by registering ResolveInfo entries for the launcher intent with the shadow package
 * manager. The find helper walks a view tree to reach widgets that have no id.
 */
package com.cydevex.ambiturner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.StandInBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dismissButtonsFinishTheirWindows() {
        // Parallel arrays: each window type is paired with the id of its dismiss button.
        Class<?>[] types = {MessageWindow.class, MessageWindow2.class, PurchaseWindow.class};
        int[] ids = {R.id.dismissMessage, R.id.dismissMessage2, R.id.dismissMessage3};
        for (int i = 0; i < 3; i++) {
            Activity activity = Robolectric.buildActivity(types[i].asSubclass(Activity.class)).setup().get();
            assertFalse(activity.isFinishing());
            activity.findViewById(ids[i]).performClick();
            // The class name is the failure message, so the failing window is named.
            assertTrue(types[i].getName(), activity.isFinishing());
        }
    }

    @Test
    public void donateToastsWithoutBillingAndAsksToBuyWithIt() {
        PurchaseWindow window = Robolectric.buildActivity(PurchaseWindow.class).setup().get();
        // Idling runs work posted during setup before the buttons are clicked.
        idle();
        for (int id : new int[] {R.id.donate1, R.id.donate2, R.id.donate3}) {
            ShadowToast.reset();
            window.findViewById(id).performClick();
            // With no billing service bound, each of the three buttons shows the same unavailable
            // toast.
            assertEquals("In app billing service currently unavailable.  Please try again in a few minutes.",
                    ShadowToast.getTextOfLatestToast());
        }
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding the billing intent to StandInBillingService lets a freshly built PurchaseWindow
        // start purchases.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), new StandInBillingService(app));
        window = Robolectric.buildActivity(PurchaseWindow.class).setup().get();
        idle();
        ShadowActivity shadow = shadowOf(window);
        for (int id : new int[] {R.id.donate1, R.id.donate2, R.id.donate3}) {
            ShadowToast.reset();
            window.findViewById(id).performClick();
            ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
            // Each button starts an intent sender for result with request code 1001, and no toast
            // appears.
            assertEquals(1001, request.requestCode);
            assertEquals(PendingIntent.getActivity(app, 0, new Intent(), 0).getIntentSender(), request.intentSender);
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Builds a minimal launcher entry with the package and name set on both activityInfo and its
     * applicationInfo. The name is also the nonLocalizedLabel, so loadLabel returns it without any
     * resources.
     */
    private ResolveInfo launcherApp(String pkg, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = name;
        return info;
    }

    /**
     * Every entry is registered for the same launcher intent, so queries return them in the order
     * given.
     */
    private void installLaunchers(ResolveInfo... infos) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : infos) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
    }

    @Test
    public void filterRowsToggleTheirPackageInPulsePackages() {
        // Chat and Chat2 share com.chat, so two rows map to one package.
        installLaunchers(launcherApp("com.mail", "Mail"), launcherApp("com.chat", "Chat"),
                launcherApp("com.chat", "Chat2"));
        prefs.edit().putStringSet("pulse_packages", Collections.singleton("com.chat")).commit();
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.filterPackageList);
        List<View> rows = new ArrayList<>();
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
            boxes.add(list.getChildAt(i).findViewById(R.id.pulseBox));
        }
        // Both com.chat rows start checked from the stored set.
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(boxes.get(0).isChecked(),
                boxes.get(1).isChecked(), boxes.get(2).isChecked()));
        // Clicking the Mail row adds com.mail. Clicking the Chat2 box then removes com.chat
        // altogether, even though the Chat row shares that package.
        rows.get(0).performClick();
        assertEquals(new HashSet<>(Arrays.asList("com.mail", "com.chat")), prefs.getStringSet("pulse_packages", null));
        boxes.get(2).performClick();
        assertEquals(Collections.singleton("com.mail"), prefs.getStringSet("pulse_packages", null));
    }

    @Test
    public void customFilterSavesPackagesWithACheckedRowInAmbiPackages() {
        installLaunchers(launcherApp("com.mail", "Mail"), launcherApp("com.chat", "Chat"),
                launcherApp("com.chat", "Chat2"));
        prefs.edit().putStringSet("ambi_packages", Collections.singleton("com.chat")).commit();
        CustomFilterActivity activity = Robolectric.buildActivity(CustomFilterActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ambiAppList);
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(list.isItemChecked(0),
                list.isItemChecked(1), list.isItemChecked(2)));
        // Unlike FilterActivity, com.chat stays saved while any of its rows is checked. Unchecking
        // Chat2 keeps it, and it is removed only once Chat is unchecked too.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(new HashSet<>(Arrays.asList("com.mail", "com.chat")), prefs.getStringSet("ambi_packages", null));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Collections.singleton("com.mail"), prefs.getStringSet("ambi_packages", null));
    }

    /**
     * Depth-first search that checks a view before its children and returns the first instance of
     * the type, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void advancedSettingsListEntriesAndSeekBarsStoreTheirValue() {
        // A stored 5 is expected to show as 13 seconds; the other two keys are unset and show
        // their defaults.
        prefs.edit().putInt("wake_interval2", 5).commit();
        AdvancedSettingsActivity activity = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.advancedSettingsContainer);
        for (String key : new String[] {"ambi_turner_display", "screen_on_mode", "private_mode", "use_grayscale",
                "pocket_wake", "num_waves", "wake_interval2", "scale_pulses", "end_wake_interval",
                "pulse_always_charging", "charge_pulse_interval"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // Each row holds the key, the text shown on opening, the progress to set, and the text
        // expected after. The shown seconds are not the raw progress; for example, progress 12
        // shows 20 and progress 100 shows 108.
        String[][] cases = {{"wake_interval2", "13", "12", "20"}, {"end_wake_interval", "120", "10", "40"},
                {"charge_pulse_interval", "30", "100", "108"}};
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (String[] c : cases) {
            DialogPreference preference = (DialogPreference) fragment.findPreference(c[0]);
            for (int i = 0; i < list.getCount(); i++) {
                // The preference is opened by clicking its list row, because the dialog exists
                // only after the click.
                if (list.getItemAtPosition(i) == preference) list.performItemClick(null, i, i);
            }
            AlertDialog dialog = (AlertDialog) preference.getDialog();
            SeekBar bar = find(dialog.getWindow().getDecorView(), SeekBar.class);
            // The value label is taken as the second child of the seek bar's parent.
            TextView value = (TextView) ((ViewGroup) bar.getParent()).getChildAt(1);
            assertEquals(c[0], c[1] + " seconds", value.getText().toString());
            bar.setProgress(Integer.parseInt(c[2]));
            assertEquals(c[3] + " seconds", value.getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertFalse(dialog.isShowing());
            // After OK, the raw progress is stored as an int, not the seconds that were shown.
            assertEquals(Integer.parseInt(c[2]), prefs.getInt(c[0], -1));
        }
    }

    /**
     * Assumes every started service intent names a component, since getComponent is dereferenced
     * without a check.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            names.add(started.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void bootStartsServicesOnlyWhenStartOnBootAndEnabled() {
        // Pairs of start_on_boot and enabled. Only true with true expects both services, in the
        // order the receiver starts them.
        Boolean[][] cases = {{false, true}, {true, false}, {true, true}};
        for (Boolean[] c : cases) {
            prefs.edit().putBoolean("start_on_boot", c[0]).putBoolean("enabled", c[1]).commit();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
            assertEquals(c[0] && c[1] ? Arrays.asList(WaveService.class.getName(),
                    WakeNotificationListenerService.class.getName()) : new ArrayList<String>(), startedServices());
        }
        // With enabled removed, the receiver's default of true applies, and start_on_boot is still
        // true from the last case, so both services start.
        prefs.edit().remove("enabled").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(2, startedServices().size());
    }
}
