package kd.bos.eye.api.log;

import java.util.Date;
import java.util.Map;

public interface LogQuery {

    /**
     * Number of log records from start to end whose fields equal every condition value.
     */
    int countLogQuery(Date start, Date end, Map<String, String> condition);
}
