/*
 * Lists the nodes reported by EyeServerService, ordered by app name, then instance id.
 */
package kd.bos.eye.util;

import java.util.Comparator;
import java.util.List;

import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.service.EyeServerService;

/**
 * The cluster's nodes sorted by app name, then instance id.
 */
public class ClusterUtils {

    public static List<NodeInfo> getSortedNodeInfos() {
        List<NodeInfo> list = EyeServerService.getAllNodes();
        // Sorts in place and returns that same list; nulls come first, e.g. (fi, b), (null, a),
        // (fi, a) becomes (null, a), (fi, a), (fi, b).
        list.sort(Comparator.comparing(NodeInfo::getAppName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                .thenComparing(NodeInfo::getInstanceId, Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return list;
    }
}
