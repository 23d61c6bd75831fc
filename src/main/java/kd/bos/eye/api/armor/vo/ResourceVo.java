/*
 * Call statistics of one resource, built by fromMap from an aggregated map: each entry's figures
 * are copied by field name, and the resource comes from the map key. The figures are stored as
 * given; totalQps is not derived from the pass, block and exception rates.
 */
package kd.bos.eye.api.armor.vo;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One resource's calls in a link-monitoring window.
 */
public class ResourceVo {

    private String resource;
    private double totalQps;
    private double passQps;
    private double blockQps;
    private double exceptionQps;
    private double avgRt;

    /**
     * Each entry of the storage's aggregate (resource -> its figures) becomes one ResourceVo.
     */
    public static List<ResourceVo> fromMap(Map<String, Map<String, Object>> resultMap) {
        // The list keeps the iteration order of the given map.
        List<ResourceVo> list = new ArrayList<>(resultMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : resultMap.entrySet()) {
            // fastjson matches the figure keys to the setters by name; keys without a matching
            // property are dropped, and absent figures stay 0.0.
            ResourceVo vo = new JSONObject(entry.getValue()).toJavaObject(ResourceVo.class);
            // Set after the conversion, so the map key overrides any "resource" entry inside the
            // figures.
            vo.setResource(entry.getKey());
            list.add(vo);
        }
        return list;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public double getTotalQps() {
        return totalQps;
    }

    public void setTotalQps(double totalQps) {
        this.totalQps = totalQps;
    }

    public double getPassQps() {
        return passQps;
    }

    public void setPassQps(double passQps) {
        this.passQps = passQps;
    }

    public double getBlockQps() {
        return blockQps;
    }

    public void setBlockQps(double blockQps) {
        this.blockQps = blockQps;
    }

    public double getExceptionQps() {
        return exceptionQps;
    }

    public void setExceptionQps(double exceptionQps) {
        this.exceptionQps = exceptionQps;
    }

    public double getAvgRt() {
        return avgRt;
    }

    public void setAvgRt(double avgRt) {
        this.avgRt = avgRt;
    }
}
