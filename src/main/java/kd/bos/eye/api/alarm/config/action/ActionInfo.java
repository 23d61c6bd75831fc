package kd.bos.eye.api.alarm.config.action;

/**
 * 告警动作: one action of an alarm and its parameter (receivers for Sms/Email).
 */
public class ActionInfo {

    private SupportAction action;
    private String param;

    public SupportAction getAction() {
        return action;
    }

    public void setAction(SupportAction action) {
        this.action = action;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
