package kd.bos.eye.api.thread.timeout.service;

import kd.bos.govern.timeout.ThreadTimeoutService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Reports a thread that ran over its time limit in the monitor log, with its stack.
 */
public class EyeThreadTimeoutService implements ThreadTimeoutService {
    private static final Log log = LogFactory.getLog(EyeThreadTimeoutService.class);

    @Override
    public void onTimeout(Thread thread, long costMillis) {
        StringBuilder stack = new StringBuilder();
        for (StackTraceElement element : thread.getStackTrace()) {
            stack.append("\n\tat ").append(element);
        }
        log.warn("thread " + thread.getName() + " (" + thread.getId() + ") ran " + costMillis + " ms" + stack);
    }
}
