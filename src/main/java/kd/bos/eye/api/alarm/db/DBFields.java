package kd.bos.eye.api.alarm.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Column names of the alarm tables.
 */
public class DBFields {

    public static class AlarmConfig {
        // Column order of t_monitor_alarm_config, which the positional insert follows.
        private static final String[] ALL_FIELDS = {"fid", "fname", "fdes", "fenableaction", "fisaddmetrics",
                "fmetrics", "factions", "fupdateuser", "fupdatetime", "fextjson"};

        public static String[] getAllFields() {
            return ALL_FIELDS.clone();
        }

        /**
         * All columns but the given ones (the filter columns of an update), in table order.
         */
        public static String[] getUpdateFields(String... excludeFields) {
            List<String> fields = new ArrayList<>(Arrays.asList(ALL_FIELDS));
            fields.removeAll(Arrays.asList(excludeFields));
            return fields.toArray(new String[0]);
        }
    }
}
