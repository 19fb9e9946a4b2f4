package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform: resource texts; the stand-in has one language and returns the
 * text itself.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
