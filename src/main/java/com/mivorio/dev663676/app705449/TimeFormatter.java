/*
 * Turns a millisecond count into a label; 65999 ms drops its fraction to 65 s and shows as 1:05.
 */
package com.mivorio.dev663676.app705449;

import java.util.Locale;

/**
 * Formats a play time for the time labels of the playback controls.
 */
public class TimeFormatter {

    /**
     * Milliseconds as minutes and two-digit seconds ("m:ss"); minutes are not carried into hours.
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
