/*
 * Defines three alarm severity levels, each with a code and an English description; getDesc looks
 * up localized text under AlarmLevel_ plus the constant name and falls back to the stored
 * description.
 */
package kd.bos.eye.api.alarm.config.metric;

import kd.bos.mservice.monitor.lang.LangRes;

/**
 * 监控指标告警等级
 */
public enum AlarmLevel {

    LOW("LOW","Informational-Level Alert"),
    SERIOUS("SERIOUS","Critical-Level Alert"),
    DISASTER("DISASTER","Disaster-Level Alert");

    private String code;
    private String desc;

    AlarmLevel(String code,String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        String keyPrefix = "AlarmLevel_";
        return   LangRes.get(keyPrefix+this.name(),this.desc);
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public static AlarmLevel[] getAllEnums(){
        return AlarmLevel.values();
    }

    public static AlarmLevel getValueOf(String des) {
        // Matches against the raw desc field, not the localized getDesc text, so a translated
        // label finds nothing and the method returns null.
        AlarmLevel allLevels[] = AlarmLevel.values();
        for (AlarmLevel tempEnum : allLevels) {
            if (tempEnum.desc.equals(des)) {
                return tempEnum;
            }
        }
        return null;
    }
}
