// Stand-in for the hosting platform's per-thread trace statistics: the type of one thread's trace figures.
package kd.bos.trace.tracer;

public class TraceStatistics {

    public static class ThreadTraceStat {
    }
}
