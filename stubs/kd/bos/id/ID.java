// Stand-in for the hosting platform's id generator: time-ordered unique longs.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong LAST = new AtomicLong();

    public static long genLongId() {
        long now = System.currentTimeMillis() << 12;
        return LAST.updateAndGet(last -> Math.max(last + 1, now));
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
