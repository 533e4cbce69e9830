/*
 * Date helpers: a coarse, readable duration between two dates, and Joda-Time day boundaries in the
 * default time zone.
 */
package com.solrodor.helpers;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class DateHelpers {

    /**
     * Only the largest whole unit is reported, truncated: 90 minutes gives "1 hour", and 2 days 5
     * hours gives "2 days". The absolute value makes the argument order irrelevant. Under one
     * minute returns null.
     */
    public static String diffBetweenDatesSimple(Date startDate, Date endDate)
    {
        //milliseconds
        long difference = Math.abs(endDate.getTime() - startDate.getTime());

        long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
        long hours = TimeUnit.MILLISECONDS.toHours(difference);
        long days = TimeUnit.MILLISECONDS.toDays(difference);

        if(days > 0)
        {
            return days + " day" + pluralize(days);
        }
        else if(hours > 0)
        {
            return hours + " hour" + pluralize(hours);
        }
        else if(minutes > 0)
        {
            return minutes + " minute" + pluralize(minutes);
        }

        return null;
    }

    private static String pluralize(long number)
    {
        // Only values above 1 get "s". Callers never pass 0 here.
        return number > 1 ? "s" : "";
    }

    /**
     * Midnight in the default zone plus offsetSeconds. For example, 3600 gives 01:00.
     */
    public static Date startOfDay(Date date, int offsetSeconds) {
        return new DateTime(date.getTime()).withTimeAtStartOfDay().plusSeconds(offsetSeconds).toDate();
    }

    public static Date endOfDay(Date date) {
        // Next midnight minus one second, i.e. 23:59:59 of the given day.
        return new DateTime(date.getTime()).withTimeAtStartOfDay().plusDays(1).minusSeconds(1).toDate();
    }

    public static boolean isToday(Date date) {
        // Both times are reduced to their start of day, so any two times on the same calendar day
        // in the default zone match.
        return DateTime.now().withTimeAtStartOfDay().equals(new DateTime(date.getTime()).withTimeAtStartOfDay());
    }

    public static Date yesterday(Date date) {
        return new DateTime(date.getTime()).minusDays(1).toDate();
    }
}
