/*
 * Shows the advanced preferences screen by inflating a layout and placing a PreferenceFragment in
 * its advancedSettingsContainer view. The fragment is built from the advanced_preferences XML
 * resource.
 */
package com.cydevex.ambiturner;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

public class AdvancedSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);

        // The platform fragment manager is used because AdvancedSettingsFragment extends the
        // platform PreferenceFragment. replace swaps out any fragment already in the container, so
        // a recreated activity does not stack a second copy.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.advancedSettingsContainer, new AdvancedSettingsFragment());
        ft.commit();
    }

    public static final class AdvancedSettingsFragment extends PreferenceFragment {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.advanced_preferences);
        }
    }
}
