/*
 * Persists a flow or degrade rule change to the monitor database first, then to a ZooKeeper child
 * node under the registered data source's path. write serialises the rule to JSON, picks the rule
 * type and data source, and calls persistentSave. Only when the database reports an affected row
 * does saveZK apply the same create, update or delete to ZooKeeper. If the ZooKeeper step throws,
 * rollBack deletes the database row with that id and the error is rethrown. Request type 0 means
 * create, 2 means update and 3 means delete.
 */
package kd.bos.eye.api.armor.dataSource;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.armor.core.log.RecordLog;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRuleManager;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;
import kd.bos.armor.transport.datasource.WritableDataSource;
import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.api.armor.config.dataSource.zk.ZookeeperDataSource;
import kd.bos.eye.api.armor.vo.DegradeRuleVo;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.eye.api.log.KDException;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Statement;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;

@Deprecated
public class ZookeeperWritableSource implements WritableDataSource<RuleVo> {

    /**
     * Connects using hosts from the configUrl system property and maps the request type to a
     * Curator call. Type 2 overwrites the node's data, 0 creates a persistent node with an open
     * ACL plus any missing parent containers, and 3 deletes the node. Any other code throws
     * IllegalArgumentException, which the catch below also handles.
     */
    private static void saveZK(final int updateType, String id, String childrenPath, String value) {
        try {
            String hosts = System.getProperty("configUrl");
            CuratorFramework client = ZKFactory.getZKClient(hosts);
            switch (updateType) {
                case 2:
                    client.setData().forPath(childrenPath, value.getBytes(StandardCharsets.UTF_8));
                    break;
                case 0:
                    client.create().creatingParentContainersIfNeeded().
                            withMode(CreateMode.PERSISTENT).
                            withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).
                            forPath(childrenPath, value.getBytes(StandardCharsets.UTF_8));
                    break;
                case 3:
                    client.delete().forPath(childrenPath);
                    break;
                default:
                    throw new IllegalArgumentException();

            }
        } catch (Exception e) {
            // Runs on every failure in this method, including an unknown type, and removes the row
            // with this id before the error is logged and rethrown.
            rollBack(id);
            RecordLog.error("[ZookeeperWritableSource] Error when saveZK", e);
            throw new KDException("bos-exception",e);
        }
    }

    /**
     * Returns true only when the statement reports at least one affected row, and an unknown type
     * returns false without touching the database. The insert lists no column names, so its six
     * values must follow the table's column order.
     */
    private static boolean persistentSave(int updateType, String id, String type, String resource, String value) {
        DBRequest dbRequest = new DBRequest();
        Statement statement = MetadataFactory.getStatement();
        switch (updateType) {
            case 2:
                String updateSql = "update t_monitor_armor_rule set fvalue= ?,fupdatetime = ? where fid = ?";
                List<Object> updateList = new ArrayList<>(3);
                Collections.addAll(updateList, new Serializable[]{value, LocalDateTime.now(),id});
                dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
                return statement.executeUpdate(dbRequest) > 0;
            case 0:
                String insertSql = "insert into t_monitor_armor_rule values(?,?,?,?,?,?)";
                List<Object> insertList = new ArrayList<>(6);
                Collections.addAll(insertList, new Serializable[]{id, Instance.getClusterName(), type, resource, value, LocalDateTime.now()});
                dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
                return statement.executeInsert(dbRequest) > 0;
            case 3:
                String deleteSql = "delete from t_monitor_armor_rule where fid = ?";
                List<Object> deleteList = new ArrayList<>(1);
                Collections.addAll(deleteList, id);
                dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
                return statement.executeDelete(dbRequest) > 0;
            default:
                return false;
        }
    }

    /**
     * Deletes by id alone and reports whether any row was removed.
     */
    private static boolean rollBack(String id) {
        DBRequest dbRequest = new DBRequest();
        String deleteSql = "delete from t_monitor_armor_rule where fid = ?";
        List<Object> deleteList = new ArrayList<>(1);
        Collections.addAll(deleteList, id);
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
        return MetadataFactory.getStatement().executeDelete(dbRequest) > 0;

    }


    @Override
    public void write(RuleVo ruleVo) {
        String id, type = null, jsonValue, resource = null;
        jsonValue = JSON.toJSONString(ruleVo);
        id = ruleVo.getId();
        int updateType = ruleVo.getRequestType();
        if (ruleVo instanceof FlowRuleVo) {
            // Slashes in the resource become dashes, so /api/order is stored as -api-order.
            resource = ((FlowRuleVo)ruleVo).getResource().replaceAll("/","-");
            type = Grocery.FLOW_RULE_TYPE;
            // The cast requires the registered data source to be a ZookeeperDataSource. Its path
            // plus '/' and the rule id names the child node, for example path/abc for id abc.
            ZookeeperDataSource<List<FlowRule>> flowRuleDataSource = (ZookeeperDataSource<List<FlowRule>>) FlowRuleManager.getDataSource();
            String childrenPath = flowRuleDataSource.getPath() + '/' + id ;
            // ZooKeeper is written only after the database change succeeds, so a failed or
            // zero-row database write leaves ZooKeeper unchanged.
            if(persistentSave(updateType, id, type, resource, jsonValue)) {
                saveZK(updateType, id, childrenPath, jsonValue);
            }
        } else {
            // Any RuleVo that is not a FlowRuleVo is cast to DegradeRuleVo here.
            resource = ((DegradeRuleVo)ruleVo).getResource().replaceAll("/","-");
            type = Grocery.DEGRADE_RULE_TYPE;
            ZookeeperDataSource<List<DegradeRule>> degradeRuleDataSource = (ZookeeperDataSource<List<DegradeRule>>) DegradeRuleManager.getDataSource();
            String childrenPath = degradeRuleDataSource.getPath() + '/' + id ;
            if(persistentSave(updateType, id, type, resource, jsonValue)) {
                saveZK(updateType, id, childrenPath, jsonValue);
            }

        }

    }

    @Override
    public void close() {

    }
}
