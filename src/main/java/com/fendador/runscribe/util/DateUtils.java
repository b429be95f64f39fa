/*
 * Turns a past timestamp into a readable phrase, with coarser wording the further back it lies:
 * minute and hour counts, then weekday, then month and day, then full date, each with a 12-hour
 * clock time.
 */
package com.fendador.runscribe.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.Period;
import org.joda.time.PeriodType;

public class DateUtils {

    public static String relativeTime(Date date) {
        // Null and the epoch value 0 both count as no date and yield an empty string.
        if (date == null || date.getTime() == 0) {
            return "";
        }

        // This period type has no month field, so a 40-day gap becomes 5 weeks and 5 days rather
        // than 1 month.
        Period ts = new Period(date.getTime(), new Date().getTime(), PeriodType.yearWeekDayTime());

        long minutes = ts.getMinutes();
        long hours = ts.getHours();
        long days = ts.getDays();
        long weeks = ts.getWeeks();
        long years = ts.getYears();

        // Seconds are ignored: anything under 3 whole minutes, including 2 min 59 s, is "Just
        // Now".
        if (years == 0 && weeks == 0 && days == 0 && hours == 0 && minutes <= 2) {
            return "Just Now";
        }

        if (years == 0 && weeks == 0 && days == 0 && hours == 0 && minutes < 60) {
            return String.format(Locale.getDefault(), "%d minutes ago", minutes);
        }

        // Reached only with at least one hour; 1 hour 59 minutes still reads "1 hour ago".
        if (years == 0 && weeks == 0 && days == 0 && hours == 1) {
            return "1 hour ago";
        }

        if (years == 0 && weeks == 0 && days == 0 && hours < 24) {
            return String.format(Locale.getDefault(), "%d hours ago", hours);
        }

        // Based on elapsed days, not calendar days: 30 hours ago gives days 1 and says Yesterday
        // even if it was two calendar days back.
        if (years == 0 && weeks == 0 && days == 1) {
            String time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);
            return String.format(Locale.getDefault(), "Yesterday at %s", time);
        }

        if (years == 0 && weeks == 0 && days < 7) {
            String day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
            String time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);

            return String.format(Locale.getDefault(), "%s at %s", day, time);
        }

        // Any gap from one week up to under a year shows month and day without the year.
        if (years == 0) {
            String day = new SimpleDateFormat("MMMM d", Locale.getDefault()).format(date);
            String time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);

            return String.format(Locale.getDefault(), "%s at %s", day, time);
        }

        String day = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(date);
        String time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);

        return String.format(Locale.getDefault(), "%s at %s", day, time);
    }

}
