/*
 * Flow rule payload: the fields of RuleVo plus the resource the rule applies to.
 */
package kd.bos.eye.api.armor.vo;

public class FlowRuleVo extends RuleVo {

    private String resource;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
