package com.cydevex.ambiturner;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the launcher apps; the checked ones are kept under "pulse_packages" by PackageListAdapter.
 */
public class FilterActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // The adapter edits the set it is given, so it gets a copy rather than the stored set.
        Set<String> pulsePackages = PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet("pulse_packages", new HashSet<String>());

        PackageListAdapter adapter = new PackageListAdapter(apps, this);
        adapter.updatePackages(apps, new HashSet<>(pulsePackages));

        RecyclerView packageList = findViewById(R.id.filterPackageList);
        packageList.setLayoutManager(new LinearLayoutManager(this));
        packageList.setAdapter(adapter);
    }
}
