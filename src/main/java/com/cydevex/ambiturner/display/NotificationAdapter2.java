/*
 * Feeds a RecyclerView with rows built from StatusBarNotification objects, each showing either the
 * posting app's own content RemoteViews or a standard layout with title, text, relative time,
 * small and large icons and up to six action buttons. Colors and the grayscale flag are read from
 * the default SharedPreferences in the constructor, kept in fields that onSharedPreferenceChanged
 * refreshes, and applied only when a NotificationViewHolder is created, so a change reaches only
 * holders made afterwards. Private mode, in contrast, is read on every bind. onBindViewHolder
 * resets the visibility of a recycled holder's optional parts before filling it, since one holder
 * is reused for many notifications.
 */
package com.cydevex.ambiturner.display;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.cydevex.ambiturner.R;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Acts as its own preference listener, but onSharedPreferenceChanged only updates fields and
 * triggers no redraw of rows already bound.
 */
public final class NotificationAdapter2 extends RecyclerView.Adapter implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Context context;
    /**
     * Read in onBindViewHolder on each bind; when true the row keeps title and time but shows an
     * empty subtitle.
     */
    private boolean privateMode = false;
    /**
     * Background color, text color and the grayscale flag are consumed only by the
     * NotificationViewHolder constructor, so a new value shows only on holders created after it
     * changed.
     */
    private int notifBackgroundColor;
    private boolean useGrayscale;
    private int iconColor;
    private boolean useColor;
    private int notifTextColor;
    /**
     * Held by reference: the caller's list is indexed directly on each bind, and a null list
     * counts as empty in getItemCount.
     */
    List<StatusBarNotification> notifications;
    /**
     * Only the click handler of the first action button calls it.
     */
    final NotificationActionListener listener;

    /**
     * Used only for the detached fallback row in onBindViewHolder when a holder has no rowView.
     */
    private LayoutInflater inflater;

    /**
     * Each preference falls back to a color resource or a fixed boolean, the same defaults
     * onSharedPreferenceChanged uses, so a never-set key and a removed key give the same value.
     */
    public NotificationAdapter2(List<StatusBarNotification> notifications, Context context, NotificationActionListener listener) {
        this.notifications = notifications;
        this.inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        this.context = context;
        this.listener = listener;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        this.privateMode = prefs.getBoolean("private_mode", false);

        // Passing a null theme to getColor resolves the color resource without theme attributes.
        this.notifBackgroundColor = prefs.getInt("notif_background_color", context.getResources().getColor(R.color.notif_background, null));
        this.notifTextColor = prefs.getInt("notif_text_color", context.getResources().getColor(R.color.silver, null));
        this.useGrayscale = prefs.getBoolean("use_grayscale", true);
        this.iconColor = prefs.getInt("icon_color", context.getResources().getColor(R.color.steel_blue, null));
        this.useColor = prefs.getBoolean("use_color", false);
    }

    // PendingIntent.isActivity() is hidden, so it is called by reflection; on failure an activity is assumed.
    private static boolean isActivity(PendingIntent pi) {
        try {
            Method isActivityMethod = PendingIntent.class.getDeclaredMethod("isActivity");
            isActivityMethod.setAccessible(true);
            // invoke returns an Object that the cast unboxes; a null or non-boolean result throws
            // into the catch below and so also ends in the true fallback.
            return (boolean)isActivityMethod.invoke(pi);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    @Override
    public final int getItemCount() {
        if (notifications != null) {
            return notifications.size();
        } else {
            return 0;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params are resolved against it, but not
        // attached, because RecyclerView adds the view itself.
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_notification, parent, false);

        // The holder constructor applies the adapter's current colors and grayscale setting at
        // this moment.
        return new NotificationViewHolder(row);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder vh, final int position) {
        NotificationViewHolder holder = (NotificationViewHolder) vh;

        View rowView = holder.rowView;

        // This fallback row is never attached; below it is only used for its context, to reach the
        // package manager, while the holder's own views are still the ones filled.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_notification, null, false);
        }

        final StatusBarNotification notification = notifications.get(position);
        final Notification statusNotif = notification.getNotification();

        final Bundle extras = statusNotif.extras;
        final String packageName = notification.getPackageName();
        // An empty or missing EXTRA_TITLE is replaced by the posting app's label, for example the
        // launcher name of the package; if the package can't be found the title becomes
        // "(unknown)".
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);

        if (title == null || title.length() == 0) {
            final PackageManager pm = context.getPackageManager();

            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            }

            title = ai != null ? pm.getApplicationLabel(ai) : "(unknown)";
        }

        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);

        // With no EXTRA_TEXT the subtitle repeats the title instead of being blank.
        if (text == null || text.length() == 0) {
            text = title;
        }

        Icon smallIcon = statusNotif.getSmallIcon();
        // The post time in epoch milliseconds, boxed into a Long and handed to TimeAgo for the
        // relative time text.
        Long timeInMillisStart = statusNotif.when;
        Icon largeIcon = statusNotif.getLargeIcon();
        // A non-null contentView means the posting app supplied its own layout, which is then
        // shown instead of the standard fields.
        RemoteViews view = notification.getNotification().contentView;

        if (view != null) {
            // A recycled holder may still contain the view inflated for an earlier notification;
            // clearing first keeps views from stacking.
            holder.remoteViewContainer.removeAllViews();
            holder.remoteViewContainer.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );

            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

            // apply inflates the RemoteViews into a real view using the adapter's context with no
            // parent, filling the container.
            holder.remoteViewContainer.addView(view.apply(context, null), lp);

            // Hides every standard part; because of the early return the icon and action button
            // state from an earlier bind is left untouched, with actionsTab hidden.
            holder.largeIconView.setVisibility(View.GONE);
            holder.notificationLayout.setVisibility(View.GONE);
            holder.appIconView.setVisibility(View.GONE);
            holder.remoteInputContainer.setVisibility(View.GONE);
            holder.actionsTab.setVisibility(View.GONE);
            return;
        }

        // Reverses the custom path's visibility, so a holder that last showed custom RemoteViews
        // shows the standard layout again.
        holder.actionsTab.setVisibility(View.VISIBLE);
        holder.remoteViewContainer.setVisibility(View.GONE);
        holder.largeIconView.setVisibility(View.VISIBLE);
        holder.notificationLayout.setVisibility(View.VISIBLE);
        holder.appIconView.setVisibility(View.VISIBLE);

        Drawable notifDrawable = null;
        Bitmap notifBitmap = null;

        try {
            // Without a large icon the posting app's launcher icon is turned into a bitmap for the
            // large icon slot.
            if(largeIcon == null) {
                notifDrawable = rowView.getContext().getPackageManager().getApplicationIcon(packageName);
                if (notifDrawable instanceof BitmapDrawable) {
                    BitmapDrawable notifBitmapDrawable = (BitmapDrawable)notifDrawable;
                    if (notifBitmapDrawable.getBitmap() != null) {
                        notifBitmap = notifBitmapDrawable.getBitmap();
                    }
                }
                // A drawable that isn't a BitmapDrawable, such as a vector or adaptive icon, is
                // drawn onto a new bitmap of its intrinsic size: an icon reporting 108 by 108
                // gives a 108 by 108 ARGB_8888 bitmap, while one reporting -1 for either side
                // gives a 1 by 1 bitmap.
                if (notifBitmap == null) {
                    if (notifDrawable.getIntrinsicWidth() <= 0 ||
                            notifDrawable.getIntrinsicHeight() <= 0) {
                        notifBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
                    }
                    else {
                        notifBitmap = Bitmap.createBitmap(
                                notifDrawable.getIntrinsicWidth(),
                                notifDrawable.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                    }

                    Canvas canvas = new Canvas(notifBitmap);
                    // A drawable draws into its bounds, so they must cover the whole canvas or
                    // nothing is rendered.
                    notifDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    notifDrawable.draw(canvas);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            notifBitmap = null;
        }

        // Text, time and icons are all overwritten on each bind so nothing from the holder's
        // previous notification remains.
        if (title != null) {
            holder.timeView.setText(TimeAgo.timeAgo(timeInMillisStart));
            holder.titleView.setText(title);

            if(privateMode) {
                holder.subtitleView.setText("");
            }
            else {
                holder.subtitleView.setText(text.toString());
            }

            holder.appIconView.setImageIcon(smallIcon);

            // Three cases: the notification's own large icon wins; else the rendered app icon
            // bitmap; else the large icon view turns INVISIBLE, which keeps its space in the
            // layout unlike GONE.
            if (largeIcon == null) {
                if (notifBitmap != null) {
                    holder.largeIconView.setImageBitmap(notifBitmap);
                    holder.largeIconView.setVisibility(View.VISIBLE);
                }
                else {
                    holder.appIconView.setImageIcon(smallIcon);
                    holder.largeIconView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.largeIconView.setVisibility(View.VISIBLE);
                holder.largeIconView.setImageIcon(largeIcon);
            }
        }

        // All six buttons and the remote input container are hidden before the loop, so a row
        // rebound with fewer actions keeps no leftovers: after a four-action notification, a
        // two-action one leaves buttons 3 and 4 hidden.
        holder.actionButton1.setVisibility(View.GONE);
        holder.actionButton2.setVisibility(View.GONE);
        holder.actionButton3.setVisibility(View.GONE);
        holder.actionButton4.setVisibility(View.GONE);
        holder.actionButton5.setVisibility(View.GONE);
        holder.actionButton6.setVisibility(View.GONE);
        holder.remoteInputContainer.setVisibility(View.GONE);

        int actionCount = 0;

        if (statusNotif.actions != null) {
            for(final Notification.Action action : statusNotif.actions) {
                // The counter advances before the icon check, so an action without an icon still
                // takes its slot and its button is made visible, with the icon and click handler of
                // an earlier bind cleared. Actions past the sixth are counted and not shown.
                actionCount++;

                // The first action is the only one whose click also notifies the listener.
                if(actionCount == 1) {
                    holder.actionButton1.setVisibility(View.VISIBLE);

                    if (action.getIcon() == null) {
                        holder.actionButton1.setImageIcon(null);
                        holder.actionButton1.setOnClickListener(null);
                        continue;
                    }

                    try {
                        // The icon is built from the action's integer resource id resolved in the
                        // posting app's package, while the null check above uses getIcon.
                        holder.actionButton1.setImageIcon(Icon.createWithResource(notification.getPackageName(), action.icon));

                        holder.actionButton1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Remote inputs are read at click time and only decide whether the
                                // listener is told; no input is collected here.
                                final RemoteInput[] remoteInputs = action.getRemoteInputs();

                                try {
                                    // If the sending app has cancelled the PendingIntent, send
                                    // throws CanceledException, which is only logged and skips the
                                    // listener call.
                                    action.actionIntent.send();

                                    // The listener hears only of actions that open an activity or
                                    // expect remote input, as reported by isActivity or a
                                    // non-empty remote input array.
                                    if(isActivity(action.actionIntent) || (remoteInputs != null && remoteInputs.length > 0)) {
                                        listener.onInteractiveActionSent();
                                    }
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    catch (Exception ex) {
                        // an action whose icon or listener can't be set is skipped
                    }
                }
                // Slots 2 to 6 repeat slot 1's setup except that their click only sends the
                // action's intent and never notifies the listener.
                if(actionCount == 2) {
                    holder.actionButton2.setVisibility(View.VISIBLE);

                    if (action.getIcon() == null) {
                        holder.actionButton2.setImageIcon(null);
                        holder.actionButton2.setOnClickListener(null);
                        continue;
                    }

                    try {
                        holder.actionButton2.setImageIcon(Icon.createWithResource(notification.getPackageName(), action.icon));

                        holder.actionButton2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    action.actionIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    catch (Exception ex) {
                        // an action whose icon or listener can't be set is skipped
                    }
                }
                else if(actionCount == 3) {
                    holder.actionButton3.setVisibility(View.VISIBLE);

                    if (action.getIcon() == null) {
                        holder.actionButton3.setImageIcon(null);
                        holder.actionButton3.setOnClickListener(null);
                        continue;
                    }

                    try {
                        holder.actionButton3.setImageIcon(Icon.createWithResource(notification.getPackageName(), action.icon));

                        holder.actionButton3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    action.actionIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    catch (Exception ex) {
                        // an action whose icon or listener can't be set is skipped
                    }
                }
                else if(actionCount == 4) {
                    holder.actionButton4.setVisibility(View.VISIBLE);

                    if (action.getIcon() == null) {
                        holder.actionButton4.setImageIcon(null);
                        holder.actionButton4.setOnClickListener(null);
                        continue;
                    }

                    try {
                        holder.actionButton4.setImageIcon(Icon.createWithResource(notification.getPackageName(), action.icon));

                        holder.actionButton4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    action.actionIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    catch (Exception ex) {
                        // an action whose icon or listener can't be set is skipped
                    }
                }
                else if(actionCount == 5) {
                    holder.actionButton5.setVisibility(View.VISIBLE);

                    if (action.getIcon() == null) {
                        holder.actionButton5.setImageIcon(null);
                        holder.actionButton5.setOnClickListener(null);
                        continue;
                    }

                    try {
                        holder.actionButton5.setImageIcon(Icon.createWithResource(notification.getPackageName(), action.icon));

                        holder.actionButton5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    action.actionIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    catch (Exception ex) {
                        // an action whose icon or listener can't be set is skipped
                    }
                }
                else if(actionCount == 6) {
                    // Sixth and last slot; a seventh or later action matches no branch.
                    holder.actionButton6.setVisibility(View.VISIBLE);

                    if (action.getIcon() == null) {
                        holder.actionButton6.setImageIcon(null);
                        holder.actionButton6.setOnClickListener(null);
                        continue;
                    }

                    try {
                        holder.actionButton6.setImageIcon(Icon.createWithResource(notification.getPackageName(), action.icon));

                        holder.actionButton6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    action.actionIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    catch (Exception ex) {
                        // an action whose icon or listener can't be set is skipped
                    }
                }
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys other than the six listed leave every field unchanged; each listed key is re-read
        // with the constructor's default.
        switch (key) {
            // break and the returns below behave the same, since nothing follows the switch.
            case "private_mode": this.privateMode = prefs.getBoolean(key, false);
                break;

            case "notif_background_color": {
                this.notifBackgroundColor = prefs.getInt("notif_background_color", context.getResources().getColor(R.color.notif_background, null));
                return;
            }

            case "notif_text_color": {
                this.notifTextColor = prefs.getInt("notif_text_color", context.getResources().getColor(R.color.silver, null));
                return;
            }

            case "use_grayscale":
            {
                this.useGrayscale = prefs.getBoolean("use_grayscale", true);
                return;
            }

            case "icon_color":
            {
                this.iconColor = prefs.getInt("icon_color", context.getResources().getColor(R.color.steel_blue, null));
                return;
            }

            case "use_color":
            {
                this.useColor = prefs.getBoolean("use_color", false);
                return;
            }
        }
    }

    /**
     * An inner class, so its constructor reads the enclosing adapter's color and grayscale fields
     * as they are when the holder is created.
     */
    final class NotificationViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout notificationLayout;

        private final AppCompatImageView appIconView;
        private final AppCompatImageView largeIconView;
        private final TextView titleView;
        private final TextView timeView;
        private final TextView subtitleView;

        private final AppCompatImageButton actionButton1;
        private final AppCompatImageButton actionButton2;
        private final AppCompatImageButton actionButton3;
        private final AppCompatImageButton actionButton4;
        private final AppCompatImageButton actionButton5;
        private final AppCompatImageButton actionButton6;

        private final RelativeLayout remoteViewContainer;

        private final View actionsTab;

        /**
         * The row this holder was built from; onBindViewHolder reads it and only inflates a
         * replacement when it is null.
         */
        public View rowView;

        private final RelativeLayout remoteInputContainer;

        NotificationViewHolder(final View rowView) {
            super(rowView);

            // Lookups run once per holder; note that the small app icon is R.id.appIcon and the
            // large icon is R.id.iconApp.
            remoteViewContainer = rowView.findViewById(R.id.remoteView);
            remoteInputContainer = rowView.findViewById(R.id.remoteInputHolder);
            notificationLayout = rowView.findViewById(R.id.notifLayout);
            actionsTab = rowView.findViewById(R.id.actionsTab);

            appIconView = rowView.findViewById(R.id.appIcon);
            largeIconView = rowView.findViewById(R.id.iconApp);
            titleView = rowView.findViewById(R.id.tv_title);
            subtitleView = rowView.findViewById(R.id.tv_subtitle);
            timeView = rowView.findViewById(R.id.timeText);

            actionButton1 = rowView.findViewById(R.id.action1);
            actionButton2 = rowView.findViewById(R.id.action2);
            actionButton3 = rowView.findViewById(R.id.action3);
            actionButton4 = rowView.findViewById(R.id.action4);
            actionButton5 = rowView.findViewById(R.id.action5);
            actionButton6 = rowView.findViewById(R.id.action6);

            // Colors are applied only here, never in onBindViewHolder, so a recycled holder keeps
            // the colors it was created with.
            notificationLayout.setBackgroundColor(notifBackgroundColor);
            actionsTab.setBackgroundColor(notifBackgroundColor);
            titleView.setTextColor(notifTextColor);
            subtitleView.setTextColor(notifTextColor);
            timeView.setTextColor(notifTextColor);

            // Saturation 0 maps each pixel to a weighted gray, applied to the large and small
            // icons only, each with its own filter; when the flag is off no filter is set at all.
            if(useGrayscale) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                largeIconView.setColorFilter(filter);

                ColorMatrix matrix2 = new ColorMatrix();
                matrix2.setSaturation(0);

                ColorMatrixColorFilter filter2 = new ColorMatrixColorFilter(matrix2);
                appIconView.setColorFilter(filter2);
            }

            this.rowView = rowView;

            // A white tint behind custom RemoteViews content, which is inflated with the posting
            // app's own colors.
            remoteViewContainer.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));

            // setColorFilter with a single color tints every opaque pixel of the action icons
            // white, so each action shows as a white shape whatever its original colors.
            actionButton1.setColorFilter(Color.WHITE);
            actionButton2.setColorFilter(Color.WHITE);
            actionButton3.setColorFilter(Color.WHITE);
            actionButton4.setColorFilter(Color.WHITE);
            actionButton5.setColorFilter(Color.WHITE);
            actionButton6.setColorFilter(Color.WHITE);
        }
    }
}
