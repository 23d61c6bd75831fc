/*
 * Deletes regular files in the flame graph folder whose last-modified time is earlier than now
 * minus the configured number of days, and logs a warning for each file it fails to delete.
 */
package kd.bos.eye.api.flamegraphs.task;

import java.io.File;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Daily clean-up: removes flame graph files (folder monitor.flamegraph.path) older than monitor.flamegraph.keepdays days.
 */
public class FlameGraphWork implements Runnable {
    private static final Log log = LogFactory.getLog(FlameGraphWork.class);

    @Override
    public void run() {
        // File::isFile skips subfolders. With monitor.flamegraph.path unset, the folder is
        // flamegraphs under java.io.tmpdir.
        File[] files = new File(System.getProperty("monitor.flamegraph.path",
                System.getProperty("java.io.tmpdir") + File.separator + "flamegraphs")).listFiles(File::isFile);
        // Cutoff in epoch millis. With the default of 7 days it is 7 * 86400000 = 604800000 ms
        // before now.
        long expired = System.currentTimeMillis() - Long.getLong("monitor.flamegraph.keepdays", 7) * 86400000L;
        // listFiles returns null for a missing or unreadable folder, and the run then loops over
        // an empty array.
        for (File file : files == null ? new File[0] : files) {
            if (file.lastModified() < expired && !file.delete()) {
                log.warn("cannot remove expired flame graph " + file);
            }
        }
    }
}
