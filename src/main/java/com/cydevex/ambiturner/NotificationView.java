/*
 * Custom RelativeLayout that inflates sample_notification_view and adds it as a child. Each of the
 * three standard view constructors does this, so the view works whether it is built in code or
 * from XML. onDraw only defers to the parent class.
 */
package com.cydevex.ambiturner;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class NotificationView extends RelativeLayout {

    public NotificationView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public NotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }

    private void inflateLayout(Context context){
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the layout params declared on the inflated root.
        // addView then gives the child RelativeLayout's default wrap_content size in both
        // directions.
        addView(li.inflate(R.layout.sample_notification_view, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
