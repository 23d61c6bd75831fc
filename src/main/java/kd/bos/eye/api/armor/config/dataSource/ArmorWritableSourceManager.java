/*
 * Stores armor flow and degrade rules as rows of t_monitor_armor_rule through the metadata
 * Statement, keyed by rule id. write serialises one rule to JSON and runs a single insert, update
 * or delete chosen by its request type (0, 2 or 3). writeBatch checks a whole list and runs it as
 * one insert batch or one update batch. Both paths build their SQL in getDBRequest, which adds the
 * cluster name on insert and the current time on insert and update; rollBack deletes a row by id
 * on its own.
 */
package kd.bos.eye.api.armor.config.dataSource;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.api.armor.vo.DegradeRuleVo;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.Statement;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;

/**
 * The manager of all writable rule sources.
 * Request types: 0 insert, 2 update, 3 delete.
 */
public class ArmorWritableSourceManager {
    /**
     * Write the single ruleVo to all writable datasource.
     */
    public static boolean write(RuleVo ruleVo) {
        String resource = null;
        String jsonValue = JSON.toJSONString(ruleVo);
        String type = null;
        String id = ruleVo.getId();
        int updateType = ruleVo.getRequestType();
        // Callers must pass a FlowRuleVo or a DegradeRuleVo, because the else branch casts every
        // other RuleVo to DegradeRuleVo.
        if (ruleVo instanceof FlowRuleVo) {
            // Slashes in the resource become dashes before storage, so "/api/order" is saved as
            // "-api-order".
            resource = ((FlowRuleVo) ruleVo).getResource().replaceAll("/", "-");
            type = Grocery.FLOW_RULE_TYPE;
            return persistentSaveDB(updateType, id, type, resource, jsonValue);

        } else {
            resource = ((DegradeRuleVo) ruleVo).getResource().replaceAll("/", "-");
            type = Grocery.DEGRADE_RULE_TYPE;
            return persistentSaveDB(updateType, id, type, resource, jsonValue);
        }
    }

    /**
     * Batch operations on rules, supporting only inserts and updates
     * */
    public static boolean writeBatch(List<RuleVo> ruleVo) {
        // A null or empty list returns false and never reaches the database.
        if (ruleVo == null ||
                ruleVo.size() == 0) {
            return false;
        }
        return persistentSaveDBBatch(ruleVo);
    }

    /**
     *
     * Saving data to the database in batches
     * */
    private static boolean persistentSaveDBBatch(List<RuleVo> ruleVo) {
        List<Request> dbRequestList = new ArrayList<>(ruleVo.size());
        int updateNum = 0;
        int insertNum = 0;
        for (RuleVo ruleVoTemp : ruleVo) {
            // An interval of exactly 1000 always passes; any other value must be positive, a
            // multiple of 10 and at most 1000000000. For example 20 passes, while 0 and 1005
            // throw.
            if (ruleVoTemp.getStatIntervalMs() != 1000 &&
                    ((ruleVoTemp.getStatIntervalMs() % 10 != 0) ||
                            ruleVoTemp.getStatIntervalMs() <= 0 || ruleVoTemp.getStatIntervalMs() > 1000000000)) {
                throw new KDException(BosErrorCode.paramError,
                        new Object[]{"The statInterval must be a number equal to 1 or a multiple of 10 less than 1000000 "});
            }
            // Every check throws inside the loop before any statement runs, so a rejected batch
            // writes nothing.
            if (ruleVoTemp.getRequestType() == 3) {
                throw new KDException(BosErrorCode.paramError,
                        new Object[]{"Armor batch delete operation is not supported"});
            }
            // Any type other than 0 is counted as an update here, including values that the final
            // switch does not handle.
            if (ruleVoTemp.getRequestType() == 0) {
                insertNum++;
            } else {
                updateNum++;
            }
            // For request types [0, 2], the second element makes both counters 1 and the batch is
            // rejected.
            if (updateNum > 0 && insertNum > 0) {
                throw new KDException(BosErrorCode.paramError,
                        new Object[]{"Armor batch operation, does not support insert and update operations at the same time"});
            }
            String resource;
            String type;
            if (ruleVoTemp instanceof FlowRuleVo) {
                resource = ((FlowRuleVo) ruleVoTemp).getResource().replaceAll("/", "-");
                type = Grocery.FLOW_RULE_TYPE;
            } else {
                resource = ((DegradeRuleVo) ruleVoTemp).getResource().replaceAll("/", "-");
                type = Grocery.DEGRADE_RULE_TYPE;
            }
            DBRequest dbRequest = getDBRequest(ruleVoTemp.getRequestType(), ruleVoTemp.getId(), type, resource,JSON.toJSONString(ruleVoTemp));
            dbRequestList.add(dbRequest);
        }
        Statement statement = MetadataFactory.getStatement();
        // The first element's type decides the batch call; the check above guarantees the others
        // match it. A batch whose types are neither 0 nor 2, such as all 1, builds empty requests
        // and returns false without executing.
        switch (ruleVo.get(0).getRequestType()) {
            case 0:
                statement.executeInsertBatch(dbRequestList);
                return true;
            case 2:
                statement.executeUpdateBatch(dbRequestList);
                return true;
            default:
        }
        return false;
    }

    /**
     * The result is true only when the statement reports at least one affected row; an unknown
     * type returns false without executing.
     */
    private static boolean persistentSaveDB(int updateType, String id, String type, String resource, String value) {
        DBRequest dbRequest = getDBRequest(updateType, id, type, resource, value);
        Statement statement = MetadataFactory.getStatement();
        switch (updateType) {
            case 0:
                return statement.executeInsert(dbRequest) > 0;
            case 2:
                return statement.executeUpdate(dbRequest) > 0;
            case 3:
                return statement.executeDelete(dbRequest) > 0;
            default:
        }
        return false;
    }

    /**
     * 根据修改类型和修改值获取DBRequest,如果不是有效的修改直接返回空的DBRequest
     *
     * @param updateType 修改类型
     * @param id         修改id
     * @param type       规则 类型 flow and degrade
     * @param resource   规则 标识
     * @param value      规则具体描述
     * @return Request
     */
    private static DBRequest getDBRequest(int updateType, String id, String type, String resource, String value) {
        // For an unknown update type the DBRequest is returned with no insert, update or delete
        // request set.
        DBRequest dbRequest = new DBRequest();
        switch (updateType) {
            case 0:
                // The insert is positional and depends on the table's column order: id, cluster
                // name, rule type, resource, JSON value, time.
                String insertSql = "insert into t_monitor_armor_rule values(?,?,?,?,?,?)";
                List<Serializable> insertList = new ArrayList<>(6);
                Collections.addAll(insertList, id, Instance.getClusterName(), type, resource, value,
                        LocalDateTime.now());
                dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
                return dbRequest;
            case 2:
                // An update rewrites only the JSON value and the time for that id; the stored
                // type, resource and cluster stay as inserted.
                String updateSql = "update t_monitor_armor_rule set fvalue= ?,fupdatetime = ? where fid = ?";
                List<Serializable> updateList = new ArrayList<>(3);
                Collections.addAll(updateList, value, LocalDateTime.now(), id);
                dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
                return dbRequest;
            case 3:
                String deleteSql = "delete from t_monitor_armor_rule where fid = ?";
                List<Serializable> deleteList = new ArrayList<>(1);
                Collections.addAll(deleteList, id);
                dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
                return dbRequest;
            default:
        }
        return dbRequest;
    }

    /**
     * Roll back rules.
     *
     * @param id the rule id
     * @return the boolean
     */
    public static boolean rollBack(String id) {
        // The row is deleted by id alone, whatever its type or cluster; the result is true only if
        // a row was removed.
        DBRequest dbRequest = new DBRequest();
        String deleteSql = "delete from t_monitor_armor_rule where fid = ?";
        List<Serializable> deleteList = new ArrayList<>(1);
        Collections.addAll(deleteList, id);
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
        return MetadataFactory.getStatement().executeDelete(dbRequest) > 0;
    }
}
