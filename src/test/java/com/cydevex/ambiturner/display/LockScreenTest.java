/*
 * Robolectric tests check that the lock-screen view and the overlay activity list the
 * notifications held by the notification listener service, react to local broadcasts, send cancel
 * commands and follow preferences. setUp posts a sticky battery broadcast before creating the
 * service, then keeps the service's own notifications list as shown. Tests fill that list directly
 * and announce changes with a local updateView broadcast. Cancel broadcasts are captured in
 * cancels by a receiver that setUp registers and tearDown removes before the service is destroyed.
 */
package com.cydevex.ambiturner.display;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Icon;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydevex.ambiturner.R;
import com.cydevex.ambiturner.WakeNotificationListenerService;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WakeNotificationListenerService> listener;
    /**
     * The same list object as the service's notifications field, so adding to it changes what both
     * screens display once they are refreshed.
     */
    private List<StatusBarNotification> shown;
    /**
     * Filled in delivery order, so tests check commands by index: the first cancel at 0, the next
     * at 1.
     */
    private final List<Intent> cancels = new ArrayList<>();
    /**
     * Records each intent sent for the cancel action registered in setUp.
     */
    private final BroadcastReceiver cancelRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancels.add(intent);
        }
    };

    @Before
    public void setUp() {
        // Sticky, so any later receiver for ACTION_BATTERY_CHANGED gets it at once; level 57 of
        // scale 100 is what the first test expects to read as "57%".
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 57);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);
        listener = Robolectric.buildService(WakeNotificationListenerService.class).create();
        // Runs the main-looper work queued by create before the service's list is read.
        idle();
        shown = listener.get().notifications;
        LocalBroadcastManager.getInstance(app).registerReceiver(cancelRecorder,
                new IntentFilter("com.dream.notificaion.cancel.Notification"));
    }

    @After
    public void tearDown() {
        // Removed here so a recorder from one test cannot collect cancels sent in the next.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(cancelRecorder);
        listener.destroy();
    }

    /**
     * Advances the paused main looper by one second of fake time, running posted and delayed tasks
     * due in that span.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * For example, "updateView" is sent as "com.cydevex.ambiturner.updateView"; idling afterwards
     * lets the receivers run before the caller asserts.
     */
    private void local(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.cydevex.ambiturner." + action));
        idle();
    }

    /**
     * Sets only the title and text extras; a null argument is stored as a null extra, which
     * checkRows uses for its fallback rows.
     */
    private static Notification notif(String title, String text) {
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        return n;
    }

    private static StatusBarNotification sbn(String pkg, Notification n) {
        // Every row gets id 1, no tag and uid 0, so rows built here differ only in package and
        // notification content.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0);
    }

    private List<View> windows() {
        // The views currently added through the window manager, used to tell whether a screen is
        // showing.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * True when any registered receiver filters for ACTION_DATE_CHANGED; the first test treats
     * this as a sign that the shown view is watching for date changes.
     */
    private boolean dateReceiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(Intent.ACTION_DATE_CHANGED)) return true;
        }
        return false;
    }

    @Test
    public void lockScreenShowsDateBatteryAndListAndHidesOnRemoveView() {
        LockScreenView view = new LockScreenView(app);
        // The battery percentage is already filled in at construction, before show is called.
        assertEquals("57%", ((TextView) view.findViewById(R.id.percentText)).getText().toString());
        view.show();
        idle();
        assertTrue(windows().contains(view));
        assertTrue(dateReceiverRegistered());
        shown.add(sbn(app.getPackageName(), notif("a", "b")));
        shown.add(sbn(app.getPackageName(), notif("c", "d")));
        RecyclerView list = view.findViewById(R.id.scroll);
        // Rows added to shown appear only after the updateView broadcast: none before it, two
        // after it.
        assertEquals(0, list.getChildCount());
        local("updateView");
        assertEquals(2, list.getChildCount());

        // Expected text is today's date in the default locale's FULL date format.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(new Date()),
                ((TextView) view.findViewById(R.id.tv_date)).getText().toString());
        local("removeView");
        assertFalse(windows().contains(view));
        assertFalse(dateReceiverRegistered());
        // Showing again after a removal, then removing again, checks that the view can go through
        // a second show and remove cycle.
        view.show();
        idle();
        local("removeView");
        assertFalse(windows().contains(view));
    }

    @Test
    public void swipeLeftAndDropLeftSendCancelCommands() {
        // Added before the view is built, so the list displays them without any updateView
        // broadcast.
        shown.add(sbn(app.getPackageName(), notif("a", "b")));
        shown.add(sbn(app.getPackageName(), notif("c", "d")));
        LockScreenView view = new LockScreenView(app);
        view.show();
        idle();
        RecyclerView list = view.findViewById(R.id.scroll);
        // Row at position 1 is the one swiped, and that position is what the cancel intent must
        // carry.
        View row = list.getChildAt(1);
        int y = row.getTop() + row.getHeight() / 2;
        // The swipe starts 5 px inside the right edge and moves left in ten equal steps of x/10,
        // 10 ms apart; with a width of 100, x is 95 and the moves go 85.5, 76, … 0.
        int x = list.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
        idle();
        // The swipe yields exactly one cancel broadcast, a cancel_last command with position 1.
        assertEquals(1, cancels.size());
        assertEquals("cancel_last", cancels.get(0).getStringExtra("command"));
        assertEquals(1, cancels.get(0).getIntExtra("position", -1));

        // A drop on dragLeft sends cancel_all as the second captured intent and also removes the
        // view.
        view.findViewById(R.id.dragLeft).dispatchDragEvent(
                DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        idle();
        assertEquals("cancel_all", cancels.get(1).getStringExtra("command"));
        assertFalse(windows().contains(view));
    }

    @Test
    public void clockAndDateColoursFollowPreferences() {
        // commit writes synchronously, so the constructor already reads these colours.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("clock_color", 0xff112233).putInt("date_color", 0xff445566).commit();
        LockScreenView view = new LockScreenView(app);
        TextView time = view.findViewById(R.id.tv_time), date = view.findViewById(R.id.tv_date);
        assertEquals(0xff112233, time.getCurrentTextColor());
        assertEquals(0xff445566, date.getCurrentTextColor());
        // Colours change after construction without rebuilding the view, so it must react to
        // preference changes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("clock_color", 0xff778899).putInt("date_color", 0xffaabbcc).commit();
        assertEquals(0xff778899, time.getCurrentTextColor());
        assertEquals(0xffaabbcc, date.getCurrentTextColor());
    }

    @Test
    public void overlayListsNotificationsAndFollowsCommands() {
        shown.add(sbn(app.getPackageName(), notif("a", "b")));
        shown.add(sbn(app.getPackageName(), notif("c", "d")));
        // setup drives the activity through create, start and resume.
        LockscreenOverlayActivity activity = Robolectric.buildActivity(LockscreenOverlayActivity.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.overlayNotificationList);
        assertEquals(2, list.getChildCount());
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the flag checks only keep-screen-on and ignores the other window flags.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        // letScreenGoOff only clears keep-screen-on and leaves the activity running; removeView is
        // what finishes it.
        local("letScreenGoOff");
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);
        assertFalse(activity.isFinishing());
        local("removeView");
        assertTrue(activity.isFinishing());
    }

    /**
     * Replaces shown with one notification carrying a single "Go" action for pi, refreshes, then
     * clicks action1 on a freshly bound row 0.
     */
    private void clickFirstAction(RecyclerView list, PendingIntent pi) {
        Notification n = notif("t", "x");
        n.actions = new Notification.Action[] {new Notification.Action.Builder(
                Icon.createWithResource(app, R.drawable.ic_stat_name), "Go", pi).build()};
        shown.clear();
        shown.add(sbn(app.getPackageName(), n));
        local("updateView");
        bind(list, 0).findViewById(R.id.action1).performClick();
        idle();
    }

    @Test
    public void overlayFinishesAfterInteractiveFirstAction() {
        LockscreenOverlayActivity activity = Robolectric.buildActivity(LockscreenOverlayActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.overlayNotificationList);
        // A broadcast PendingIntent leaves the overlay open; only the activity PendingIntent in
        // the second click finishes it.
        clickFirstAction(list, PendingIntent.getBroadcast(app, 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE));
        assertFalse(activity.isFinishing());
        clickFirstAction(list, PendingIntent.getActivity(app, 0, new Intent("y"), PendingIntent.FLAG_IMMUTABLE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockScreenHidesAfterInteractiveFirstAction() {
        LockScreenView view = new LockScreenView(app);
        view.show();
        idle();
        RecyclerView list = view.findViewById(R.id.scroll);
        // As with the overlay, the broadcast action keeps the view in the window and the activity
        // action hides it.
        clickFirstAction(list, PendingIntent.getBroadcast(app, 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE));
        assertTrue(windows().contains(view));
        clickFirstAction(list, PendingIntent.getActivity(app, 0, new Intent("y"), PendingIntent.FLAG_IMMUTABLE));
        assertFalse(windows().contains(view));
    }

    /**
     * Installs a fake package labelled "Gadget", then posts five notifications: no title or text,
     * an uninstalled package with empty title, two actions, a custom contentView, and an action
     * without an icon. These cover the adapter's fallback and layout cases.
     */
    private void checkRows(RecyclerView list) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.gadget";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Gadget";
        shadowOf(app.getPackageManager()).installPackage(info);
        Notification two = notif("T", "X");
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        Notification.Action action = new Notification.Action.Builder(
                Icon.createWithResource(app, R.drawable.ic_stat_name), "A", pi).build();
        two.actions = new Notification.Action[] {action, action};
        Notification custom = notif("C", "D");
        custom.contentView = new RemoteViews(app.getPackageName(), R.layout.battery_notification_layout);
        shown.clear();
        shown.add(sbn("com.example.gadget", notif(null, null)));
        shown.add(sbn("com.example.missing", notif("", null)));
        shown.add(sbn(app.getPackageName(), two));
        shown.add(sbn(app.getPackageName(), custom));
        Notification bare = notif("B", "Y");
        bare.actions = new Notification.Action[] {new Notification.Action.Builder((Icon) null, "B", pi).build()};
        shown.add(sbn(app.getPackageName(), bare));
        local("updateView");

        // With null title and text, both lines fall back to the installed app's label.
        assertEquals("Gadget|Gadget", text(list, 0));
        // An empty title from a package that is not installed gives "(unknown)" on both lines.
        assertEquals("(unknown)|(unknown)", text(list, 1));
        assertEquals("T|X", text(list, 2));
        View row = bind(list, 2);
        // Six action slots: only as many are visible as the notification has actions, here the
        // first two.
        int[] ids = {R.id.action1, R.id.action2, R.id.action3, R.id.action4, R.id.action5, R.id.action6};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, row.findViewById(ids[i]).getVisibility());
        }
        row = bind(list, 3);
        // A custom contentView hides the standard layout and shows the remote view in its place.
        assertEquals(View.GONE, row.findViewById(R.id.notifLayout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.remoteView).getVisibility());
        // One holder is bound to position 2 and then to position 4. Its first button must lose the
        // icon from the earlier bind and react to no click, since performClick returns false when
        // no listener is set.
        RecyclerView.ViewHolder reused = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(reused, 2);
        list.getAdapter().onBindViewHolder(reused, 4);
        ImageView bareButton = reused.itemView.findViewById(R.id.action1);
        assertEquals(View.VISIBLE, bareButton.getVisibility());
        assertNull(bareButton.getDrawable());
        assertFalse(bareButton.performClick());

        // Private mode blanks the subtitle but keeps the title, and notif_text_color is applied to
        // the title.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("private_mode", true).putInt("notif_text_color", 0xff123456).commit();
        assertEquals("T|", text(list, 2));
        assertEquals(0xff123456, ((TextView) bind(list, 2).findViewById(R.id.tv_title)).getCurrentTextColor());
    }

    /**
     * Binds a new holder of view type 0 outside the list, so any position can be checked whether
     * or not it is laid out as a child.
     */
    private static View bind(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder vh = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(vh, position);
        return vh.itemView;
    }

    /**
     * Returns "title|subtitle" for the row at position, for example "T|X".
     */
    private static String text(RecyclerView list, int position) {
        View row = bind(list, position);
        return ((TextView) row.findViewById(R.id.tv_title)).getText() + "|"
                + ((TextView) row.findViewById(R.id.tv_subtitle)).getText();
    }

    @Test
    public void lockScreenRows() {
        LockScreenView view = new LockScreenView(app);
        view.show();
        idle();
        checkRows((RecyclerView) view.findViewById(R.id.scroll));
        view.hide();
        idle();
    }

    @Test
    public void overlayRows() {
        checkRows((RecyclerView) Robolectric.buildActivity(LockscreenOverlayActivity.class).setup().get()
                .findViewById(R.id.overlayNotificationList));
    }
}
