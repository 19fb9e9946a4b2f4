package kd.bos.lang;

/**
 * Stand-in for the host platform: the language of the current request.
 */
public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
