/*
 * Answers both sums from a single Storage, chosen from the system property
 * apm.gov.invoke.report.storage.type and Elasticsearch when that is unset. Each query sums fields
 * of the reports between the condition's start and end, filtered by ip.
 */
package kd.bos.eye.api.dashboard.metrics.impl;

import java.util.Collections;

import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;

/**
 * Sums the calls (count) and their response time (count x average rt) of the API-call reports in
 * the report storage.
 */
public class IQueryEsDaoImpl implements IQueryEsDao {

    /**
     * Resolved in a static initializer, so changing the property after this class loads has no
     * effect.
     */
    private static final Storage storage = StorageFactory.getStorage(StorageType.getStorageType(
            System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value())));

    @Override
    public Double queryTotalRequest(ArmorCondition condition) {
        return sum(condition, "count");
    }

    @Override
    public Double queryTotalRt(ArmorCondition condition) {
        return sum(condition, "count", "rt");
    }

    private Double sum(ArmorCondition condition, String... fields) {
        // A null ip goes on as a null value in the singleton filter map.
        return storage.sum(Storage.REPORTS, condition.getStart(), condition.getEnd(),
                Collections.singletonMap("ip", condition.getIp()), fields);
    }
}
