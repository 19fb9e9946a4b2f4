package kd.bos.logging;

/**
 * Stand-in for the host platform: gives a class its log.
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }
}
