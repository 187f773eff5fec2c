/*
 * Builds a full-screen ambient lock view that shows a clock and date colored from preferences, a
 * battery arrow with a percentage, a swipeable notification list, camera and flashlight buttons,
 * and a drag handle with drop targets. Notifications come from the listener service's live list,
 * pulled on each attach and whenever the local "updateView" command arrives, and are handed to the
 * adapter through setNotifications. Swipes and drops go out as local broadcasts carrying "command"
 * and "position" extras, and most gestures then call hide(). onAttachedToWindow and
 * onDetachedFromWindow pair up the command receiver, the date receiver and the torch callback, so
 * a detach must always follow an attach.
 */
package com.cydevex.ambiturner.display;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydevex.ambiturner.ProgressArrowRenderer;
import com.cydevex.ambiturner.R;
import com.cydevex.ambiturner.WakeNotificationListenerService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LockScreenView extends AmbientDisplayView implements SharedPreferences.OnSharedPreferenceChangeListener,
        NotificationActionListener {
    /**
     * The constructor's context, kept for registering receivers, getting system services and
     * starting activities.
     */
    private Context context2;
    private ImageView batteryView;
    /**
     * Null until the first attach, which builds it with createAndRender; later attaches reuse it
     * through render. The constructor draws its first arrow with a separate local renderer.
     */
    private ProgressArrowRenderer batteryRenderer;
    private boolean enabled = true;
    private View dragMiddleView;
    private ImageView dragLeftView, dragRightView;
    private View dragMiddleLayout;
    private RecyclerView notificationList;
    private DateFormat dateFormat;
    private TextView timeView, dateView;
    /**
     * dateFilter holds system date and timezone actions for the context receiver, and intentFilter
     * holds the three local command actions; both are used only on attach.
     */
    private IntentFilter dateFilter, intentFilter;
    private NotificationAdapter2 adapter;

    BroadcastReceiver commandReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the torch state reported to torchCallback, and the flashlight button asks for the
     * opposite. It only changes while the view is attached.
     */
    private boolean torchOn = false;
    public LockScreenView(Context context) {
        super(context);
        // Listens for local commands from inside the app. It is registered in onAttachedToWindow
        // and unregistered in onDetachedFromWindow.
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.cydevex.ambiturner.removeView")) {
                    hide();
                }
                else if (intent.getAction().equals("com.cydevex.ambiturner.updateView")) {
                    // When the service has no instance, only the adapter's current list is
                    // redrawn.
                    WakeNotificationListenerService service = WakeNotificationListenerService.getInstance();
                    if(service != null)
                        setNotifications(service.notifications);
                    else
                        refreshNotifications();
                }
                else if (intent.getAction().equals("com.cydevex.ambiturner.letScreenGoOff")) {

                }
            }
        };
        context2 = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added as a child, so the findViewById calls below
        // search this layout.
        View view = inflater.inflate(R.layout.activity_locascreen, null);
        addView(view);
        dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL);

        timeView = findViewById(R.id.tv_time);
        dateView = findViewById(R.id.tv_date);
        dragMiddleView = findViewById(R.id.dragMiddle);
        dragLeftView = findViewById(R.id.dragLeft);
        dragRightView = findViewById(R.id.dragRight);
        notificationList = findViewById(R.id.scroll);
        dragMiddleLayout = findViewById(R.id.dragMiddle_22);
        batteryView = findViewById(R.id.batteryView);
        // Passing a null receiver returns the last sticky battery intent without registering
        // anything.
        Intent batteryStatus = context2.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level over scale as a percentage, for example level 45 and scale 100 give 45.0, and
        // level 3 and scale 4 give 75.0. The value is cast to int for both the arrow and the text.
        float batteryState = level / (float) scale * 100.0f;

        ProgressArrowRenderer progressArrowRenderer = new ProgressArrowRenderer();
        Bitmap arrowBitmap = progressArrowRenderer.createAndRender((int) batteryState, isCharging, true);
        batteryView.setImageBitmap(arrowBitmap);
        TextView percentText = findViewById(R.id.percentText);
        percentText.setText((int) batteryState + "%");

        // Only the left target and the middle layout accept drops. The right view is only shown
        // and hidden.
        dragLeftView.setOnDragListener(leftDragListener);
        dragMiddleLayout.setOnDragListener(middleDragListener);


        dateFilter = new IntentFilter();
        dateFilter.addAction(Intent.ACTION_DATE_CHANGED);
        dateFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Date and timezone changes re-run updateDate so the full-format date line stays current
        // while the view is attached. The time line is not touched here.

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (direction == ItemTouchHelper.LEFT) {
                    // The adapter position can be RecyclerView.NO_POSITION (-1) while the layout
                    // is updating, and it is sent as is.
                    int pos = viewHolder.getAdapterPosition();
                    Intent intent = new Intent();
                    intent.putExtra("command", "cancel_last");
                    intent.putExtra("position", pos);
                    intent.setAction("com.dream.notificaion.cancel.Notification");
                    // localBroadcastManager is assigned at the end of the constructor; this runs
                    // only on a later swipe, so it is set by then. A left swipe sends the position
                    // as an int and leaves the view shown.
                    localBroadcastManager.sendBroadcast(intent);
                } else if (direction == ItemTouchHelper.RIGHT) {
                    Log.d(context2.getPackageName(), "Swipe right " );
                    int pos = viewHolder.getAdapterPosition();
                    Log.d(context2.getPackageName(), "pos " + pos);
                    Intent intent = new Intent("com.dream.notificaion.cancel.Notification");
                    intent.putExtra("command", "goto");
                    intent.putExtra("position", pos);
                    // A right swipe asks for the notification to be opened, then hides the lock
                    // view.
                    localBroadcastManager.sendBroadcast(intent);
                    hide();
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(notificationList);

        // Start with an empty notification list
        adapter = new NotificationAdapter2(new CopyOnWriteArrayList<>(), context2, this);
        notificationList.setAdapter(adapter);
        // The adapter is a preference listener itself, on the same default preferences as this
        // view.
        PreferenceManager.getDefaultSharedPreferences(context2).registerOnSharedPreferenceChangeListener(adapter);

        // notify the adapter's observers that the data changed
        adapter.notifyDataSetChanged();
        notificationList.setLayoutManager(new LinearLayoutManager(context2));

        findViewById(R.id.cameraButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The secure still-image camera is started only if some activity resolves the
                // intent, but the view hides either way.
                Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
                if (intent.resolveActivity(context2.getPackageManager()) != null) {
                    context2.startActivity(intent);
                }
                hide();
            }
        });

        findViewById(R.id.flashlightButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraManager cameraManager = (CameraManager) context2.getSystemService(Context.CAMERA_SERVICE);
                try {
                    // Uses the first camera id and asks for the opposite of the last torch state
                    // reported to torchCallback. An access failure is only printed.
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, !torchOn);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        });

        updateDate();
        dragMiddleView.setTag("icon bitmap");
        dragMiddleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag carries an empty clip, and the view itself is the local state. API 24
                // and above use startDragAndDrop, older releases use startDrag.
                ClipData data = ClipData.newPlainText("", "");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    v.startDragAndDrop(data, new View.DragShadowBuilder(v), v,
                            0);
                } else {
                    v.startDrag(data, new View.DragShadowBuilder(v), v, 0);
                }
                // Every touch event that reaches this listener starts a drag and is consumed.
                return true;
            }
        });

        dragMiddleView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v,  DragEvent event) {
                switch (event.getAction()) {
                    // Returning true below for DRAG_STARTED keeps this view receiving the later
                    // events of the same drag.
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Show the drop targets
                        dragLeftView.setVisibility(View.VISIBLE);
                        dragRightView.setVisibility(View.VISIBLE);
                        break;
                    // No break here, so DRAG_ENDED also runs the ENTERED case and makes the middle
                    // handle visible again after hiding both targets.
                    case DragEvent.ACTION_DRAG_ENDED:
                        dragLeftView.setVisibility(View.GONE);
                        dragRightView.setVisibility(View.GONE);
                    case DragEvent.ACTION_DRAG_ENTERED:
                        dragMiddleView.setVisibility(View.VISIBLE);
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        // INVISIBLE keeps the handle's space in the layout while the drag is
                        // outside it.
                        dragMiddleView.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Colors are applied once now and again on each change through onSharedPreferenceChanged.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        applyClockColor(prefs);
        applyDateColor(prefs);
        // Created after all the listeners because they only use it when an event fires later.
        localBroadcastManager = LocalBroadcastManager.getInstance(context2);
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.cydevex.ambiturner.removeView");
        intentFilter.addAction("com.cydevex.ambiturner.updateView");
        intentFilter.addAction("com.cydevex.ambiturner.letScreenGoOff");
    }

    private void applyClockColor(SharedPreferences prefs) {
        // The resource color is the default when "clock_color" has never been saved.
        int clockColor = prefs.getInt("clock_color", getResources().getColor(R.color.steel_blue, null));
        timeView.setTextColor(clockColor);
    }

    private void applyDateColor(SharedPreferences prefs) {
        // The resource color is the default when "date_color" has never been saved.
        int dateColor = prefs.getInt("date_color", getResources().getColor(R.color.silver, null));
        dateView.setTextColor(dateColor);
    }
    /**
     * Redraws the adapter's current list without replacing it.
     */
    public void refreshNotifications(){
        adapter.notifyDataSetChanged();
    }


    private OnDragListener middleDragListener = new OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                // A drop on the middle layout hides the view and then falls through into
                // DRAG_ENDED, which hides the side targets and restores the handle.
                case DragEvent.ACTION_DROP:
                    if (v.getId() == R.id.dragMiddle_22) {
                        hide();
                    } else {
                        break;
                    }
                case DragEvent.ACTION_DRAG_ENDED:
                    dragLeftView.setVisibility(View.GONE);
                    dragRightView.setVisibility(View.GONE);
                    dragMiddleView.setVisibility(View.VISIBLE);
                default:
                    break;
            }
            return true;
        }
    };
    private OnDragListener leftDragListener = new OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                // A drop on the left target sends "cancel_all" with the position as the String
                // "100", unlike the int sent by a swipe. It then hides and falls through to the
                // same visibility reset.
                case DragEvent.ACTION_DROP:
                    if (v.getId() == R.id.dragLeft) {
                        Intent intent = new Intent();
                        intent.putExtra("command", "cancel_all");
                        intent.putExtra("position", "100");
                        intent.setAction("com.dream.notificaion.cancel.Notification");
                        localBroadcastManager.sendBroadcast(intent);
                        hide();
                    } else {
                        break;
                    }
                case DragEvent.ACTION_DRAG_ENDED:
                    dragLeftView.setVisibility(View.GONE);
                    dragRightView.setVisibility(View.GONE);
                    dragMiddleView.setVisibility(View.VISIBLE);
                default:
                    break;
            }
            return true;
        }
    };

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hide();
        }
    };

    /**
     * Registered on the context during attach and unregistered on detach.
     */
    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_DATE_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                updateDate();
            }
        }
    };

    /**
     * The date text is built on the calling thread, and the view is updated through post so the
     * change runs on the UI thread, including calls from a broadcast.
     */
    public void updateDate() {
        Calendar calendar = Calendar.getInstance();
        final String dateText = dateFormat.format(calendar.getTime());
        post(new Runnable() {
            @Override
            public void run() {
                dateView.setText(dateText);
            }
        });
    }

    /**
     * Registered with a null handler, so callbacks arrive on the looper of the registering thread,
     * which for onAttachedToWindow is the UI thread.
     */
    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback () {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                super.onTorchModeChanged(cameraId, enabled);
                // Keeps torchOn in step with the torch even when another app changes it.
                torchOn = enabled;
            }

            @Override
            public void onTorchModeUnavailable(String cameraId) {
                super.onTorchModeUnavailable(cameraId);
            }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The same receivers are unregistered in onDetachedFromWindow, and unregistering one that
        // was never registered throws.
        localBroadcastManager.registerReceiver(commandReceiver, intentFilter);
        context2.registerReceiver(timeChangeReceiver, dateFilter);
        updateDate();
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context2.registerReceiver(null, batteryFilter);
        // Reads the sticky battery intent again so each attach shows the current level and
        // charging state.
        boolean isCharging = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING;
        float batteryState = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100;
        // The first attach creates the renderer; later attaches redraw with the existing one.
        if (batteryRenderer == null) {
            batteryRenderer = new ProgressArrowRenderer();
            ImageView batteryView = findViewById(R.id.batteryView);
            Bitmap arrowBitmap = batteryRenderer.createAndRender((int) batteryState, isCharging, true);
            batteryView.setImageBitmap(arrowBitmap);
            TextView percentText = findViewById(R.id.percentText);
            percentText.setText((int) batteryState + "%");
        }
        else {
            ImageView batteryView = findViewById(R.id.batteryView);
            Bitmap arrowBitmap = batteryRenderer.render((int) batteryState, isCharging, true);
            batteryView.setImageBitmap(arrowBitmap);
            TextView percentText = findViewById(R.id.percentText);
            percentText.setText((int) batteryState + "%");
        }
        // Pulls the newest notifications each time the view is shown.
        WakeNotificationListenerService service = WakeNotificationListenerService.getInstance();
        if(service != null )
            setNotifications(service.notifications);
        else
            refreshNotifications();
        CameraManager cameraManager = (CameraManager) context2.getSystemService(Context.CAMERA_SERVICE);

        // On registration the camera service reports the current torch state, which sets torchOn
        // before the button is used.
        cameraManager.registerTorchCallback(torchCallback, null);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The registrations made on attach end here. The preference listeners stay registered.
        localBroadcastManager.unregisterReceiver(commandReceiver);
        // unregisterReceiver throws if timeChangeReceiver is not registered, so this relies on a
        // matching attach.
        context2.unregisterReceiver(timeChangeReceiver);
        CameraManager cameraManager = (CameraManager) context2.getSystemService(Context.CAMERA_SERVICE);
        cameraManager.unregisterTorchCallback(torchCallback);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the two color keys are handled. All other keys are ignored here, and the adapter
        // gets its own callback.
        switch (key) {
            case "clock_color":
                applyClockColor(prefs);
                break;
            case "date_color":
                applyDateColor(prefs);
                break;
            default:
                break;
        }
    }

    @Override
    public void onInteractiveActionSent() {
        hide();
    }

    public void setNotifications(List<StatusBarNotification> notifications) {
        // The given list becomes the adapter's list without a copy, so later changes to the
        // service's list show up on the next redraw.
        adapter.notifications = notifications;
        adapter.notifyDataSetChanged();
    }
}
