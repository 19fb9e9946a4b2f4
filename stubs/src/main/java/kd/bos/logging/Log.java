package kd.bos.logging;

/**
 * Stand-in for the host platform: a log that writes to standard error.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(Throwable t) {
        System.err.println("ERROR " + name + ": " + t);
    }
}
