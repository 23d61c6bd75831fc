package kd.bos.eye.api.armor.config.dataSource.db;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.armor.transport.datasource.Converter;
import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.api.armor.config.dataSource.ArmorDataSource;
import kd.bos.eye.api.armor.config.dataSource.ArmorWritableSourceManager;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Rules kept in t_monitor_armor_rule: the loader gives one JSON rule per row, the parser turns
 * the rows (as one JSON array) into rules. Writes go through ArmorWritableSourceManager, then the
 * reloaded rules are pushed to the property; a schedule pulls them again every
 * monitor.push.rule.interval ms, so changes made by other instances arrive too.
 */
public class DbDataSource<T> extends ArmorDataSource<T> {

    private static final Log log = LogFactory.getLog(DbDataSource.class);

    private static final ScheduledExecutorService PULLER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "armor-rule-db-pull");
        thread.setDaemon(true);
        return thread;
    });

    private final Function<String, List<String>> loadDBDataCall;

    public DbDataSource(String region, String path, Converter<String, T> parser,
                        Function<String, List<String>> loadDBDataCall) {
        super(parser);
        this.loadDBDataCall = loadDBDataCall;
        PULLER.scheduleWithFixedDelay(this::pull, Grocery.RULE_PUSH_INTERVAL, Grocery.RULE_PUSH_INTERVAL,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public String readSource() {
        return read("initDataFromDB");
    }

    private String read(String scene) {
        // No database configured: the loader gives null, which means no rules.
        List<String> rows = loadDBDataCall.apply(scene);
        return rows == null ? "[]" : "[" + String.join(",", rows) + "]";
    }

    private void pull() {
        try {
            getProperty().updateValue(parser.convert(read("schedulePullDataFromDB")));
        } catch (Exception e) {
            log.warn("pull armor rules from db failed", e);
        }
    }

    @Override
    public void updateRule(RuleVo ruleVo) throws Exception {
        ArmorWritableSourceManager.write(ruleVo);
        getProperty().updateValue(loadConfig());
    }

    @Override
    public void updateRuleLs(List<RuleVo> rules) throws Exception {
        ArmorWritableSourceManager.writeBatch(rules);
        getProperty().updateValue(loadConfig());
    }
}
