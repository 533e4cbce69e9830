package com.solrodor.services.stepsblock;

import java.util.Date;

/**
 * A calendar day in the default time zone. Its string form yyyy-MM-dd (for example 2026-12-17)
 * sorts like the days themselves; it is also what StepsBlock stores in its localDate column, and
 * LocalDate(String) reads it back.
 */
public class LocalDate implements Comparable<LocalDate> {

    private final org.joda.time.LocalDate day;

    /**
     * Parses the yyyy-MM-dd form that toString gives.
     */
    public LocalDate(String day) {
        this(org.joda.time.LocalDate.parse(day));
    }

    /**
     * The day that date falls on, in the default time zone.
     */
    public LocalDate(Date date) {
        this(new org.joda.time.LocalDate(date.getTime()));
    }

    private LocalDate(org.joda.time.LocalDate day) {
        this.day = day;
    }

    public static LocalDate getToday() {
        return new LocalDate(org.joda.time.LocalDate.now());
    }

    /**
     * The day that many days earlier; before(6) of a Sunday is the Monday before it.
     */
    public LocalDate before(int days) {
        return new LocalDate(day.minusDays(days));
    }

    public LocalDate tomorrow() {
        return new LocalDate(day.plusDays(1));
    }

    public boolean isToday() {
        return equals(getToday());
    }

    /**
     * Day of the month, 1 to 31.
     */
    public int getDay() {
        return day.getDayOfMonth();
    }

    /**
     * Midnight at the start of this day, in the default time zone.
     */
    public Date getDateValue() {
        return day.toDateTimeAtStartOfDay().toDate();
    }

    @Override
    public int compareTo(LocalDate other) {
        return day.compareTo(other.day);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalDate)) {
            return false;
        }
        return day.equals(((LocalDate) o).day);
    }

    @Override
    public int hashCode() {
        return day.hashCode();
    }

    /**
     * yyyy-MM-dd
     */
    @Override
    public String toString() {
        return day.toString();
    }
}
