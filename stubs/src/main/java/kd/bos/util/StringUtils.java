package kd.bos.util;

/**
 * Stand-in for the host platform: string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** True for one or more digits only. */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("\\d+");
    }
}
