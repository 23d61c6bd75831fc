// Stand-in for the hosting platform's node health levels: the names that nodes and health history carry in the host state.
package kd.bos.mservice.monitor;

public enum HealthLevel {
    NORMAL(0), BUSY(1), OVERLOAD(2), ERROR(3);

    private final int level;

    HealthLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The level a node or history record names; none named is NORMAL.
     */
    public static HealthLevel of(String name) {
        return name == null ? NORMAL : valueOf(name);
    }
}
