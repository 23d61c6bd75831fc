// Stand-in for the hosting platform's thread pool: a JDK executor that hands the caller's request context on.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext rc = RequestContext.get();
        return executor.submit(() -> {
            RequestContext.copyAndSet(rc);
            return task.call();
        });
    }
}
