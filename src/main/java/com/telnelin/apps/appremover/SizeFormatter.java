/*
 * Turns a byte count into text with one decimal place and a 1024-based unit.
 */
package com.telnelin.apps.appremover;

/**
 * Formats a size in bytes for the list rows
 */
public final class SizeFormatter {
    private static final String[] UNITS = {"KB", "MB", "GB"};

    /**
     * For example, 500 gives "500 B" and 2048 gives "2.0 KB".
     */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes / 1024.0;
        int unit = 0;
        // GB is the last unit, so 5 TB gives "5120.0 GB".
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // The default locale chooses the decimal mark.
        return String.format("%.1f %s", size, UNITS[unit]);
    }
}
