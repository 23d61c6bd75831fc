// Stand-in for the hosting platform's governance event types: loads the host state's "eventTypes" names once.
package kd.bos.govern.eventdata;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.launcher.HostState;

public class EventTypeManager {
    private static final Set<String> TYPES = ConcurrentHashMap.newKeySet();

    public static void init() {
        for (Object type : HostState.array("eventTypes")) {
            TYPES.add(String.valueOf(type));
        }
    }
}
