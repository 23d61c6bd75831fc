/*
 * Reads armor rules and API metadata from the monitoring metadata database, always scoped to the
 * current cluster name. A rule lookup derives a type tag (flow or degrade) from the requested
 * value class. It can be narrowed by a resource key prefix, and each stored JSON value is
 * deserialized into that class. API metadata rows become maps whose signature entry is the API
 * name prefixed with the web context path.
 */
package kd.bos.eye.api.armor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.armor.vo.DegradeRuleVo;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

/**
 * 去数据库查询rule的helper
 */
public class ArmorDbHelper {
    /**
     * Map key under which each API entry's full name is returned.
     */
    private static final String SIGNATURE="signature";
    /**
     * Returns every rule of the class's type for this cluster, or null when no database is
     * configured.
     */
    public static List<RuleVo> getRule(Class cla) {
        if (DBHelper.dbIsConfigured()) {
            return getFromDB(null, cla);
        }

        return null;
    }

    /**
     * Works like the overload above but keeps only rules whose key starts with the given resource;
     * an empty resource applies no key filter.
     */
    public static List<RuleVo> getRule(String resource, Class cla) {
        if (DBHelper.dbIsConfigured()) {
            return getFromDB(resource, cla);
        }

        return null;
    }

    /**
     * Subclasses of FlowRuleVo map to type flow and subclasses of DegradeRuleVo map to degrade;
     * any other class is rejected with IllegalArgumentException before a query runs.
     */
    private static List<RuleVo> getFromDB(String resource, Class<RuleVo> cla) {
        String ruleType;
        if (FlowRuleVo.class.isAssignableFrom(cla)) {
            ruleType = "flow";
        } else if (DegradeRuleVo.class.isAssignableFrom(cla)) {
            ruleType = "degrade";
        } else{
            throw new IllegalArgumentException("Unsupported Class type");
        }

        return getFromDB(resource,ruleType,cla);
    }


    private static List<RuleVo> getFromDB(String resource, String ruleType, Class<RuleVo> cla) {
        DBRequest dbRequest = new  DBRequest();
        String querySql = "select fvalue from t_monitor_armor_rule where fclustername = ? and ftype = ?";
        StringBuilder queryStringBuilder = new StringBuilder(querySql);
        List queryList = new ArrayList<>(2);
        Collections.addAll(queryList,Instance.getClusterName(),ruleType);
        // Keys store slashes as dashes, so a resource such as /api/order becomes the LIKE pattern
        // -api-order%, which is a prefix match.
        if(StringUtils.isNotEmpty(resource)){
            //查询单个的rule
            queryStringBuilder.append(" AND fkey like ?");
            queryList.add(resource.replaceAll("/","-")+"%");
        }
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(queryStringBuilder.toString(),queryList));
        List resultList = null;
        try {
            List<Result> retunList =  MetadataFactory.getStatement().executeQuery(dbRequest);
            resultList = new ArrayList<>(retunList.size());
            for( Result row : retunList){
                String jsonValue = row.getString("fvalue");
                // Each fvalue column holds one rule as JSON, which is cast straight into the
                // requested class.
                RuleVo rule = JSONUtils.cast(jsonValue, cla, true);
                resultList.add(rule);
            }
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, new Object[]{e});
        }


        return resultList;
    }



    public static List<Map<String, Object>> getApiMetadataFromDB() {
        // The row cap is read from the system property armor.api.limit.count, 1000 when unset; it
        // is concatenated into the SQL as an int.
        int apiCount = Integer.getInteger("armor.api.limit.count", 1000);
        DBRequest dbRequest = new  DBRequest();
        List queryList = new ArrayList<>(1);
        String querySql= "select distinct top "+apiCount+",0 a.fapiname from t_monitor_api_metadata a  where a.fclustername = ? ";
        queryList.add(Instance.getClusterName());
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql,queryList));
        List<Result> retunList =  MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Map<String, Object>> resultList = new ArrayList<>(retunList.size());
        for( Result row : retunList){
            Map<String,Object> map = new HashMap<>(4);
            String apiName = row.getString("fapiname");
            map.put(SIGNATURE,getFullApiName(apiName));
            resultList.add(map);
        }


        return resultList;
    }

    /**
     * The context path comes from JETTY_CONTEXT (/ierp by default) and gets a leading slash if it
     * lacks one. With /ierp, /api/x becomes /ierp/api/x, /ierp/api/x stays as it is, and api/x
     * without a leading slash is left unchanged.
     */
    private static String getFullApiName(String apiName){
        String contextPath = SystemProperties.getWithEnv("JETTY_CONTEXT","/ierp");
        if(!contextPath.startsWith("/")){
            contextPath = "/"+contextPath;
        }
        if(apiName.startsWith("/")&&!apiName.startsWith(contextPath)){
            apiName=contextPath+apiName;
        }

        return apiName;
    }






}
