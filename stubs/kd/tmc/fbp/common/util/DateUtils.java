/* Replacement for the maker's date helpers: formatting, parsing, day arithmetic and day differences. */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static Date getCurrentDate() {
        return new Date();
    }

    /** The date n days after the given one. */
    public static Date getNextDay(Date date, int days) {
        return org.apache.commons.lang3.time.DateUtils.addDays(date, days);
    }

    /** The date n days before the given one. */
    public static Date getLastDay(Date date, int days) {
        return org.apache.commons.lang3.time.DateUtils.addDays(date, -days);
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The date cut to the start of its day when asked, else unchanged. */
    public static Date getDataFormat(Date date, boolean dayOnly) {
        return dayOnly ? org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE) : date;
    }

    /** Calendar days from start to end (negative when end is earlier). */
    public static int getDiffDays(Date start, Date end) {
        ZoneId zone = ZoneId.systemDefault();
        return (int)ChronoUnit.DAYS.between(start.toInstant().atZone(zone).toLocalDate(),
                end.toInstant().atZone(zone).toLocalDate());
    }
}
