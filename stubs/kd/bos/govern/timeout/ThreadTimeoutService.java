// Stand-in for the hosting platform's thread timeout callback: told about a thread over its time limit.
package kd.bos.govern.timeout;

public interface ThreadTimeoutService {
    void onTimeout(Thread thread, long costMillis);
}
