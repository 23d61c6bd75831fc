package kd.bos.eye.api.log;

/**
 * The monitor's own unchecked exception, carrying a message or a cause.
 */
public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
