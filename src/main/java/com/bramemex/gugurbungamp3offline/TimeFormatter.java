/*
 * Splits a millisecond count into whole hours, minutes and seconds, drops leftover milliseconds,
 * and prints them with US digits.
 */
package com.bramemex.gugurbungamp3offline;

import java.util.Locale;

/**
 * Turns a time in milliseconds into "m:ss", or "h:mm:ss" from one hour up. Negative times give
 * "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        if (millis < 0) {
            millis = 0;
        }
        // Integer division truncates, so 59999 ms is 59 seconds and prints 0:59.
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        // Minutes wrap at 60: 3725000 ms is 3725 s, which gives 1:02:05.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
