/*
 * Feeds a RecyclerView with one row per ResolveInfo, each showing the app icon, its label and a
 * checkbox. The checked state is kept as a set of package names in selectedPackages. Every
 * checkbox toggle updates that set and writes the whole set to the default shared preferences
 * under "pulse_packages". Tapping anywhere on a row flips its checkbox, so row clicks are saved
 * through the same checkbox listener. updatePackages swaps in a new list and selection set for
 * later binds and toggles.
 */
package com.cydevex.ambiturner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PackageListAdapter extends RecyclerView.Adapter {
    /**
     * Holds package names rather than activities, so every entry from the same package shares one
     * checked state.
     */
    Set<String> selectedPackages = new HashSet<>();
    private final LayoutInflater inflater;
    /**
     * Kept in display order; getItemCount and onBindViewHolder index straight into it, so it must
     * not be null.
     */
    private List<ResolveInfo> resolveInfos;

    public PackageListAdapter(List<ResolveInfo> resolveInfos, Context context) {
        this.resolveInfos = resolveInfos;
        // Used only in onBindViewHolder, for the case where a holder has no root view.
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getItemCount() {
        return resolveInfos.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself, while parent
        // still supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_list_item, parent, false);

        return new PackageViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PackageViewHolder holder = (PackageViewHolder) viewHolder;

        View rootView = holder.rootView;

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.package_list_item, null, false);
        }

        final ResolveInfo info = resolveInfos.get(position);
        PackageManager packageManager = rootView.getContext().getApplicationContext().getPackageManager();
        // The icon and label are loaded from the PackageManager on every bind, not cached per
        // item.
        holder.iconView.setImageDrawable(info.loadIcon(packageManager));
        holder.labelView.setText(info.loadLabel(packageManager));

        // Remove check change listener before check change to solve the recycle view
        // checked object in different item view

        // 1. Remove the existing Listener
        holder.checkBox.setOnCheckedChangeListener(null);

        // 2. Set the check state
        if (selectedPackages.contains(info.activityInfo.packageName)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // 3. Re-assign the listener
        holder.checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The package name is read from the info captured for this bind, so a
                        // recycled holder always updates the item it currently shows.
                        final String selectedPackage = info.activityInfo.packageName;

                        if (isChecked) {
                            selectedPackages.add(selectedPackage);  // Add to checked list
                        } else {
                            selectedPackages.remove(selectedPackage);    // Remove from checked list
                        }

                        // The complete set is persisted on each toggle, and apply() writes it
                        // asynchronously.
                        PreferenceManager
                                .getDefaultSharedPreferences(buttonView.getContext().getApplicationContext())
                                .edit()
                                .putStringSet("pulse_packages", selectedPackages)
                                .apply();
                    }
                });

        rootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // This goes through setChecked, so the checkbox listener above does the
                        // add or remove and the save.
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    }
                }
        );
    }

    /**
     * Replaces the list and the set by reference, so later toggles change and persist the set the
     * caller passed in.
     */
    public final void updatePackages(List<ResolveInfo> resolveInfos, Set<String> selectedPackages) {
        this.resolveInfos = resolveInfos;
        this.selectedPackages = selectedPackages;
    }

    /**
     * Looks up the icon, label and checkbox views once per inflated row so that binds can reuse
     * them.
     */
    public static final class PackageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;

        private final TextView labelView;
        final AppCompatCheckBox checkBox;
        public View rootView;


        public PackageViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.packageIcon);
            labelView = view.findViewById(R.id.appText);
            checkBox = view.findViewById(R.id.pulseBox);
            rootView = view;
        }
    }
}
