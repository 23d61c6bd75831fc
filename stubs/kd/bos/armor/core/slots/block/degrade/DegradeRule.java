// Stand-in for the hosting platform's degrade rule: the resource a stored degrade rule guards.
package kd.bos.armor.core.slots.block.degrade;

import kd.bos.armor.core.slots.block.Rule;

public class DegradeRule implements Rule {

    private String resource;

    @Override
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
