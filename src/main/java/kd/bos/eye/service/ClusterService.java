/*
 * Gives the cluster's nodes as a sorted list; getInstance makes a new ClusterServiceImpl on each
 * call.
 */
package kd.bos.eye.service;

import java.util.ArrayList;

import kd.bos.eye.api.appinfo.EyeNodeInfo;

public interface ClusterService {

    ArrayList<EyeNodeInfo> getSortedNodeInfo();

    static ClusterService getInstance() {
        return new ClusterServiceImpl();
    }
}
