/*
 * Mirrors every put into a LinkedHashMap and serves entrySet from that mirror as a read-only view,
 * so iterating the entries follows insertion order.
 */
package kd.bos.eye.api.dashboard.lang;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties whose entrySet keeps the order in which the entries were loaded.
 */
public class OrderedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final Map<Object, Object> ordered = new LinkedHashMap<>();

    @Override
    public synchronized Object put(Object key, Object value) {
        // Putting an existing key again keeps its first position, as LinkedHashMap does on
        // re-insert.
        ordered.put(key, value);
        return super.put(key, value);
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return Collections.unmodifiableMap(ordered).entrySet();
    }
}
