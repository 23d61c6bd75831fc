// Stand-in for the hosting platform's metadata result: one row, column names case-insensitive.
package kd.bos.government.metadata;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class Result {
    private final Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void put(String column, Object value) {
        row.put(column, value);
    }

    public Object getObject(String column) {
        return row.get(column);
    }

    public String getString(String column) {
        Object value = row.get(column);
        return value == null ? null : value.toString();
    }

    public long getLong(String column) {
        Object value = row.get(column);
        return value == null ? 0 : ((Number) value).longValue();
    }

    public Date getDate(String column) {
        Object value = row.get(column);
        return value == null ? null : new Date(((Date) value).getTime());
    }
}
