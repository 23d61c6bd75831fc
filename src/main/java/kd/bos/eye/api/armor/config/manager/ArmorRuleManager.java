/*
 * Reads armor rule values stored in the monitor database. getRule first checks that a database is
 * configured, and getFromDB queries the rule table for the current cluster and the given type,
 * returning each row's fvalue string in query order. The flow and degrade rule managers extend
 * this class and call getRule from their data-source loaders.
 */
package kd.bos.eye.api.armor.config.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;

public class ArmorRuleManager {


    /**
     * Returns null, not an empty list, when no database is configured, so callers get null in that
     * case.
     */
    public static List<String> getRule(String type) {
        if (DBHelper.dbIsConfigured()) {
            return getFromDB(type);
        }
        return null;
    }

    private static List<String> getFromDB(String type) {
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fvalue,fupdatetime from t_monitor_armor_rule where fclustername = ? and ftype = ?";
        List<Object> queryList = new ArrayList<>(2);
        Collections.addAll(queryList, new String[]{Instance.getClusterName(), type});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        try {
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
            List<String> resultList = new ArrayList<>(retunList.size());
            for (Result row : retunList) {
                String jsonValue = row.getString("fvalue");
                resultList.add(jsonValue);
            }
            return resultList;
        } catch (Exception e) {
            // Any exception from the query is rethrown as a KDException with the paramError code
            // and the cause as its argument.
            throw new KDException(BosErrorCode.paramError, new Object[]{e});
        }
    }


}
