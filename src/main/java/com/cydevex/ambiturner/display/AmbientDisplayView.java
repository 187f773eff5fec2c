/*
 * Shows a full-screen view as a system-level window through WindowManager. show adds it with
 * overlayLayoutParams, and hide posts its removal onto the view's own queue. While the view is
 * attached, it listens for ACTION_USER_PRESENT so unlocking the device removes it, and it applies
 * immersive system UI flags. Detaching restores the fullscreen flag and unregisters the receiver,
 * so registration follows attach and detach in pairs. Helper methods report the screen height and
 * the status and navigation bar heights.
 */
package com.cydevex.ambiturner.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class AmbientDisplayView extends FrameLayout {
   private Context context;
   final WindowManager windowManager;
   private int insetHeight = 0;


    // Removes the overlay once the user unlocks the device
    private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Removal is posted onto the view's thread, and a failure is ignored, for example when
            // the view has already been removed.
            AmbientDisplayView.this.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                windowManager.removeViewImmediate(AmbientDisplayView.this);
                            } catch (Exception e) {
                            }
                        }
                    });
        }
    };

    public AmbientDisplayView(Context context) {
        super(context);
        this.context = context;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Height taken by system decorations outside the usable display area
        DisplayMetrics realDisplayMetrics = new DisplayMetrics ();
        // The real metrics include the system bars. getMetrics below reuses the same object and
        // overwrites heightPixels, so realHeight must be read first.
        windowManager.getDefaultDisplay ().getRealMetrics (realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;

        windowManager.getDefaultDisplay ().getMetrics (realDisplayMetrics);

        int displayHeight = realDisplayMetrics.heightPixels;

        // For example, 2340 real minus 2210 usable gives an insetHeight of 130.
        insetHeight = realHeight - displayHeight;

        // Both parameter sets are full-screen TYPE_SYSTEM_ERROR windows with RGBA_8888 and differ
        // only in their flags; show uses overlayLayoutParams.
        baseLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                23757568, PixelFormat.RGBA_8888);
        overlayLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                23627267, PixelFormat.RGBA_8888);
        baseLayoutParams.gravity = Gravity.CENTER;
        overlayLayoutParams.gravity = Gravity.CENTER;

        userPresentFilter = new IntentFilter();
        userPresentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Gives this receiver a priority of 999 for ACTION_USER_PRESENT.
        userPresentFilter.setPriority(999);
    }

    WindowManager.LayoutParams overlayLayoutParams;
    private WindowManager.LayoutParams baseLayoutParams;
    private final IntentFilter userPresentFilter;
    private boolean shown = false;
    private int immersiveUiFlags = 5895;
    private int attachUiFlags = 5381;
    private int detachUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN;
    private boolean dismissed = false;

    private Runnable updateLayoutTask = new Runnable() {
        @Override
        public final void run() {
            AmbientDisplayView ambientView = AmbientDisplayView.this;

            try {
                // Applies overlayLayoutParams to the already added view and ignores the exception
                // thrown if it is not attached.
                ambientView.windowManager.updateViewLayout(ambientView, overlayLayoutParams);
            } catch (Exception e) {
            }

        }
    };

    private Runnable removeTask = new Runnable() {
        @Override
        public void run() {
            AmbientDisplayView.this.hide();
        }
    };

    public final void show() {
        // Pending removal and layout tasks are cancelled first, so a queued removeTask cannot take
        // down the view that is about to be added.
        this.removeCallbacks(removeTask);
        this.removeCallbacks(updateLayoutTask);

        try {
            // addView throws if the view is already added; the exception is logged and not
            // rethrown.
            windowManager.addView(this, overlayLayoutParams);
        } catch (Exception e) {
            Log.d("com.cydevex.ambiturner", e.toString());
        }

        Log.d("com.cydevex.ambiturner", "Ambient display added");
    }

    public final void hide() {
        // Posted rather than run directly, so the removal happens on the view's thread after the
        // log line below.
        this.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    windowManager.removeView(AmbientDisplayView.this);
                } catch (Exception e) {
                }

            }
        });
        Log.d("com.cydevex.ambiturner", "Ambient display removed");
    }

    public int getNavigationBarHeight() {
        Resources resources = getResources();
        // Looks up the framework dimension by name; getIdentifier returns 0 when it is not found,
        // and in that case the method returns 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public int getScreenHeight(){
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // From API 17 the real metrics already include both bars, e.g. 2340. Below it outMetrics
        // stays at zero, so the result is just the two bar heights.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(outMetrics);
            return outMetrics.heightPixels;
        }

        int realHeight = outMetrics.heightPixels;

        int statusBarHeight = this.getStatusBarHeight();

        int naviHeight = getNavigationBarHeight();

        return realHeight + statusBarHeight + naviHeight;
    }
    public int getStatusBarHeight() {
        // Same lookup as getNavigationBarHeight, for the status bar dimension.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on each attach and matched by the unregister in onDetachedFromWindow.
        context.registerReceiver(userPresentReceiver, userPresentFilter);

        setSystemUiVisibility(attachUiFlags);
        // The second call replaces the first request, so immersiveUiFlags are the ones left in
        // effect while the view is attached.
        setSystemUiVisibility(immersiveUiFlags);
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before super.onDetachedFromWindow, while the view still belongs to the window.
        setSystemUiVisibility(detachUiFlags);
        super.onDetachedFromWindow();
        context.unregisterReceiver(this.userPresentReceiver);

    }
}
