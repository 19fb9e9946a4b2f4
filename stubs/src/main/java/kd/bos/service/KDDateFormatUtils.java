package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Stand-in for the host platform: the platform's date format.
 */
public class KDDateFormatUtils {

    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
