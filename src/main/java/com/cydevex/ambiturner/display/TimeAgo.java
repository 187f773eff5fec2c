/*
 * Turns a past epoch-millisecond timestamp into a short relative label such as "3 mins ago", using
 * the largest nonzero unit among days, hours, minutes and seconds. It returns an empty string past
 * ten days, and null when less than a second has passed.
 */
package com.cydevex.ambiturner.display;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class TimeAgo {
    public static final List<Long> unitMillis = Arrays.asList(
            TimeUnit.DAYS.toMillis(365),
            TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(1));
    public static final List<String> unitNames = Arrays.asList(
            "year",
            "month",
            "day",
            "hour",
            "minute",
            "second");

    public static String timeAgo(long milliseconds) {
        Date resultdate = new Date(milliseconds);

        // Both instants are formatted to whole seconds and parsed back, which drops their
        // milliseconds, so the difference is a multiple of 1000.
        SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date id1 = null, id2 = null;
        try {
            id1 = timeFormat.parse(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(resultdate));
            id2 = timeFormat.parse(timeFormat.format(Calendar.getInstance().getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long difference = id2.getTime() - id1.getTime();
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // The mod 24 and mod 60 do not lose anything, because each branch is reached only when the
        // larger units are zero. For example, 5,400,000 ms gives 0 days, 1 hour and 30 minutes,
        // which returns "1 hr ago".
        long diff_sec = difference / secondsInMilli;
        long diff_min = (difference / minutesInMilli) % 60;
        long diff_hr = (difference / hoursInMilli) % 24;
        long diff_day = difference / daysInMilli;

        if (diff_day > 0) {
            if (diff_day == 1) {
                return diff_day + " day ago ";
            } else if (diff_day > 10) {
                return "";
            } else {
                return diff_day + " days ago ";
            }
        } else if (diff_hr > 0) {
            if (diff_hr == 1) {
                return diff_hr + " hr ago";
            } else {
                return diff_hr + " hrs ago";
            }
        } else if (diff_min > 0) {
            if (diff_min == 1) {
                return diff_min + " min ago";
            } else {
                return diff_min + " mins ago";
            }
        } else if (diff_sec > 0) {
            return diff_sec + " secs ago";
        }
        // Reached when the difference is under one second or negative, that is, a timestamp in the
        // future.
        return null;
    }
}
