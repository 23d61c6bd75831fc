// Stand-in for the hosting platform's protection rule: a rule guards one resource.
package kd.bos.armor.core.slots.block;

public interface Rule {

    String getResource();
}
