/*
 * Converts between Calendar and ISO 8601 strings with milliseconds and a colon-separated zone
 * offset, using SimpleDateFormat with the default zone and locale.
 */
package com.fendador.runscribe.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class ISO8601 {

    private static final String IOS8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private ISO8601() {

    }

    public static String fromCalendar(final Calendar calendar) {
        Date date = calendar.getTime();
        // The pattern yields 23 characters of date and time followed by a five-character offset,
        // so splitting at 26 falls between offset hours and minutes.
        String formatted = new SimpleDateFormat(IOS8601_FORMAT).format(date);
        // insert the colon into the zone offset, e.g. +0100 -> +01:00
        return formatted.substring(0, 26) + ":" + formatted.substring(26);
    }

    public static String now() {
        return fromCalendar(Calendar.getInstance());
    }

    public static Calendar toCalendar(final String iso8601string) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        // Z becomes +0000, and the first colon from index 21 on, past the time's colons at 13 and
        // 16, is removed so +01:00 turns into +0100 as the Z pattern letter expects.
        String s = iso8601string.replace("Z", "+0000");
        int p = s.indexOf(':', 21);

        if (p > 0) {
            try {
                s = s.substring(0, p) + s.substring(p + 1);
            } catch (IndexOutOfBoundsException e) {
                throw new ParseException("Invalid length", 0);
            }
        }
        // Parsing needs the milliseconds field; input without it throws ParseException.
        calendar.setTime(new SimpleDateFormat(IOS8601_FORMAT).parse(s));
        return calendar;
    }
}
