/*
 * Shared base of commands and responses. It supplies the offset used to convert between device
 * timestamps and Unix time.
 */
package com.fendador.scribesdk.command;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public class ScribeCommunicationObject {

    /**
     * Built on the first call and then reused, so later calls return the same offset without
     * rebuilding the calendar.
     */
    private static GregorianCalendar gc = null;

    /**
     * Seconds from the Unix epoch to the device epoch (1989-12-31 00:00:00 UTC).
     */
    public static long getEpochSeconds() {
        if (gc == null) {
            gc = new GregorianCalendar();
            // Set non-lenient, so an out-of-range field throws when the time is computed instead
            // of rolling over.
            gc.setLenient(false);

            gc.set(Calendar.YEAR, 1989);
            gc.set(Calendar.MONTH, 11);
            gc.set(Calendar.DATE, 31);
            gc.set(Calendar.HOUR, 0);
            gc.set(Calendar.MINUTE, 0);
            gc.set(Calendar.SECOND, 0);
            gc.set(Calendar.MILLISECOND, 0);
            gc.set(Calendar.AM_PM, Calendar.AM);
            gc.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        // Integer division drops the zeroed milliseconds, leaving whole seconds.
        return gc.getTimeInMillis() / 1000;
    }

}
