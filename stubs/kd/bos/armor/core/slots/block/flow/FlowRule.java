// Stand-in for the hosting platform's flow rule: the resource a stored flow rule guards.
package kd.bos.armor.core.slots.block.flow;

import kd.bos.armor.core.slots.block.Rule;

public class FlowRule implements Rule {

    private String resource;

    @Override
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
