// Stand-in for the hosting platform's temp file reaper: deletes a file once its time is up.
package kd.bos.fileservice.utils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FileTimeoutUtil {
    private static final ScheduledExecutorService REAPER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "FileTimeoutUtil-reaper");
        t.setDaemon(true);
        return t;
    });

    /** After timeoutMillis closes the given stream (when not null) and deletes the file. */
    public static void removeFile(String path, Closeable closeable, long timeoutMillis) {
        REAPER.schedule(() -> {
            try {
                if (closeable != null) {
                    closeable.close();
                }
                Files.deleteIfExists(Paths.get(path));
            } catch (IOException e) {
                // left for the next clean-up of the temp folder
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
