/*
 * Checks small helpers under Robolectric: TimeAgo's relative time strings, BatteryDisplayMode
 * label round trips, the progress arrow bitmap's size and background, and the child that
 * NotificationView inflates.
 */
package com.cydevex.ambiturner;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.cydevex.ambiturner.display.TimeAgo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitsTest {
    /**
     * Milliseconds per second, minute, hour and day, so that D = 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long S = 1000, M = 60 * S, H = 60 * M, D = 24 * H;

    /**
     * Gives a timestamp that lies the given span in the past, so a negative span gives a time in
     * the future.
     */
    private static String ago(long millis) {
        return TimeAgo.timeAgo(System.currentTimeMillis() - millis);
    }

    @Test
    public void timeAgoNamesTheLargestWholeUnit() {
        // Day strings end with a trailing space while hour and minute strings do not; the
        // assertions pin those exact strings.
        assertEquals("1 day ago ", ago(D + 3 * H));
        assertEquals("2 days ago ", ago(2 * D + 30 * S));
        assertEquals("10 days ago ", ago(10 * D + H));
        // Past ten whole days the result is an empty string, not null.
        assertEquals("", ago(11 * D + H));
        assertEquals("1 hr ago", ago(H + 30 * M));
        assertEquals("2 hrs ago", ago(2 * H + 30 * S));
        assertEquals("1 min ago", ago(M + 30 * S));
        assertEquals("2 mins ago", ago(2 * M + 30 * S));
        // The clock moves between building the timestamp and formatting it, so five seconds may
        // read as 5 or 6.
        assertTrue(ago(5 * S).matches("[56] secs ago"));
        // Timestamps in the future give null, even when they are only half a second ahead.
        assertNull(ago(-500));
        assertNull(ago(-H));
    }

    @Test
    public void batteryDisplayModeLabelsRoundTrip() {
        for (BatteryDisplayMode mode : BatteryDisplayMode.values()) {
            assertSame(mode, BatteryDisplayMode.fromString(mode.toString()));
        }
        // An unknown label falls back to NONE rather than throwing.
        assertSame(BatteryDisplayMode.NONE, BatteryDisplayMode.fromString("bogus"));
    }

    @Test
    public void progressArrowIs110By60AndDarkThemeHasBlackBackground() {
        ProgressArrowRenderer renderer = new ProgressArrowRenderer();
        Bitmap dark = renderer.createAndRender(50, true, true);
        assertEquals(110, dark.getWidth());
        assertEquals(60, dark.getHeight());
        assertEquals(Color.BLACK, dark.getPixel(0, 0));
        // With both flags false, the corner pixel is transparent rather than black.
        assertEquals(Color.TRANSPARENT, renderer.render(50, false, false).getPixel(0, 0));
    }

    @Test
    public void notificationViewInflatesTheSampleView() {
        NotificationView view = new NotificationView(RuntimeEnvironment.getApplication());
        assertEquals(1, view.getChildCount());
        assertEquals("Sample notification", ((TextView) view.getChildAt(0)).getText().toString());
    }
}
