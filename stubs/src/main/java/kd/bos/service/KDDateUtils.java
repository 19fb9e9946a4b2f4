package kd.bos.service;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform: reads a date written as yyyy-MM-dd, yyyy/MM/dd or
 * yyyy-MM-dd HH:mm:ss; anything else is a KDBizException.
 */
public class KDDateUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd"};

    public static Date parseDate(String text) {
        String s = text == null ? "" : text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(s, pos);
            if (date != null && pos.getIndex() == s.length()) {
                return date;
            }
        }
        throw new KDBizException("not a date: " + text);
    }
}
