/*
 * Keeps armor rules in ZooKeeper child nodes and feeds them to the ArmorDataSource property. The
 * constructor connects through ZKFactory, seeds an absent path from the database loader, then
 * starts a CuratorCache whose events each trigger a full reload through loadConfig. Updates reach
 * ZooKeeper only after ArmorWritableSourceManager reports success. The node change then fires the
 * reload, so neither update method sets the property itself.
 */
package kd.bos.eye.api.armor.config.dataSource.zk;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.armor.transport.datasource.Converter;
import kd.bos.eye.api.armor.config.dataSource.ArmorDataSource;
import kd.bos.eye.api.armor.config.dataSource.ArmorWritableSourceManager;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.CuratorCache;

/**
 * Rules kept in ZooKeeper (configUrl): one child node of the path per rule, named by the rule id
 * and holding its JSON. Any change under the path reloads the rules into the property. Writes go
 * to t_monitor_armor_rule first (the rule pages read there), then to the node; a failed node
 * create takes the new row back.
 */
public class ZookeeperDataSource<T> extends ArmorDataSource<T> {

    private static final Log log = LogFactory.getLog(ZookeeperDataSource.class);

    private final String path;
    private final CuratorFramework client;

    public ZookeeperDataSource(String region, String path, Converter<String, T> parser,
                               Function<String, List<String>> loadDBDataCall) {
        super(parser);
        // ZooKeeper paths must be absolute, so a value like "armor/flow" becomes "/armor/flow".
        this.path = path.startsWith("/") ? path : "/" + path;
        // The ZooKeeper connect string comes from the system property configUrl.
        this.client = ZKFactory.getZKClient(System.getProperty("configUrl"));
        try {
            // A path not yet in ZooKeeper starts with the rules of the database.
            if (client.checkExists().forPath(this.path) == null) {
                client.create().creatingParentContainersIfNeeded().forPath(this.path);
                // A null loader or a null result seeds no rules and leaves the path empty.
                List<String> rows = loadDBDataCall == null ? null : loadDBDataCall.apply("initDataFromDB");
                for (String row : rows == null ? new ArrayList<String>() : rows) {
                    // Each node is named by the id field of its row's JSON. Two rows with the same
                    // id make the second create throw, which ends in the catch below before the
                    // cache is started.
                    client.create().forPath(this.path + '/' + JSON.parseObject(row).getString("id"),
                            row.getBytes(StandardCharsets.UTF_8));
                }
            }
            CuratorCache cache = CuratorCache.build(client, this.path);
            // The listener ignores the event type and the data and reloads all rules on any
            // change, including the events the cache reports for existing nodes when it starts.
            cache.listenable().addListener((type, oldData, data) -> reload());
            cache.start();
        } catch (Exception e) {
            // Failures are only logged, so construction still succeeds; readSource keeps working
            // through the client.
            log.warn("watch armor rules in zookeeper failed: " + this.path, e);
        }
    }

    public String getPath() {
        return path;
    }

    @Override
    public String readSource() throws Exception {
        List<String> rows = new ArrayList<>();
        // A missing path reads as "[]" rather than failing.
        if (client.checkExists().forPath(path) != null) {
            for (String child : client.getChildren().forPath(path)) {
                // Node data is joined unchanged, so each node must hold exactly one JSON object
                // for the array to parse.
                rows.add(new String(client.getData().forPath(path + '/' + child), StandardCharsets.UTF_8));
            }
        }
        return "[" + String.join(",", rows) + "]";
    }

    private void reload() {
        try {
            getProperty().updateValue(loadConfig());
        } catch (Exception e) {
            log.warn("reload armor rules from zookeeper failed: " + path, e);
        }
    }

    @Override
    public void updateRule(RuleVo ruleVo) throws Exception {
        // The node is written only when the manager reports success.
        if (ArmorWritableSourceManager.write(ruleVo)) {
            saveZK(ruleVo);
        }
    }

    @Override
    public void updateRuleLs(List<RuleVo> rules) throws Exception {
        // Nodes are written only after the whole batch was accepted. A node failure partway stops
        // the loop, leaving the earlier nodes written.
        if (ArmorWritableSourceManager.writeBatch(rules)) {
            for (RuleVo rule : rules) {
                saveZK(rule);
            }
        }
    }

    private void saveZK(RuleVo rule) throws Exception {
        String node = path + '/' + rule.getId();
        byte[] value = JSON.toJSONString(rule).getBytes(StandardCharsets.UTF_8);
        try {
            // requestType 0 creates, 2 overwrites and 3 deletes the node; any other value writes
            // nothing.
            switch (rule.getRequestType()) {
                case 0:
                    client.create().creatingParentContainersIfNeeded().forPath(node, value);
                    break;
                case 2:
                    client.setData().forPath(node, value);
                    break;
                case 3:
                    client.delete().forPath(node);
                    break;
                default:
            }
        } catch (Exception e) {
            // Only a failed create takes its database row back; failed overwrites and deletes keep
            // the database change, and every failure is rethrown.
            if (rule.getRequestType() == 0) {
                ArmorWritableSourceManager.rollBack(rule.getId());
            }
            throw e;
        }
    }
}
