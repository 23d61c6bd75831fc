/*
 * Snapshot of one node's temp-table pool counters, copied by ofMXBean from the node's
 * PKTempTableMXBeanImpl together with the node's instance id. The implicit no-argument constructor
 * and the setters sit alongside the factory so a deserializer can rebuild the bean. The copied
 * values stay fixed after the MXBean changes.
 */
package kd.bos.eye.api.pktemptable;

import kd.bos.db.pktemptable.metric.PKTempTableMXBeanImpl;

/**
 * One node's temp-table pool figures. A plain bean, so a node can read another node's reply back.
 */
public class PKTempTableResponseMetricVO {

    /**
     * Passed in by the caller of ofMXBean, not read from the MXBean.
     */
    private String instanceId;
    /**
     * Primitive longs, so a field that a deserializer never sets reads 0 rather than null.
     */
    private long poolSize;
    private long borrowedCount;
    private long createCount;
    private long reuseCount;
    private long dropCount;
    private long timeoutCount;

    /**
     * Each counter comes from a separate getter call, so the six figures are six reads rather than
     * one atomic snapshot.
     */
    public static PKTempTableResponseMetricVO ofMXBean(String instanceId, PKTempTableMXBeanImpl bean) {
        PKTempTableResponseMetricVO vo = new PKTempTableResponseMetricVO();
        vo.instanceId = instanceId;
        vo.poolSize = bean.getPoolSize();
        vo.borrowedCount = bean.getBorrowedCount();
        vo.createCount = bean.getCreateCount();
        vo.reuseCount = bean.getReuseCount();
        vo.dropCount = bean.getDropCount();
        vo.timeoutCount = bean.getTimeoutCount();
        return vo;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public long getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(long poolSize) {
        this.poolSize = poolSize;
    }

    public long getBorrowedCount() {
        return borrowedCount;
    }

    public void setBorrowedCount(long borrowedCount) {
        this.borrowedCount = borrowedCount;
    }

    public long getCreateCount() {
        return createCount;
    }

    public void setCreateCount(long createCount) {
        this.createCount = createCount;
    }

    public long getReuseCount() {
        return reuseCount;
    }

    public void setReuseCount(long reuseCount) {
        this.reuseCount = reuseCount;
    }

    public long getDropCount() {
        return dropCount;
    }

    public void setDropCount(long dropCount) {
        this.dropCount = dropCount;
    }

    public long getTimeoutCount() {
        return timeoutCount;
    }

    public void setTimeoutCount(long timeoutCount) {
        this.timeoutCount = timeoutCount;
    }
}
