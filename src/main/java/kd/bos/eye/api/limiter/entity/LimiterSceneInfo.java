/*
 * Mutable bean with one field per column of the limiter scene table. LimiterSceneService reads its
 * getters in a fixed order to fill SQL parameters and sets the id on insert. A field added here
 * must also go into that service's FIELDS, PROPS, values() and UPDATE_SQL.
 */
package kd.bos.eye.api.limiter.entity;

/**
 * One rate-limit scene as the page posts it and the monitor database keeps it.
 */
public class LimiterSceneInfo {
    /**
     * Null until LimiterSceneService.addLimiterList assigns a generated id. updateLimiterList
     * returns false while it is null.
     */
    private String id;
    /**
     * LimiterSceneManager keys its published scene map by the property of this name, so two scenes
     * with the same code replace each other there.
     */
    private String sceneCode;
    private String limitType;
    private String range;
    private String singleUserLimit1;
    private String timeoutKillSql;
    /**
     * Long wrappers, so an absent value stays null and goes into the SQL parameters as null rather
     * than 0.
     */
    private Long concurrency;
    private Long lockTimeout;
    private Long slowTime;
    private Long duplicateWindowTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public String getLimitType() {
        return limitType;
    }

    public void setLimitType(String limitType) {
        this.limitType = limitType;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getSingleUserLimit1() {
        return singleUserLimit1;
    }

    public void setSingleUserLimit1(String singleUserLimit1) {
        this.singleUserLimit1 = singleUserLimit1;
    }

    public String getTimeoutKillSql() {
        return timeoutKillSql;
    }

    public void setTimeoutKillSql(String timeoutKillSql) {
        this.timeoutKillSql = timeoutKillSql;
    }

    public Long getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(Long concurrency) {
        this.concurrency = concurrency;
    }

    public Long getLockTimeout() {
        return lockTimeout;
    }

    public void setLockTimeout(Long lockTimeout) {
        this.lockTimeout = lockTimeout;
    }

    public Long getSlowTime() {
        return slowTime;
    }

    public void setSlowTime(Long slowTime) {
        this.slowTime = slowTime;
    }

    public Long getDuplicateWindowTime() {
        return duplicateWindowTime;
    }

    public void setDuplicateWindowTime(Long duplicateWindowTime) {
        this.duplicateWindowTime = duplicateWindowTime;
    }
}
