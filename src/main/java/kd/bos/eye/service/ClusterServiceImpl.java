/*
 * Returns every eye node from EyeServerService.getAllEyeNodes sorted by app name, then by start
 * timestamp, and wraps any failure in a KDException with code GetClusterSortedNodeFail.
 */
package kd.bos.eye.service;

import java.util.ArrayList;
import java.util.Comparator;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.appinfo.EyeNodeInfo;

public class ClusterServiceImpl implements ClusterService {

    @Override
    public ArrayList<EyeNodeInfo> getSortedNodeInfo(){
        try {
            return getSortedNodeInfo0();
        }catch (Exception ex){
            throw new KDException(new ErrorCode("eye","GetClusterSortedNodeFail"),ex);
        }
    }

    private ArrayList<EyeNodeInfo> getSortedNodeInfo0() throws Exception{

        ArrayList<EyeNodeInfo> list = EyeServerService.getAllEyeNodes();

        Comparator<EyeNodeInfo> byAppName = Comparator.comparing(EyeNodeInfo::getAppName);

        Comparator<EyeNodeInfo> byStartTime = Comparator.comparing(EyeNodeInfo::getStartTimestamp);

        // Nodes with the same app name are ordered by start time; a null app name or timestamp
        // makes comparing throw, which getSortedNodeInfo wraps.
        list.sort(byAppName.thenComparing(byStartTime));

        return list;
    }
}
