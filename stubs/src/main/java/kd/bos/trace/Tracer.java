package kd.bos.trace;

/**
 * Stand-in for the host platform: opens trace spans.
 */
public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
