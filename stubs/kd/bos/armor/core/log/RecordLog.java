// Stand-in for the hosting platform's protection log: writes to the platform log.
package kd.bos.armor.core.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RecordLog {

    private static final Log log = LogFactory.getLog("armor");

    public static void error(String message, Throwable e) {
        log.error(message, e);
    }
}
