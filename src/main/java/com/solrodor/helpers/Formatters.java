package com.solrodor.helpers;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * Formats shown on screen. Each call gives a new instance, because the java.text formats are not
 * thread safe.
 */
public class Formatters {

    /**
     * Whole steps with grouping, for example 12,345.
     */
    public static NumberFormat stepsFormatter() {
        NumberFormat format = NumberFormat.getIntegerInstance();
        format.setGroupingUsed(true);
        return format;
    }

    /**
     * For example Dec 17, 2026.
     */
    public static DateFormat dateFormatter() {
        return new SimpleDateFormat("MMM d, yyyy");
    }

    /**
     * For example 3:05 PM.
     */
    public static DateFormat timeFormatter() {
        return new SimpleDateFormat("h:mm a");
    }

    /**
     * For example Dec 17, 2026 3:05 PM.
     */
    public static DateFormat dateTimeFormatter() {
        return new SimpleDateFormat("MMM d, yyyy h:mm a");
    }

    /**
     * Two decimals with grouping, for example 1,234.56.
     */
    public static DecimalFormat distanceFormatter() {
        return new DecimalFormat("#,##0.00");
    }
}
