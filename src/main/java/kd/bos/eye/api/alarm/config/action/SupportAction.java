/*
 * Lists the alarm actions that can be configured, each with an English display name and a type
 * string such as Logger or Email.
 */
package kd.bos.eye.api.alarm.config.action;

import kd.bos.mservice.monitor.lang.LangRes;

/**
 * 告警支持动作
 *
 */
public enum SupportAction {

    LOGGER("Print Logs","Logger"),
    SMS("Send Message","Sms"),
    EMAIL("Send Email","Email"),
    PAUSESERVICE("Pause Service","PauseService"),
    STOPSERVICE("Stop Service","StopService");
    private String type;
    private String name;

    SupportAction(String name,String type) {
        this.name = name;
        this.type = type;
    }


    public String getName() {
        String keyPrefix = "ActionInfo_";
        // Looks up localized text under ActionInfo_ plus the constant name, falling back to the
        // English name.
        return   LangRes.get(keyPrefix+this.name(),this.name);
    }

    public String getType() {
        return type;
    }

}
