/*
 * Turns a millisecond position into clock text for display.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. Examples: 0 gives
     * "0:00", 65000 gives "1:05" and 3723000 gives "1:02:03". Negative times give "0:00".
     */
    public static String format(int millis) {
        // Integer division drops the remainder, so 1999 ms shows as "0:01".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
