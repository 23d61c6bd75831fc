/*
 * Base for HTTP handlers that edit armor rules of one value type. Subclasses supply updateRules to
 * persist a rule. They share helpers that gather the data shown beside the rules: app names from
 * the service registry, stored rules and API names from the database, and tenant ids.
 */
package kd.bos.eye.api.armor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.tenant.TenantInfo;

abstract public class ArmorRuleHandler<T extends RuleVo> extends AbstractHttpHandler {

    /**
     * Persists one rule through the subclass's rule manager; the handlers call it for every
     * request type except 1.
     */
    abstract void updateRules(T rule) throws Exception ;


    /**
     * Collects the app names of all registered services; the set drops duplicates when several
     * nodes run the same app.
     */
    public static Set<String> getAppNames( ) {

        List<ServiceInfo> allNodeInfo = ServiceInfoFactory.get().getServiceList();
        Set<String> appNames = new HashSet<>(8);
        for (ServiceInfo nodeInfo : allNodeInfo) {
            appNames.add(nodeInfo.getAppName());
        }

        return appNames;
    }


    /**
     * Returns null when no database is configured; otherwise returns all rules of the class's type
     * for this cluster.
     */
    public <T extends RuleVo> List<T> getRule(Class cla){
        if(DBHelper.dbIsConfigured()) {
            return (List<T>) ArmorDbHelper.getRule(cla);
        }

        return null;
    }



    /**
     * Always returns a list, which is empty when no database is configured.
     */
    public List<Map<String, Object>> getApiList(){
        List<Map<String,Object>> arrayList = new ArrayList<>(180);
        if(DBHelper.dbIsConfigured()) {
            List<Map<String, Object>> list = ArmorDbHelper.getApiMetadataFromDB();
            for( Map<String,Object> apiMap : list){
                arrayList.add(apiMap);
            }
        }

        return arrayList;
    }



    public List<String> getAllTenantsByCurrentEnv(){
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        List<String> tenantIds = new ArrayList<>(1);
        if (!tenantInfoList.isEmpty()) {
            for (TenantInfo tenantInfo : tenantInfoList) {
                tenantIds.add(tenantInfo.getId());
            }
        }
        return tenantIds;
    }



}
