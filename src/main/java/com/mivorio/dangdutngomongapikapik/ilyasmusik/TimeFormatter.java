package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import java.util.Locale;

/** Formats a track position or length as "m:ss". */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** {@code millis} as minutes and two-digit seconds; negative values give "0:00". */
    public static String format(int millis) {
        // Whole seconds are truncated: 61999 gives 61 s, shown as "1:01"; minutes are not capped.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
