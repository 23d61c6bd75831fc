/*
 * Holds the single shared OpLogger that getLogger returns to every caller.
 */
package kd.bos.eye.api.oplog;

public class OpLogManager {
    private static final OpLogger LOGGER = new OpLogger();

    public static OpLogger getLogger() {
        return LOGGER;
    }
}
