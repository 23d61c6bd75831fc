// Stand-in for the hosting platform's temp-table settings: the db.temptable.* settings in effect when taken, with defaults.
package kd.bos.db.pktemptable.metric;

import java.util.Properties;

public class PKTempTableConfigSnapshot {
    private final Properties settings = new Properties();

    public PKTempTableConfigSnapshot(Properties source) {
        for (String name : source.stringPropertyNames()) {
            if (name.startsWith("db.temptable.")) {
                settings.setProperty(name, source.getProperty(name));
            }
        }
    }

    private boolean bool(String key, boolean def) {
        return Boolean.parseBoolean(settings.getProperty("db.temptable." + key, String.valueOf(def)));
    }

    private int number(String key, int def) {
        return Integer.parseInt(settings.getProperty("db.temptable." + key, String.valueOf(def)));
    }

    public boolean isMetric() { return bool("metric", false); }
    public boolean isReuse() { return bool("reuse", true); }
    public int getTableSize() { return number("table_size", 20); }
    public int getMaxTableSize() { return number("max_table_size", 1000); }
    public int getBigStringTableSize() { return number("big_string_table_size", 5); }
    public int getProduceThreadCount() { return number("produce_thread_count", 2); }
    public int getReuseThreadCount() { return number("reuse_thread_count", 2); }
    public int getTableUseTimeoutMinute() { return number("table_use_timeout_minute", 30); }
    public int getBigStringLength() { return number("big_string_length", 4000); }
    public int getTableClearTimeoutMinute() { return number("table_clear_timeout_minute", 60); }
    public boolean isMysqlUseMemoryEngine() { return bool("mysql_use_memory_engine", false); }
    public boolean isMysqlUseLoadInfile() { return bool("mysql_use_load_infile", false); }
    public boolean isTempWithIndex() { return bool("with_index", true); }
    public boolean isAlwaysValid() { return bool("always_valid", false); }
    public boolean isLogRuntimeException() { return bool("log_runtime_exception", false); }
    public int getLogStackThreshold() { return number("log_stack_threshold", 10000); }
    public boolean isTableCreateWithPk() { return bool("table_create_with_pk", true); }
    public int getDropRetryTimeoutMinute() { return number("drop_retry_timeout_minute", 10); }
    public boolean isSqlServerUseBulk() { return bool("sql_server_use_bulk", false); }
    public boolean isTxTempTableReuse() { return bool("tx_temptable_reuse", true); }
    public int getTxTempTableMaxSize() { return number("tx_temptable_maxsize", 10); }
    public int getTxTempTableCleanThreshold() { return number("tx_temptable_clean_threshold", 1000); }
    public int getDropTimeoutSecond() { return number("drop_timeout_second", 30); }
    public int getTruncateTimeoutSecond() { return number("truncate_timeout_second", 30); }
}
