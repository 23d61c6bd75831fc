// Stand-in for the hosting platform's service registry view: lists the host state's "services".
package kd.bos.mservice;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.HostState;
import kd.bos.mservice.monitor.ServiceInfo;

public class ServiceInfoFactory {
    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public List<ServiceInfo> getServiceList() {
        JSONArray services = HostState.array("services");
        List<ServiceInfo> list = new ArrayList<>();
        synchronized (services) {
            for (Object o : services) {
                JSONObject s = (JSONObject) o;
                String ip = s.getString("ip");
                list.add(new ServiceInfo(s.getString("appName"), ip, s.getString("hostIp") == null ? ip : s.getString("hostIp")));
            }
        }
        return list;
    }
}
