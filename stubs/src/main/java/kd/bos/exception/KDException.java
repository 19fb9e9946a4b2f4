package kd.bos.exception;

/**
 * Stand-in for the host platform: an error raised by the platform or a plug-in.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.toString(), cause);
    }

    protected KDException(String message) {
        super(message);
    }
}
