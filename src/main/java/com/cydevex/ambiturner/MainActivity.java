/*
 * Main settings screen: it shows the preference list, starts or stops WaveService and
 * WakeNotificationListenerService from the "enabled" switch, and locks the premium preferences
 * until the "purchased" flag in the default SharedPreferences is true. The in-app billing service
 * is bound in onResume and unbound in onPause; when it connects, its callback rewrites "purchased"
 * from the owned SKUs, unlocks the UI and mirrors the purchase state to Firestore for a signed-in
 * user. onCreate builds the fragment and the connection, and onStart later reads preferences
 * through that fragment, so the fragment must be inflated first. The same SharedPreferences store
 * is shared by every method here and by the change listener registered in onCreate.
 */
package com.cydevex.ambiturner;

import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.vending.billing.IInAppBillingService;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code passed with the READ_PHONE_STATE request made from the dialog's Ok button in
     * onCreate.
     */
    private static final int PHONE_STATE_REQUEST_CODE = 1;

    /**
     * Opens PurchaseWindow. Once "purchased" is true, it is taken out of its parent and set to
     * GONE, both at startup from the cached flag and again after the billing query.
     */
    private AppCompatButton unlockButton;
    /**
     * Set when the billing connection connects and cleared on disconnect. onPause checks it for
     * null to decide whether to unbind.
     */
    private IInAppBillingService billingService;
    private ServiceConnection billingConnection;
    /**
     * Set in onCreate when any sensor matches the type checked there. onStart only enables
     * double_tap_wake when this is true.
     */
    private boolean doubleTapSupported = false;

    /**
     * Holds the preference screen. onStart and the billing callback look up every preference by
     * key through it, so it must exist and be inflated before either runs.
     */
    private SettingsFragment settingsFragment;

    /**
     * Set true by the billing callback when any owned purchase is older than the cutoff, and never
     * set back to false in this class. It feeds the value written to Firestore.
     */
    private boolean purchaseExpired = false;

    /**
     * Checks whether this app's package is among the enabled notification listener packages. If it
     * is missing, shows a toast and opens the system notification-listener settings so the user
     * can grant access. It does not wait for or check the user's choice.
     */
    private void checkNotificationAccess() {
        Set<String> notificationListeners = NotificationManagerCompat.getEnabledListenerPackages(this);
        boolean foundEntry = false;
        for (String entry : notificationListeners) {
            if (getPackageName().equals(entry)) {
                foundEntry = true;
            }
        }
        if (!foundEntry) {
            Toast.makeText(this, "Notification Access permission is required for pulse wake", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }

    }

    /**
     * Handles only the sign-in flow launched with 1234 from the signin preference. Other request
     * codes, such as the overlay-permission request, fall through with no action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1234) { // SIGN_IN_REQUEST_CODE
            IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // Writes {purchased: true} to purchases/<uid> only when both the local flag
                    // and purchaseExpired are true. Any other combination writes false; for
                    // example, purchased=true with purchaseExpired=false writes false. The same
                    // rule is repeated in the billing callback.
                    if (!(prefs.getBoolean("purchased", false) && purchaseExpired)) {
                        Map<String, Object> purchaseData = new HashMap<>();
                        purchaseData.put("purchased", false);
                        FirebaseFirestore.getInstance().collection("purchases").document(user.getUid()).set(purchaseData);
                    } else {
                        Map<String, Object> purchaseData = new HashMap<>();
                        purchaseData.put("purchased", true);
                        FirebaseFirestore.getInstance().collection("purchases").document(user.getUid()).set(purchaseData);
                    }
                }
            }
        }

    }




    /**
     * Runs once per activity instance. Binding to billing is not done here: onResume binds the
     * connection built below, and it always runs after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Prompts only while READ_PHONE_STATE is not granted. The system permission request is
        // made only when the dialog's Ok button is tapped.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Phone State is used to remove ambient display when someone calls you.").setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{android.Manifest.permission.READ_PHONE_STATE}, PHONE_STATE_REQUEST_CODE);
                        }
                    }).create();
            builder.show();

        }

        // Check for double tap support
        SensorManager manager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // Scans every sensor. A match on the type checked below marks double tap as supported for
        // this instance.
        List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ALL);
        for(Sensor s : sensors) {
            if(s.getType() == 65540) {
                doubleTapSupported = true;
            }
        }


        unlockButton = findViewById(R.id.unlockBtn);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), PurchaseWindow.class));
            }
        });
        // Hide if purchased
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("purchased", false)) {
            ViewGroup parentLayout = (ViewGroup)unlockButton.getParent();
            if (parentLayout != null) {
                parentLayout.removeView(unlockButton);
            }
            unlockButton.setVisibility(View.GONE);
        }
        // Uses the framework FragmentManager because SettingsFragment is an
        // android.preference.PreferenceFragment. commit() is asynchronous, so the preference
        // screen is read later, in onStart, not here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        settingsFragment = new SettingsFragment();
        ft.replace(R.id.settingsContainer, settingsFragment);
        ft.commit();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a fresh install starts both services on first launch. After that,
        // onSharedPreferenceChanged keeps them in step with the switch.
        boolean startServiceOnLaunch = preferences.getBoolean("enabled", true);
        if (startServiceOnLaunch) {
            Intent intent = new Intent(this, WaveService.class);
            startService(intent);
            Intent notifIntent = new Intent(this, WakeNotificationListenerService.class);
            startService(notifIntent);
        }


        // Created once per onCreate and bound in onResume. Its callbacks run on the main thread,
        // which is why it can touch views and the fragment directly.
        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                if (billingService != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();

                    try {
                        Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", (String) null);
                        // A RESPONSE_CODE of 0 is the only success case. Any other code leaves
                        // "purchased" unchanged and skips the UI unlock, but the Firestore write
                        // below still runs.
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> ownedSkus =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            // Resets the flag before looking at SKUs, so a purchase no longer
                            // reported turns the lock back on. apply() updates memory at once,
                            // which lets the prefs.getBoolean read below see the new value.
                            editor.putBoolean("purchased", false).apply();
                            if (ownedSkus != null) {
                                // Owning any one of these four SKUs counts as purchased. With no
                                // SKU list at all, the flag stays false.
                                if (
                                        ownedSkus.contains("unlock") ||
                                                ownedSkus.contains("donate1") ||
                                                ownedSkus.contains("donate2") ||
                                                ownedSkus.contains("donate3")) {
                                    editor.putBoolean("purchased", true).apply();
                                }
                                ArrayList<String> purchaseDataList =
                                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                for (String data : purchaseDataList) {
                                    Log.d(getPackageName(), data);
                                    // Each entry is a JSON string whose purchaseTime is read as
                                    // epoch milliseconds. A malformed entry or a missing field
                                    // throws out of this callback, since only RemoteException is
                                    // caught around it.
                                    long purchaseTimestamp = JsonParser.parseReader(new StringReader(data)).getAsJsonObject().get("purchaseTime").getAsLong();
                                    // The cutoff is 172800 × 1000 = 172,800,000 ms after
                                    // purchaseTime. For example, purchaseTime 1,000,000,000,000
                                    // counts as expired once currentTimeMillis passes
                                    // 1,000,172,800,000. One old purchase is enough to set the
                                    // flag.
                                    if (System.currentTimeMillis() > purchaseTimestamp + (172800 * 1000)) { // Purchase made more than two days ago
                                        purchaseExpired = true;
                                    }
                                }
                            }
                            // When purchased, this undoes what onStart disabled. The keys below
                            // must match the ten keys in onStart, or a preference stays locked
                            // after purchase. Each findPreference result is used without a null
                            // check, so every key must exist in the preferences XML.
                            if (prefs.getBoolean("purchased", false)) {
                                ViewGroup parentLayout = (ViewGroup)unlockButton.getParent();
                                if (parentLayout != null) {
                                    parentLayout.removeView(unlockButton);
                                }
                                unlockButton.setVisibility(View.GONE);
                                Preference startOnBoot = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("start_on_boot"));
                                startOnBoot.setEnabled(true);
                                Preference intervalWake = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("interval_wake"));
                                intervalWake.setEnabled(true);
                                Preference waveToWake = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("wave_to_wake"));
                                waveToWake.setEnabled(true);
                                Preference notificationMode = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("notification_mode"));
                                notificationMode.setEnabled(true);
                                Preference pulseAlways = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("pulse_always"));
                                pulseAlways.setEnabled(true);
                                Preference tiltToWake = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("tilt_to_wake"));
                                tiltToWake.setEnabled(true);
                                Preference alarmManagerWake = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("alarm_manager_wake"));
                                alarmManagerWake.setEnabled(true);
                                    Preference wakeLockWake = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("tilt_to_wake_wakelock"));
                                    wakeLockWake.setEnabled(true);
                                Preference liftToWake = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("lift_to_wake"));
                                liftToWake.setEnabled(true);
                                Preference ambiSettings = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("ambi_customize"));
                                ambiSettings.setEnabled(true);
                                try {
                                    // Forces a redraw so the newly enabled preferences show
                                    // without leaving the screen.
                                    settingsFragment.getActivity().getCurrentFocus().postInvalidate();
                                } catch(NullPointerException e) {
                                    // No focused view to invalidate
                                }
                                (findViewById(R.id.main_activity_text)).getRootView().invalidate();
                                if (parentLayout != null) {
                                    parentLayout.invalidate();
                                }
                            }
                            // Flushes the editor. Both puts above were already applied, so this
                            // writes nothing new.
                            editor.apply();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Runs after the billing step whether it succeeded, failed or threw
                    // RemoteException, using whatever purchaseExpired holds at this point. The
                    // rule is the same as in onActivityResult.
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user != null) {
                        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        if (!(prefs2.getBoolean("purchased", false) && purchaseExpired)) {
                            Map<String, Object> purchaseData = new HashMap<>();
                            purchaseData.put("purchased", false);
                            FirebaseFirestore.getInstance().collection("purchases").document(user.getUid()).set(purchaseData);
                        } else {
                            Map<String, Object> purchaseData = new HashMap<>();
                            purchaseData.put("purchased", true);
                            FirebaseFirestore.getInstance().collection("purchases").document(user.getUid()).set(purchaseData);
                        }
                    }
                }
            }
        };

        // Runs on every creation, so the settings prompt returns each launch until access is
        // granted.
        checkNotificationAccess();

        // Moves the old string key "wake_interval" to the int key "wake_interval2", then removes
        // the old key so the move happens once. Any failure, such as a non-numeric string, is
        // swallowed before the removal, so the old key stays and the move is tried again next
        // launch.
        try {
            SharedPreferences intervalPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean exists = intervalPrefs.contains("wake_interval");
            if (exists) {
                String oldinterval = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("wake_interval", "120000");
                // The (int) cast applies to the parsed long before the division. "120000" gives
                // 120, stays 120 and stores 112. "300000" gives 300, is capped to 120 and stores
                // 112. "60000" gives 60 and stores 52.
                long longinterval = (int) Long.parseLong(oldinterval) / 1000;
                if (longinterval > 120) longinterval = 120;
                longinterval -= 8;
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("wake_interval2", (int)longinterval).apply();
                PreferenceManager.getDefaultSharedPreferences(this).edit().remove("wake_interval").apply();

            }
        } catch (Exception e) {}
        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
        // From here on, changes to "enabled", "interval_wake" and "pulse_always" start or stop
        // services or prompt for notification access through onSharedPreferenceChanged.
        prefs2.registerOnSharedPreferenceChangeListener(this);
        // "new_wake" records that MessageWindow has been shown. It is set right after the launch,
        // so the window appears once per install.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("new_wake", false)) {
            startActivity(new Intent(this, MessageWindow.class));
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("new_wake", true).apply();

        }
        // The result returns to onActivityResult, which ignores this request code. The prompt
        // therefore reappears on each creation while overlay permission is still missing.
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 8);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Routes by the item's title text, so a renamed title in R.menu.menu changes the target. Any
     * title other than "Help" or "Donate" opens AdvancedSettingsActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        if (item.getTitle().equals("Help")) {
            intent = new Intent(this, HelpActivity.class);
        } else if(item.getTitle().equals("Donate")) {
            intent = new Intent(this, PurchaseWindow.class);
        } else {
            intent = new Intent(this, AdvancedSettingsActivity.class);
        }
        startActivity(intent);

        return true;
    }


    /**
     * Inflates R.xml.preferences. MainActivity looks up preferences by key and calls them with no
     * null checks, so each key used there must exist in that XML.
     */
    public static final class SettingsFragment extends PreferenceFragment {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }


    /**
     * Unbinds only when the service has connected. The catch covers a connection object that is
     * not currently bound.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (billingService != null) {
            try {
                unbindService(billingConnection);
            } catch (IllegalArgumentException e) {
                // Service not bound; nothing to do.
            }
        }
    }

    /**
     * Pairs with the unbind in onPause, so the service is bound only while the activity is in the
     * foreground. setPackage makes the intent explicit, which bindService requires on newer
     * Android. Each successful connect re-runs the purchase check.
     */
    @Override
    public void onResume() {
        super.onResume();
        Intent startServer = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        startServer.setPackage("com.android.vending");
        this.bindService(startServer, billingConnection,
                Context.BIND_AUTO_CREATE);

    }




    /**
     * Only three keys are acted on; any other key is ignored. Turning "enabled" off stops both
     * services. Turning it on starts them, and may also ask for notification access.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch(key) {
            case "enabled":
                if (sharedPreferences.getBoolean(key, true)) {
                    Intent intent = new Intent(getApplicationContext(), WaveService.class);
                    startService(intent);
                    Intent notifIntent = new Intent(getApplicationContext(), WakeNotificationListenerService.class);
                    startService(notifIntent);
                    // Asks for notification access under the same condition as the "interval_wake"
                    // case: interval wake on and pulse_always off.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("interval_wake", false)
                            && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pulse_always", false)) {
                        checkNotificationAccess();
                    }
                } else {
                    stopService(new Intent(getApplicationContext(), WaveService.class));
                    stopService(new Intent(getApplicationContext(), WakeNotificationListenerService.class));
                }
                break;

            case "interval_wake":
                if (sharedPreferences.getBoolean(key, false)
                        && !sharedPreferences.getBoolean("pulse_always", false)) {
                    checkNotificationAccess();
                }
                break;
            case "pulse_always":
                // Turning pulse_always off leaves wake relying on notifications, so access is
                // checked again.
                if (!sharedPreferences.getBoolean(key, false)) {
                    checkNotificationAccess();
                }
                break;
        }

    }

    /**
     * Runs on every start, reapplying the lock and the click listeners each time. An unpurchased
     * user gets the ten premium preferences disabled; otherwise their enabled state is left as it
     * is. This depends on settingsFragment having inflated its screen by now.
     */
    @Override
    public void onStart() {
        super.onStart();


        // Only enables. When double tap is unsupported, the preference keeps whatever enabled
        // state the XML gives it.
        if (doubleTapSupported) {
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("double_tap_wake").setEnabled(true);
        }

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("purchased", false)) {
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("start_on_boot").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("interval_wake").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("wave_to_wake").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("notification_mode").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("pulse_always").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("tilt_to_wake").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("alarm_manager_wake").setEnabled(false);
                settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("tilt_to_wake_wakelock").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("lift_to_wake").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("ambi_customize").setEnabled(false);
        }

        Preference myFilterPref = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("filter_button"));
        myFilterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(MainActivity.this, FilterActivity.class);
                startActivity(myIntent);
                return true;
            }
        });

        Preference ambiSettings = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("ambi_customize"));
        ambiSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(MainActivity.this, AdvancedSettingsActivity.class);
                startActivity(myIntent);
                return true;
            }
        });

        Preference ambiFilter = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("ambi_filter"));
        ambiFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(MainActivity.this, CustomFilterActivity.class);
                startActivity(myIntent);
                return true;
            }
        });



        // Starts the email-only sign-in flow with request code 1234. onActivityResult matches that
        // code to write the purchase state to Firestore.
        Preference signin = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("signin"));
        signin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                List<AuthUI.IdpConfig> providers = Arrays.asList(
                        new AuthUI.IdpConfig.EmailBuilder().build()
                );

                // Create and launch sign-in intent
                startActivityForResult(
                        AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(providers).build()
                        ,
                        1234);
                return true;
            }
        });


        Preference pulsePreference = (settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("pixelpulse"));
        pulsePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cydevex.pixelpulse")));
                return true;
            }
        });

    }
}
