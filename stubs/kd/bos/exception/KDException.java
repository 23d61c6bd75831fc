// Stand-in for the hosting platform's exception: the error code's message filled with the arguments.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(MessageFormat.format(errorCode.getMessage(), args), findCause(args));
    }

    private static Throwable findCause(Object[] args) {
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                return (Throwable) arg;
            }
        }
        return null;
    }
}
