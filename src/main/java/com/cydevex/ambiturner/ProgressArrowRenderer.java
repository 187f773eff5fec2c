/*
 * Draws a battery-shaped level icon into an ARGB bitmap and returns it. The icon has a translucent
 * body with a stroked border and a small nub on the right. A solid fill grows in width with a
 * 0–100 progress value, and a lightning bolt is added when charging. createAndRender allocates a
 * new 110×60 bitmap and hands off to render, which erases and redraws the bitmap field and returns
 * that same object. In the dark theme the border and fill use the red-to-green color from
 * interpolateColor; otherwise everything is drawn in black.
 */
package com.cydevex.ambiturner;

import android.animation.ArgbEvaluator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public final class ProgressArrowRenderer {
    ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    /**
     * Drawing target shared by render and createAndRender; render draws into whatever is stored
     * here, so it must be set first, and a bitmap returned earlier is overwritten by the next
     * render.
     */
    Bitmap bitmap;

    int padding = 4;

    /**
     * Blends each HSV component of red toward green by p, where progress 1.0 gives p = 1.0 and 0.5
     * gives p = 0.45, so at 0.5 the hue is 0 + 120 × 0.45 = 54 degrees; saturation and value are 1
     * at both ends and do not change.
     */
    private static int interpolateColor (float progress) {
        float p = 1.1f * progress - 0.1f;
        float[] red = new float[3];
        float[] green = new float[3];
        Color.colorToHSV(Color.RED, red);
        Color.colorToHSV(Color.GREEN, green);

        for (int i = 0; i < 3; i++) {
            // The blended component is written back into the green array, which is then used as
            // the output color.
            green[i] = red[i] + (green[i]-red[i]) * p;
        }

        return Color.HSVToColor(green);
    }

    /**
     * progress is read as a percentage, and darkTheme picks both the background erase color and
     * the paint colors below.
     */
    public Bitmap render(int progress, boolean isCharging, boolean darkTheme) {
        if (darkTheme) {
            bitmap.eraseColor(Color.BLACK);
        }
        else {
            bitmap.eraseColor(Color.TRANSPARENT);
        }

        Canvas c = new Canvas(bitmap);

        // With the 110×60 bitmap and padding 4: arrowBase = (int)(102 × 0.12) = 12, arrowHeadBase
        // = 102 − 12 = 90 and bottom = 60 − 8 = 52, so the body spans x 4..90 and y 4..52, and the
        // nub reaches x 102.
        int left = padding;
        int top = padding;
        int arrowBase = (int) ((c.getWidth() - 2*padding) * 0.12f);
        int arrowHeadBase = c.getWidth() - 2*padding - arrowBase;
        int bottom = c.getHeight() - 2 * padding;

        Paint pStroke = new Paint();
        pStroke.setStyle(Paint.Style.FILL);
        pStroke.setColor(darkTheme ? Color.argb(80, 255, 255, 255) : Color.argb(80, 0,0,0));
        
        Paint pMain = new Paint();

        if (darkTheme) {
            pMain.setColor(Color.WHITE);
            pMain.setColor(interpolateColor(progress/100f));
        }
        else {
            pMain.setColor(Color.BLACK);
        }

        pMain.setStyle(Paint.Style.STROKE);

        // the border
        Path backgroundPath = new Path();
        // The outline steps in by 15% of the canvas height (9 px on 60) from the top and bottom
        // edges to form the nub, which spans y 13 to 43.
        backgroundPath.moveTo(left, top);
        backgroundPath.lineTo(arrowHeadBase, top);
        backgroundPath.lineTo(arrowHeadBase, top + c.getHeight() * 0.15f);
        backgroundPath.lineTo(arrowHeadBase + arrowBase, top + c.getHeight() * 0.15f);
        backgroundPath.lineTo(arrowHeadBase + arrowBase, bottom - c.getHeight() * 0.15f);
        backgroundPath.lineTo(arrowHeadBase, bottom - c.getHeight() * 0.15f);
        backgroundPath.lineTo(arrowHeadBase, bottom);
        backgroundPath.lineTo(left, bottom);
        backgroundPath.close();

        // The translucent fill is drawn first so that the stroked border from pMain lies on top of
        // it.
        c.drawPath(backgroundPath, pStroke);
        c.drawPath(backgroundPath, pMain);
        
        Paint pFill = new Paint();
        if (darkTheme) {
            pFill.setColor(Color.WHITE);
            int levelColor;
            if (progress > 85) {
                levelColor = Color.rgb(0, 182, 30);//00b61e
            }
            else if (progress > 70) {
                levelColor = Color.GREEN;
            }
            else if (progress > 55) {
                levelColor = Color.YELLOW;
            }
            else if (progress > 40) {
                levelColor = Color.rgb(255, 120, 0);
            }
            else {
                levelColor = Color.RED;
            }            

            pFill.setColor(levelColor);
            pFill.setColor(interpolateColor(progress/100f));
        }
        else {
            pFill.setColor(Color.BLACK);
        }

        pStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        pStroke.setStrokeWidth(4f);

        // The fill's right edge is scaled over the full width including the nub: progress 50 gives
        // 4 + 0.5 × 98 = 53, and progress 100 gives 102, the nub's right edge.
        int fillWidth = (int) (left + progress/100f * (arrowBase+arrowHeadBase - left));

        // color fill
        Path fillPath = new Path();
        fillPath.moveTo(left, top);

        // Past x 90 the fill also enters the nub, following the same notched outline; for example,
        // progress 95 gives fillWidth 97 and fills 7 px of the nub.
        if (fillWidth > arrowHeadBase) {
            fillPath.lineTo(arrowHeadBase, top);
            fillPath.lineTo(arrowHeadBase, top + c.getHeight() * 0.15f);
            fillPath.lineTo(fillWidth, top + c.getHeight() * 0.15f);
            fillPath.lineTo(fillWidth, bottom - c.getHeight() * 0.15f);
            fillPath.lineTo(arrowHeadBase, bottom - c.getHeight() * 0.15f);
            fillPath.lineTo(arrowHeadBase, bottom);
        }
        else {
            fillPath.lineTo(fillWidth, top);
            fillPath.lineTo(fillWidth, bottom);
        }

        fillPath.lineTo(left, bottom);
        fillPath.close();

        c.drawPath(fillPath, pFill);

        if (isCharging) {
            // Bolt geometry on the default canvas: fullWidth 98 and fullHeight 48, giving a centre
            // at (49, 24), side width 14.7 and side height 4.8.
            float fullWidth = arrowBase + arrowHeadBase - left;
            float fullHeight = bottom - top;
            float cw = fullWidth / 2f; //bolt centre x
            float ch = fullHeight / 2f; //bolt centre y
            float sw = fullWidth * 0.15f; //side width
            float sh = fullHeight * 0.1f; //side height

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            Path path = new Path();
            // The two tips of the bolt come within 2 px of the top and bottom edges, and its side
            // points swing out by sw on either side of the centre.
            path.moveTo(cw + 2, ch - sh / 3f);
            path.lineTo(cw + 6, top + 2);
            path.lineTo(cw - sw, ch + sh);
            path.lineTo(cw - 2, ch + sh);
            path.lineTo(cw - 6, bottom - 2);
            path.lineTo(cw + sw, ch - sh / 3f);
            path.close();

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Once the fill reaches the bolt's left edge at x 34.3 (first at progress 32, where
            // fillWidth is 35), SRC_OUT scales the white source by one minus the destination
            // alpha, so the bolt becomes a transparent cut-out over opaque pixels instead of white
            // on top of them.
            if (fillWidth >= cw-sw) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            }

            c.drawPath(path, paint);
        }

        return bitmap;
    }

    /**
     * Each call allocates a new 110×60 ARGB_8888 bitmap and replaces the field, so bitmaps
     * returned by earlier calls are not drawn over by this render.
     */
    public Bitmap createAndRender(int progress, boolean isCharging, boolean darkTheme) {
        bitmap = Bitmap.createBitmap(110, 60, Bitmap.Config.ARGB_8888);
        return render(progress, isCharging, darkTheme);
    }
}
