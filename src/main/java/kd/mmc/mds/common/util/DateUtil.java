package kd.mmc.mds.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日期工具。
 */
public class DateUtil {

    private static final int MIN_YEAR = 1753;

    private static final int MAX_YEAR = 9999;

    /**
     * True when the year lies outside 1753 to 9999, the datetime range of the platform's databases; false for null.
     */
    public static boolean checkDateOverflow(Date date) {
        if (date == null) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        // A BC year comes back as a small positive YEAR (5000 BC reads as 5000, inside the range),
        // so the era is checked on its own.
        return cal.get(Calendar.ERA) == GregorianCalendar.BC || year < MIN_YEAR || year > MAX_YEAR;
    }
}
