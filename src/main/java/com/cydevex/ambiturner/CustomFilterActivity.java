/*
 * Builds a multiple-choice ListView from the activities that answer the launcher intent, showing
 * each by its loaded label. Row position i always matches index i in apps, and both the initial
 * checks and the click handler depend on that. On every click the stored set is rebuilt from all
 * checked positions rather than toggled for one package.
 */
package com.cydevex.ambiturner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the launcher apps; the checked ones, whose notifications the ambient display shows, are
 * saved under "ambi_packages" on each toggle.
 */
public class CustomFilterActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_filter);

        PackageManager packageManager = getPackageManager();
        // There is one entry per launcher activity, so a package with two launcher activities gets
        // two rows. The order of this list fixes the row positions.
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        List<CharSequence> labels = new ArrayList<>();
        for (ResolveInfo info : apps) {
            labels.add(info.loadLabel(packageManager));
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key yields an empty set, so no row starts checked. The returned set is only
        // read here, never changed.
        Set<String> ambiPackages = prefs.getStringSet("ambi_packages", new HashSet<String>());

        final ListView appList = findViewById(R.id.ambiAppList);
        appList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < apps.size(); i++) {
            // Every row of a stored package starts checked. For example, with ambi_packages =
            // {com.chat}, both the Chat and Chat2 rows of com.chat are checked.
            appList.setItemChecked(i, ambiPackages.contains(apps.get(i).activityInfo.packageName));
        }

        // A package is saved if any of its rows is checked.
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The set is rebuilt from scratch on each click. For example, with Chat and Chat2
                // both checked, unchecking Chat2 still saves com.chat, and it drops out only when
                // Chat is unchecked as well.
                Set<String> selected = new HashSet<>();
                SparseBooleanArray checked = appList.getCheckedItemPositions();
                for (int i = 0; i < apps.size(); i++) {
                    if (checked.get(i)) {
                        selected.add(apps.get(i).activityInfo.packageName);
                    }
                }
                // A new set is written on each click, and apply saves it asynchronously.
                prefs.edit().putStringSet("ambi_packages", selected).apply();
            }
        });
    }
}
