package kd.bos.trace;

/**
 * Stand-in for the host platform: a trace span; the stand-in records no traces.
 */
public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
