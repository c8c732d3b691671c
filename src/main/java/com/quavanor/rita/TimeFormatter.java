/*
 * Truncates to whole seconds and pads them to two digits; for example, 125999 ms gives 125 s,
 * which is "2:05".
 */
package com.quavanor.rita;

/**
 * Formats a time in milliseconds as m:ss.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        int secondsOfMinute = seconds % 60;
        return (seconds / 60) + (secondsOfMinute < 10 ? ":0" : ":") + secondsOfMinute;
    }
}
