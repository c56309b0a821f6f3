/*
 * Formats byte sizes, grouped counts, percentages and millisecond durations as text, always under
 * Locale.ROOT so the output does not change with the default locale.
 */
package dev.lorretor.util;

import java.util.Locale;

/**
 * Shared number / size formatting helpers.
 */
public final class Format {

    private Format() {}

    /** Human size with a configurable unit vocabulary, e.g. units = {"B","KB",...}. */
    public static String human(long bytes, String[] units) {
        if (bytes < 1024) return bytes + " " + units[0];
        double v = bytes;
        int u = 0;
        // Divides at least once, then stops below 1024 or at the last unit; e.g. 1536 bytes gives
        // "1.5 " plus units[1], and 153600 gives "150" with no decimal.
        do { v /= 1024; u++; }
        while (v >= 1024 && u < units.length - 1);
        return String.format(Locale.ROOT, v >= 100 ? "%.0f %s" : "%.1f %s", v, units[u]);
    }

    /** Thousands-grouped number, e.g. 1234567 -> "1 234 567". */
    public static String num(long n) {
        return String.format(Locale.ROOT, "%,d", n).replace(',', ' ');
    }

    /** Percentage of {@code part} within {@code whole}, e.g. "12.3%" (empty when whole <= 0). */
    public static String pct(long part, long whole) {
        // The product is computed in double, so a large part cannot overflow long.
        return whole <= 0 ? "" : String.format(Locale.ROOT, "%.1f%%", part * 100.0 / whole);
    }

    /** Duration in milliseconds rendered as seconds with one decimal (e.g. "1.2" for 1200 ms). */
    public static String seconds(long millis) {
        return String.format(Locale.ROOT, "%.1f", millis / 1000.0);
    }
}
