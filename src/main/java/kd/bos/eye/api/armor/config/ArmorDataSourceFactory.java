package kd.bos.eye.api.armor.config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.armor.transport.datasource.Converter;
import kd.bos.eye.api.armor.config.dataSource.ArmorDataSource;
import kd.bos.eye.api.armor.config.dataSource.db.DbDataSource;
import kd.bos.eye.api.armor.config.dataSource.zk.ZookeeperDataSource;
import kd.bos.instance.Instance;

/**
 * Armor data source factory.
 * 获取熔断策略配置的数据源
 */
public class ArmorDataSourceFactory {

    /**
     * The data source cache
     * 熔断规则配置的数据源池
     */
    private static final Map<String, ArmorDataSource> armorDataSourcePool = new ConcurrentHashMap<>(2);

    /**
     * Gets armor data source.
     *
     * @param path the path
     * @return the armor data source
     */
    public static ArmorDataSource getArmorDataSource(String path) {
        // If this path is already cached, the cached source is returned unchanged.
        return getArmorDataSource(null, path, null, null);
    }

    /**
     * Gets armor data source.
     *
     * @param path          the path
     * @param parser        the parser
     * @param loadDBDataCall the load db data call
     * @return the armor data source
     */
    public static ArmorDataSource getArmorDataSource(String path,
                                                     Converter<String, Object> parser,
                                                     Function<String, List<String>> loadDBDataCall) {
        return getArmorDataSource(null, path, parser, loadDBDataCall);
    }

    /**
     * Gets armor data source.
     *
     * @param path          the path
     * @param parser        the parser
     * @param loadDBDataCall the load db data call
     * @return the armor data source
     */
    public static ArmorDataSource getArmorDataSource(String region, String path,
                                                     Converter<String, Object> parser,
                                                     Function<String, List<String>> loadDBDataCall) {
        // This only matters the first time a path is seen. Later calls reuse the cached source
        // even if the property changes. Any value other than "zookeeper" gives a DbDataSource.
        String configType = System.getProperty("eye.config.type", "db");
        // The cluster name is prefixed unless it already appears anywhere in the path. For
        // example, cluster "c1" and path "/flow" give "c1/flow", which is also the cache key. A
        // null path throws here.
        if (!path.contains(Instance.getClusterName())) {
            path = Instance.getClusterName() + path;
        }
        String finalPath = path;
        // One source per final path. The region, parser and loader of the first call win, and
        // later arguments are ignored.
        return armorDataSourcePool.computeIfAbsent(finalPath, k -> {
            if ("zookeeper".equals(configType)) {
                return new ZookeeperDataSource(region, finalPath, parser, loadDBDataCall);
            }
            //数据库配置
            return new DbDataSource<>(region, finalPath, parser, loadDBDataCall);
        });
    }

}
