package kd.bos.eye.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into the text of its stack trace.
 */
public class ExceptionHandler {

    public static String getExceptionStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }
}
