/*
 * Gives the current time in milliseconds and a Calendar reading that instant in the Asia/Tokyo
 * zone, used for calendar-day comparisons.
 */
package mti.save.battery.supportpack;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtil {

    public static long now() {
        return System.currentTimeMillis();
    }

    public static Calendar jstCalendar(long utcLong) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        cal.setTimeInMillis(utcLong);
        return cal;
    }
}
