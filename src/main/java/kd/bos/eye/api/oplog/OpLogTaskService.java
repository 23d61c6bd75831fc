/*
 * Schedules periodic jobs on one shared pool of two daemon threads. Scheduled work therefore never
 * keeps the JVM alive, and at most two jobs run at the same moment.
 */
package kd.bos.eye.api.oplog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs the monitor's periodic work.
 */
public class OpLogTaskService {
    private static final Log log = LogFactory.getLog(OpLogTaskService.class);
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "eye-schedule-work");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A run that fails is logged; later runs still take place.
     */
    public static void registScheduleWork(Runnable work, long delay, long period, TimeUnit unit) {
        // At a fixed rate, a run that overruns its period delays the next run rather than
        // overlapping it. Throwable is caught because an escaping exception would cancel all later
        // runs.
        EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                work.run();
            } catch (Throwable e) {
                log.error("schedule work failed", e);
            }
        }, delay, period, unit);
    }
}
