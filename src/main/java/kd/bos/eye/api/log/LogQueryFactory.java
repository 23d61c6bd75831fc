/*
 * Returns a lambda LogQuery that runs the storage's LOGS query over the range and conditions and
 * counts the records it gets back.
 */
package kd.bos.eye.api.log;

import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;

/**
 * Log records are read from the report storage named by apm.gov.invoke.report.storage.type.
 */
public class LogQueryFactory {

    public static LogQuery getLogQuery() {
        // Resolved once per getLogQuery call. An unset property selects Elasticsearch.
        Storage storage = StorageFactory.getStorage(StorageType.getStorageType(
                System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value())));
        return (start, end, condition) -> storage.query(Storage.LOGS, start, end, condition).size();
    }
}
