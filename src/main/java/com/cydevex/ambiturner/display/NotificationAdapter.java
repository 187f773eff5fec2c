/*
 * Shows status-bar notifications as rows of a RecyclerView inside a lockscreen overlay activity.
 * The constructor reads display settings from the default SharedPreferences,
 * onSharedPreferenceChanged keeps those fields current, and the nested view holder applies the
 * colors and grayscale filter once, when each row view is built. onBindViewHolder takes one of two
 * paths: it either inflates the notification's own content RemoteViews to fill the row, or it
 * fills the standard row with title, text, age, icons and up to six action buttons.
 * setNotifications replaces the backing list and redraws every row, and only a click on the first
 * action button can finish the overlay activity.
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
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;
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
 * Adapter that reads rows by position from the notifications list and also listens for preference
 * changes, so display settings can change without rebuilding it.
 */
public final class NotificationAdapter extends RecyclerView.Adapter implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private final Context context;
    /**
     * Finished from the first action button's click handler when that action opens an activity or
     * asks for input, so the overlay gets out of the way.
     */
    final LockscreenOverlayActivity activity;
    /**
     * Held by reference and replaced as a whole by setNotifications; a null list counts as empty
     * in getItemCount.
     */
    private List<StatusBarNotification> notifications;
    private LayoutInflater inflater;

    /**
     * The background and text colors and the grayscale flag are read only in the view holder
     * constructor, so they style holders as they are created.
     */
    private int notifBackgroundColor;
    private int notifTextColor;
    private boolean useGrayscale;
    private int iconColor;
    private boolean useColor;
    /**
     * When true, rows show the title but blank out the notification body text.
     */
    private boolean privateMode = false;

    public NotificationAdapter(List<StatusBarNotification> notifications, Context context, LockscreenOverlayActivity activity) {
        this.notifications = notifications;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.activity = activity;

        // Missing keys fall back to these defaults: private mode off, grayscale on, color off, and
        // the three colors taken from app color resources with no theme.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.privateMode = sharedPref.getBoolean("private_mode", false);
        this.notifBackgroundColor = sharedPref.getInt("notif_background_color", this.context.getResources().getColor(R.color.notif_background, null));
        this.notifTextColor = sharedPref.getInt("notif_text_color", this.context.getResources().getColor(R.color.silver, null));
        this.useGrayscale = sharedPref.getBoolean("use_grayscale",true);
        this.iconColor = sharedPref.getInt("icon_color", this.context.getResources().getColor(R.color.steel_blue, null));
        this.useColor = sharedPref.getBoolean("use_color",false);
    }

    // PendingIntent.isActivity() is hidden, so it is called reflectively; assume an activity if that fails
    private static boolean isActivityIntent(PendingIntent intent) {
        try {
            Method method = PendingIntent.class.getDeclaredMethod("isActivity");
            method.setAccessible(true);
            // The reflective result is unboxed into the boolean returned to the click handler.
            return (boolean)method.invoke(intent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any failure, such as the method being absent or access being refused, ends here, so the
        // caller treats the intent as an activity and closes the overlay.
        return true;
    }

    @Override
    public final int getItemCount() {
        // A null list yields zero rows instead of throwing.
        if(this.notifications != null) {
            return this.notifications.size();
        }
        return 0;
    }

    @Override
    public final NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; inflating against
        // the parent gives the row the parent's layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_notification, parent, false);
        return new NotificationViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates NotificationViewHolder.
        final NotificationViewHolder vh = (NotificationViewHolder)viewHolder;
        View view = vh.rowView;
        // rowView is set in the holder constructor; this fallback only supplies a view whose
        // context later reaches the package manager for the app icon.
        if (view == null) {
            view = this.inflater.inflate(R.layout.row_notification, null, false);
        }
        final StatusBarNotification sbn = this.notifications.get(position);
        final Notification n = sbn.getNotification();
        final Bundle extras = n.extras;
        final String packageName = sbn.getPackageName();
        final CharSequence title;
        final CharSequence titleExtra = extras.getCharSequence(Notification.EXTRA_TITLE);

        // A missing or empty title falls back to the posting app's label, and to "(unknown)" when
        // the package cannot be found, so the title row is never blank.
        if (titleExtra == null || titleExtra.length() == 0) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (final PackageManager.NameNotFoundException ignored) {
                ai = null;
            }
            title =  ai != null ? pm.getApplicationLabel(ai) : "(unknown)";
        } else
        {
            title = titleExtra;
        }

        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        // With no body text the title is repeated as the subtitle.
        if (text == null || text.length() == 0) {
            text = title;
        } else {
            if (packageName.equals("com.google.android.apps.inbox")) {
                Log.d("com.cydevex.ambiturner:", text.toString());
            }
        }
        Log.d("com.cydevex.ambiturner", packageName);
        final Icon smallIcon = n.getSmallIcon();
        // Post time in epoch milliseconds, boxed for the relative-time formatter.
        final Long when = n.when;
        final Icon largeIcon = n.getLargeIcon();
        // Non-null only when the posting app supplied a custom content view; it then replaces the
        // whole standard row.
        final RemoteViews rv = sbn.getNotification().contentView;

        // Custom content view supplied by the notification
        if (rv != null) {
            // Holders are recycled, so the view inflated for an earlier notification must be
            // removed before a new one is added.
            vh.remoteViewContainer.removeAllViews();
            vh.remoteViewContainer.setVisibility(View.VISIBLE);

            // Set up the layout to make full bleed
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // apply inflates the RemoteViews into a fresh view using the posting app's resources,
            // with no parent passed.
            vh.remoteViewContainer.addView(rv.apply(this.context, null), params);
            // Every standard part is hidden so only the custom view shows; the other branch
            // restores them, because a recycled holder may arrive with them hidden.
            vh.largeIconView.setVisibility(View.GONE);
            vh.notifLayout.setVisibility(View.GONE);
            vh.smallIconView.setVisibility(View.GONE);
            vh.remoteInputHolder.setVisibility(View.GONE);
            vh.actionsTab.setVisibility(View.GONE);


        } else {
            // Restores the parts a previous custom-view bind may have hidden and hides the custom
            // container.
            vh.actionsTab.setVisibility(View.VISIBLE);
            vh.remoteViewContainer.setVisibility(View.GONE);
            vh.largeIconView.setVisibility(View.VISIBLE);
            vh.notifLayout.setVisibility(View.VISIBLE);
            vh.smallIconView.setVisibility(View.VISIBLE);

            Bitmap bitmapIcon = null;

            // The app icon stands in for the large icon only when the notification has none of its
            // own.
            if (largeIcon == null) {
                try {
                    PackageManager mgr = view.getContext().getPackageManager();
                    Drawable targetDrawable = mgr.getApplicationIcon(packageName);

                    // A BitmapDrawable's bitmap is used directly without copying or redrawing.
                    if (targetDrawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) targetDrawable;
                        Bitmap bitmap = bitmapDrawable.getBitmap();
                        if (bitmap != null) {
                            bitmapIcon = bitmapDrawable.getBitmap();
                        }
                    }
                    // Other drawable kinds are drawn onto a new bitmap at their intrinsic size,
                    // for example 96 by 96 gives a 96 by 96 ARGB bitmap; a drawable reporting zero
                    // or negative size gets a 1 by 1 bitmap, since createBitmap rejects
                    // non-positive dimensions.
                    if (bitmapIcon == null) {
                        if (targetDrawable.getIntrinsicWidth() <= 0 || targetDrawable.getIntrinsicHeight() <= 0) {
                            bitmapIcon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        } else {
                            bitmapIcon = Bitmap.createBitmap(targetDrawable.getIntrinsicWidth(), targetDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        }
                        Canvas canvas = new Canvas(bitmapIcon);
                        targetDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        targetDrawable.draw(canvas);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    bitmapIcon = null;
                }
            }

            if (title != null) {
                // Age text derives from the notification's post time.
                vh.timeView.setText(TimeAgo.timeAgo(when));
                vh.titleView.setText(title);
                // Private mode hides only the body text; title, time and icons still show.
                if (!this.privateMode) {
                    vh.subtitleView.setText(text.toString());
                } else {
                    vh.subtitleView.setText("");
                }
                vh.smallIconView.setImageIcon(smallIcon);
                // Chooses the large icon in order: the notification's own large icon, then the app
                // icon bitmap, and otherwise none.
                if (largeIcon == null) {
                    if (bitmapIcon != null) {
                        vh.largeIconView.setImageBitmap(bitmapIcon);
                        vh.largeIconView.setVisibility(View.VISIBLE);
                    } else {
                        vh.smallIconView.setImageIcon(smallIcon);
                        // INVISIBLE rather than GONE keeps the icon's space, so the text column
                        // keeps its position.
                        vh.largeIconView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    vh.largeIconView.setVisibility(View.VISIBLE);
                    vh.largeIconView.setImageIcon(largeIcon);
                }
            }

            // Hiding all six first means a recycled row does not keep buttons from an earlier
            // notification that had more actions.
            vh.actionButton1.setVisibility(View.GONE);
            vh.actionButton2.setVisibility(View.GONE);
            vh.actionButton3.setVisibility(View.GONE);
            vh.actionButton4.setVisibility(View.GONE);
            vh.actionButton5.setVisibility(View.GONE);
            vh.actionButton6.setVisibility(View.GONE);

            vh.remoteInputHolder.setVisibility(View.GONE);

            // Actions beyond the sixth push the counter past 6 and match no branch, so a
            // notification with eight actions shows only buttons one to six.
            if (n.actions != null) {
                int i = 0;
                for (final Notification.Action action : n.actions) {
                    // The slot counter advances before the icon check, so an action with no icon
                    // still takes its slot. Its button is shown with the icon and listener of an
                    // earlier bind cleared.
                    i++;
                    if (i == 1) {
                        vh.actionButton1.setVisibility(View.VISIBLE);
                        if (action.getIcon() == null) {
                            vh.actionButton1.setImageIcon(null);
                            vh.actionButton1.setOnClickListener(null);
                            continue;
                        }
                        try {
                            // action.icon is a resource id resolved in the posting package; if
                            // this step or the listener setup throws, the exception is dropped and
                            // the button stays visible.
                            vh.actionButton1.setImageIcon(Icon.createWithResource(sbn.getPackageName(), action.icon));
                            vh.actionButton1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Remote inputs are read at click time, only to decide whether
                                    // the overlay should close.
                                    final RemoteInput[] remoteInputs = action.getRemoteInputs();

                                    // Send the intent; close the overlay if it opens an activity or expects input

                                    try {
                                        action.actionIntent.send();
                                        if (isActivityIntent(action.actionIntent)
                                                || (remoteInputs != null) && remoteInputs.length > 0) {
                                            activity.finish();
                                        }
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }

                    } else if (i == 2) {
                        // Buttons two to six only send their intent; unlike the first, they never
                        // close the overlay whatever the action does.
                        vh.actionButton2.setVisibility(View.VISIBLE);
                        if (action.getIcon() == null) {
                            vh.actionButton2.setImageIcon(null);
                            vh.actionButton2.setOnClickListener(null);
                            continue;
                        }
                        try {
                            vh.actionButton2.setImageIcon(Icon.createWithResource(sbn.getPackageName(), action.icon));
                            vh.actionButton2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    try {
                                        // CanceledException means the posting app has cancelled
                                        // this PendingIntent; it is printed and the click does
                                        // nothing else.
                                        action.actionIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e ) {}
                    } else if (i == 3) {
                        vh.actionButton3.setVisibility(View.VISIBLE);
                        if (action.getIcon() == null) {
                            vh.actionButton3.setImageIcon(null);
                            vh.actionButton3.setOnClickListener(null);
                            continue;
                        }
                        try {
                            vh.actionButton3.setImageIcon(Icon.createWithResource(sbn.getPackageName(), action.icon));
                            vh.actionButton3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    try {
                                        action.actionIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception ignored) { }
                    } else if (i == 4) {
                        vh.actionButton4.setVisibility(View.VISIBLE);
                        if (action.getIcon() == null) {
                            vh.actionButton4.setImageIcon(null);
                            vh.actionButton4.setOnClickListener(null);
                            continue;
                        }
                        try {
                            vh.actionButton4.setImageIcon(Icon.createWithResource(sbn.getPackageName(), action.icon));
                            vh.actionButton4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    try {
                                        action.actionIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception ignored) { }
                    } else if (i == 5) {
                        vh.actionButton5.setVisibility(View.VISIBLE);
                        if (action.getIcon() == null) {
                            vh.actionButton5.setImageIcon(null);
                            vh.actionButton5.setOnClickListener(null);
                            continue;
                        }
                        try {
                            vh.actionButton5.setImageIcon(Icon.createWithResource(sbn.getPackageName(), action.icon));
                            vh.actionButton5.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    try {
                                        action.actionIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception ignored) { }
                    } else if (i == 6) {
                        vh.actionButton6.setVisibility(View.VISIBLE);
                        if (action.getIcon() == null) {
                            vh.actionButton6.setImageIcon(null);
                            vh.actionButton6.setOnClickListener(null);
                            continue;
                        }
                        try {
                            vh.actionButton6.setImageIcon(Icon.createWithResource(sbn.getPackageName(), action.icon));
                            vh.actionButton6.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    try {
                                        action.actionIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception ignored) { }
                    }
                }
            }
        }
    }

    /**
     * Must run on the main thread like any RecyclerView update; notifyDataSetChanged rebinds every
     * visible row without computing a diff.
     */
    public final void setNotifications(List<StatusBarNotification> notifications){
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not listed leave the fields unchanged, and the defaults match the constructor's so
        // a removed key resets to the same value.
        switch (key) {
            case "private_mode":
                this.privateMode = sharedPreferences.getBoolean(key, false);
                break;
            // Color and grayscale changes land in the fields only, so they style holders created
            // after this point, not rows already built.
            case "notif_background_color":
                this.notifBackgroundColor = sharedPreferences.getInt("notif_background_color", this.context.getResources().getColor(R.color.notif_background, null));
                break;
            case "notif_text_color":
                this.notifTextColor = sharedPreferences.getInt("notif_text_color", this.context.getResources().getColor(R.color.silver, null));
                break;
            case "use_grayscale":
                this.useGrayscale = sharedPreferences.getBoolean("use_grayscale", true);
                break;
            case "icon_color":
                this.iconColor = sharedPreferences.getInt("icon_color", this.context.getResources().getColor(R.color.steel_blue, null));
                break;
            case "use_color":
                this.useColor = sharedPreferences.getBoolean("use_color", false);
                break;
        }
    }

    /**
     * Inner rather than static so its constructor can read the adapter's current color and
     * grayscale fields.
     */
    final class NotificationViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView timeView;
        private final AppCompatImageView smallIconView;
        private final AppCompatImageView largeIconView;
        private final AppCompatImageButton actionButton1;
        private final AppCompatImageButton actionButton2;
        private final AppCompatImageButton actionButton3;
        private final AppCompatImageButton actionButton4;
        private final AppCompatImageButton actionButton5;
        private final AppCompatImageButton actionButton6;

        private final RelativeLayout remoteViewContainer;
        private final RelativeLayout remoteInputHolder;
        private final RelativeLayout notifLayout;
        private final View actionsTab;

        /**
         * Points at the inflated row; onBindViewHolder reads it to get a context.
         */
        public View rowView;

        NotificationViewHolder(View v) {
            super(v);
            this.remoteViewContainer = v.findViewById(R.id.remoteView);
            this.remoteInputHolder = v.findViewById(R.id.remoteInputHolder);
            this.notifLayout = v.findViewById(R.id.notifLayout);
            this.actionsTab = v.findViewById(R.id.actionsTab);

            this.smallIconView = v.findViewById(R.id.appIcon);
            this.largeIconView = v.findViewById(R.id.iconApp);
            this.titleView = v.findViewById(R.id.tv_title);
            this.subtitleView = v.findViewById(R.id.tv_subtitle);
            this.timeView = v.findViewById(R.id.timeText);
            this.actionButton1 = v.findViewById(R.id.action1);
            this.actionButton2 = v.findViewById(R.id.action2);
            this.actionButton3 = v.findViewById(R.id.action3);
            this.actionButton4 = v.findViewById(R.id.action4);
            this.actionButton5 = v.findViewById(R.id.action5);
            this.actionButton6 = v.findViewById(R.id.action6);

            // Styling is applied once per holder, so rebinding a recycled holder keeps the colors
            // it was built with.
            this.notifLayout.setBackgroundColor(notifBackgroundColor);
            this.actionsTab.setBackgroundColor(notifBackgroundColor);
            this.titleView.setTextColor(notifTextColor);
            this.subtitleView.setTextColor(notifTextColor);
            this.timeView.setTextColor(notifTextColor);

            // Saturation zero turns both icon views grayscale; each view gets its own filter
            // instance.
            if(useGrayscale){
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                this.largeIconView.setColorFilter(filter);

                ColorMatrix matrix2 = new ColorMatrix();
                matrix2.setSaturation(0);
                ColorMatrixColorFilter filter2 = new ColorMatrixColorFilter(matrix2);
                this.smallIconView.setColorFilter(filter2);
            }

            rowView = v;
            // 0xffffffff is opaque white, used to tint the custom-view container and every action
            // button icon.
            this.remoteViewContainer.setBackgroundTintList(ColorStateList.valueOf(0xffffffff));
            this.actionButton1.setColorFilter(0xffffffff);
            this.actionButton2.setColorFilter(0xffffffff);
            this.actionButton3.setColorFilter(0xffffffff);
            this.actionButton4.setColorFilter(0xffffffff);
            this.actionButton5.setColorFilter(0xffffffff);
            this.actionButton6.setColorFilter(0xffffffff);
        }
    }
}
