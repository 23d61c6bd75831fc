package kd.bos.eye.api.armor.config.dataSource;

import java.util.List;

import kd.bos.armor.transport.datasource.AbstractDataSource;
import kd.bos.armor.transport.datasource.Converter;
import kd.bos.eye.api.armor.ArmorDbHelper;
import kd.bos.eye.api.armor.vo.RuleVo;

/**
 * Armor data source.
 *
 */
public abstract class ArmorDataSource<T> extends AbstractDataSource<String, T> {


    /**
     * Instantiates a new Armor data source.
     *
     * @param parser the parser
     */
    public ArmorDataSource(Converter<String, T> parser) {
        // parser turns the raw String read from the source into T.
        super(parser);
    }

    /**
     * The rules is saved bu the DateSource.
     *
     * @param ruleVo the rule vo
     * @throws Exception the exception
     */
    public abstract void updateRule(RuleVo ruleVo) throws Exception;

    /**
     * The list of rules is updated by DateSource.
     *
     * @param rules the rules
     * @throws Exception the exception
     */
    public abstract void updateRuleLs(List<RuleVo> rules) throws Exception;

    /**
     * Returns the ruleVo identified by the resource from the backing data source
     *
     * @param ruleVoClass the type class of ruleVo
     * @return RuleVo
     */
    public List<RuleVo> getRule(String resource, Class<RuleVo> ruleVoClass) {
        // Delegates to ArmorDbHelper whatever the concrete subclass is. Subclasses do not change
        // where rules are read from here.
        return ArmorDbHelper.getRule(resource, ruleVoClass);
    }

    /**
     * Returns the list of all rules from the backing data source
     *
     * @param ruleVoClass the type class of ruleVo
     * @return List<RuleVo>
     */
    public List<RuleVo> getRuleList(Class<RuleVo> ruleVoClass) {
        // Same as getRule, but with no resource filter: every rule is returned.
        return ArmorDbHelper.getRule(ruleVoClass);
    }

}
