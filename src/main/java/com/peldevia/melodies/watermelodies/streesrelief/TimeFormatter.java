package com.peldevia.melodies.watermelodies.streesrelief;

import java.util.Locale;

/**
 * Writes a time in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        // Negatives count as 0; e.g. 125000 gives "2:05", and one hour gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
