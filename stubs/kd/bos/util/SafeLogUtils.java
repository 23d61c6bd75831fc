// Stand-in for the hosting platform's safe logger: logs through the class's logger.
package kd.bos.util;

import kd.bos.logging.LogFactory;

public class SafeLogUtils {
    public static void error(Class<?> clazz, String msg, Throwable t) {
        LogFactory.getLog(clazz).error(msg, t);
    }
}
