/*
 * Reads and writes alarm configuration rows in T_MONITOR_ALARM_CONFIG through MetadataFactory
 * statements, mapping them to AlarmInfo objects or to string maps for paged listing. Each method
 * builds SQL with the inherited build*Sql helpers, binds positional parameters in a list, wraps
 * them in a DBRequest and runs it. Metric, action and extension data are stored as JSON strings
 * and booleans as "1"/"0" text, and resultToAlarmInfo reverses both. saveAlarm relies on
 * getAlarmInfoById to choose between insert and update, while saveKeyValue writes through
 * ConfigDbHelper instead of this table.
 */
package kd.bos.eye.api.alarm.db;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.alarm.config.AlarmExtInfo;
import kd.bos.eye.api.alarm.config.AlarmInfo;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.login.utils.DateUtils;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @Desc 告警数据库操作
 */
public class AlarmConfigDbHelper extends AlarmBaseDbHelper {

    /**
     * Stored text for a true flag; false is written as "0", and any stored value other than this
     * reads back as false.
     */
    public static final String ONE_STR = "1";
    /**
     * Changes the value of the first ALARM_CONFIG entry found under key and returns the update
     * result; when no entry exists it writes nothing and returns false, so it never creates a key.
     */
    public static boolean saveKeyValue(String key, String value){
        List<ConfigEntity> configEntityList = ConfigDbHelper.getConfigsByKey(key, ConfigModule.ALARM_CONFIG.getNumber());
        if (CollectionUtils.isNotEmpty(configEntityList)){
            ConfigEntity configEntity = configEntityList.get(0);
            configEntity.setValue(value);
            return ConfigDbHelper.updateConfigToDb(configEntity);
        }
        return false;
    }

    /**
     * 功能描述 保存告警信息 告警insert修改update
     */
    public static boolean saveAlarm(final AlarmInfo alarmInfo) throws IOException {
        // Upserts by id: an extra query through getAlarmInfoById decides between insert and
        // update, so the row is looked up by fid before any write.
        DBRequest dbRequest = new DBRequest();
        long id = alarmInfo.getId();
        LocalDateTime updateTime = alarmInfo.getUpdateTime();
        // A missing update time is replaced with the current time for both branches, so this path
        // never writes a null fupdatetime.
        if (updateTime == null){
            updateTime=LocalDateTime.now();
        }
        AlarmInfo tempAlarmInfo = getAlarmInfoById(id);
        if (tempAlarmInfo == null){
            //告警不存在 新增
            List<Object> insertList = new ArrayList<>(1);
            // The placeholder count comes from the full field list, so the ten values below must
            // stay in the same order as DBFields.AlarmConfig.getAllFields(); adding a column means
            // adding a value here in its position.
            String insertSql = buildInsertSql("T_MONITOR_ALARM_CONFIG", DBFields.AlarmConfig.getAllFields().length);
            Collections.addAll(insertList,
                    new Serializable[]{alarmInfo.getId(),
                    alarmInfo.getName(),
                    alarmInfo.getDes(),
                    alarmInfo.isActionEnabled() ? ONE_STR : "0",
                    alarmInfo.isAndMetric() ? ONE_STR : "0",
                    JSONUtils.toString(alarmInfo.getMetricInfoList()),
                    JSONUtils.toString(alarmInfo.getActionInfoList()),
                    alarmInfo.getUpdateUser(),
                    updateTime,
                    JSONUtils.toString(alarmInfo.getAlarmExtInfo())}
            );
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
            return MetadataFactory.getStatement().executeInsert(dbRequest) > 0;
        } else {
            // 告警存在更新
            List<Object> updateList = new ArrayList<>(10);
            // The id is bound last because it fills the fid condition that follows the set
            // columns; the other nine values keep the insert order without the id.
            String updateSql = buildUpdateSql("T_MONITOR_ALARM_CONFIG", DBFields.AlarmConfig.getUpdateFields("fid"), new String[]{"fid"});
            Collections.addAll(updateList,
                    new Serializable[]{alarmInfo.getName(),
                    alarmInfo.getDes(),
                    alarmInfo.isActionEnabled() ? ONE_STR : "0",
                    alarmInfo.isAndMetric() ? ONE_STR : "0",
                    JSONUtils.toString(alarmInfo.getMetricInfoList()),
                    JSONUtils.toString(alarmInfo.getActionInfoList()),
                    alarmInfo.getUpdateUser(),
                    updateTime,
                    JSONUtils.toString(alarmInfo.getAlarmExtInfo()),
                    alarmInfo.getId()});
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
            return MetadataFactory.getStatement().executeUpdate(dbRequest) > 0;
        }
    }

    /**
     * 根据id删除告警信息
     */
    public static boolean delAlarmById(final long id) {
        DBRequest dbRequest = new DBRequest();
        List<Object> deleteList = new ArrayList<>(1);
        Collections.addAll(deleteList, id
        );
        String deleteSql = buildDeleteSql("T_MONITOR_ALARM_CONFIG", new String[]{"fid"});
        dbRequest .setDeleteRequest(new DBRequest.DeleteRequest(deleteSql,deleteList));
        // True only when at least one row was removed; a missing id returns false without error.
        return MetadataFactory.getStatement().executeDelete(dbRequest) > 0;
    }


    /**
     * 功能描述 根据id 查询告警信息
     */
    public static AlarmInfo getAlarmInfoById(final long id) throws IOException {
        List<Object> queryList = new ArrayList<>(1);
        Collections.addAll(queryList, id
        );
        DBRequest dbRequest = new DBRequest();
        // Only the first matching row is mapped; null means no alarm has this id.
        String querySql = buildQuerySql("T_MONITOR_ALARM_CONFIG", DBFields.AlarmConfig.getAllFields(), new String[]{"fid"});
        dbRequest .setQueryRequest(new DBRequest.QueryRequest(querySql,queryList));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        if (!results.isEmpty()){
            return resultToAlarmInfo(results.get(0));
        }
        return null;
    }

    /**
     * 功能描述 根据name 查询告警信息
     */
    public static AlarmInfo getAlarmInfoByName(final String name) throws IOException {
        List<Object> queryList = new ArrayList<>(1);
        Collections.addAll(queryList,name);
        DBRequest dbRequest = new DBRequest();
        // Exact match on fname, unlike the like matching in the paging queries; if several rows
        // share a name, only the first returned is used.
        String querySql = buildQuerySql("T_MONITOR_ALARM_CONFIG", DBFields.AlarmConfig.getAllFields(), new String[]{"fname"});
        dbRequest .setQueryRequest(new DBRequest.QueryRequest(querySql,queryList));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        if (!results.isEmpty()){
            return resultToAlarmInfo(results.get(0));
        }
        return null;
    }


    /**
     * 功能描述 查询所有告警信息
     */
    public static List<AlarmInfo> getAlarmInfos() throws IOException {
        DBRequest dbRequest = new DBRequest();
        String querySql = buildQuerySql("T_MONITOR_ALARM_CONFIG", DBFields.AlarmConfig.getAllFields(), new String[]{});
        dbRequest .setQueryRequest(new DBRequest.QueryRequest(querySql,new ArrayList<>(0)));
        // Returns null rather than an empty list when the table has no rows, so callers must check
        // for null.
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        if (!results.isEmpty()) {
            List<AlarmInfo> alarmInfos = new ArrayList<>(8);
            for (Result result : results) {
                alarmInfos.add(resultToAlarmInfo(result));
            }
            return alarmInfos;
        }
        return null;
    }

    private static AlarmInfo resultToAlarmInfo(Result result) throws IOException {
        AlarmInfo alarmInfo = new AlarmInfo();
        // fid is read as text and parsed, so a null or non-numeric value throws
        // NumberFormatException.
        alarmInfo.setId(Long.parseLong(result.getString("fid")));
        alarmInfo.setName(result.getString("fname"));
        alarmInfo.setDes(result.getString("fdes"));
        alarmInfo.setAndMetric(ONE_STR.equals(result.getString("fisaddmetrics")));
        alarmInfo.setUpdateUser(result.getString("fupdateuser"));
        alarmInfo.setUpdateTime(parseStrToLDT(result.getString("fupdatetime")));
        alarmInfo.setActionEnabled(ONE_STR.equals(result.getString("fenableaction")));
        // The action and metric JSON arrays are cast to ArrayList with the given element class,
        // then added to the alarm's lists.
        alarmInfo.addActionInfoList(JSONUtils.cast(result.getString("factions"),ArrayList.class,new Class[]{ActionInfo.class}));
        alarmInfo.addMetricInfoList(JSONUtils.cast(result.getString("fmetrics"),ArrayList.class,new Class[]{MetricInfo.class}));
        String  extJson = result.getString("fextjson");
        // The extension object is only set when the column has text; otherwise AlarmInfo keeps its
        // own default.
        if (StringUtils.isNotEmpty(extJson)){
            alarmInfo.setAlarmExtInfo(JSONUtils.cast(extJson, AlarmExtInfo.class));
        }
        return alarmInfo;
    }


    public static List<Map<String, String>> findConfigPage(String alarmConfigName, String updateTime, int page,
                                                           int size) {
        List<Map<String, String>> resultList = null;
        List<String> queryList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        // The base select is built with page and size but no filter fields, so the where clauses
        // below are appended by hand.
        String selectSql = AlarmBaseDbHelper.buildTopQuerySql("T_MONITOR_ALARM_CONFIG",
                DBFields.AlarmConfig.getAllFields(), null, page, size);
        sb.append(selectSql);
        if (StringUtils.isNotEmpty(alarmConfigName)) {
            sb.append(" where fname like ? ");
            if (needContainEscape()){
                sb.append(" escape '\\' ");
            }
            // A literal % in the search text is escaped with a backslash and the text is wrapped
            // for substring match, e.g. cpu%load becomes %cpu\%load%; the escape clause is only
            // appended when needContainEscape() returns true.
            alarmConfigName = alarmConfigName.replace("%","\\%");
            queryList.add("%"+alarmConfigName+"%");
        }
        if (StringUtils.isNotEmpty(updateTime)){
            // An empty parameter list means no name filter was added, which decides between
            // starting the where clause and joining with and.
            if (queryList.size() == 0) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            sb.append("fupdatetime >=? ");
            queryList.add(updateTime);
        }
        // Newest first by update time.
        sb.append(" order by fupdatetime desc");
        try {
            DBRequest dbRequest = new DBRequest();
            dbRequest .setQueryRequest(new DBRequest.QueryRequest(sb.toString(),queryList));
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest );
            resultList = new ArrayList<>(retunList.size());
            for (Result row : retunList) {
                Map<String, String> tempMap = new HashMap<>();
                tempMap.put("id", row.getString("fid"));
                tempMap.put("alarmConfigName", row.getString("fname"));
                tempMap.put("des", row.getString("fdes"));
                tempMap.put("extJson", row.getString("fextjson"));
                tempMap.put("enableAction", row.getString("fenableaction"));
                tempMap.put("updateUser", row.getString("fupdateuser"));
                // The update time string is parsed and re-formatted with yyyy-MM-dd HH:mm:ss, so
                // the returned text uses that single pattern.
                tempMap.put("updateTime", DateUtils.formatDate(DateUtils.parseDateTime(row.getString("fupdatetime"), "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss"));
                tempMap.put("isAddMetrics", row.getString("fisaddmetrics"));
                tempMap.put("metrics", row.getString("fmetrics"));
                tempMap.put("actions", row.getString("factions"));
                resultList.add(tempMap);
            }
        } catch (Exception e) {
            // Any failure in running or mapping the query, including a date that does not parse,
            // surfaces as a KDException with paramError.
            throw new KDException(BosErrorCode.paramError, e);
        }
        return resultList;
    }

    public static int getConfigTotal(String alarmConfigName, String updateTime) {
        List<String> queryList = new ArrayList<>(2);
        // With a name, fname is passed to buildTotalSql as a filter field and the raw name is
        // bound first, ahead of the like pattern added below.
        String[] filterFields = null;
        if (StringUtils.isNotEmpty(alarmConfigName)) {
            filterFields = new String[]{"fname"};
            queryList.add(alarmConfigName);
        }
        StringBuilder sb = new StringBuilder();
        String selectSql = AlarmBaseDbHelper.buildTotalSql("T_MONITOR_ALARM_CONFIG", filterFields);
        sb.append(selectSql);
        if (StringUtils.isNotEmpty(alarmConfigName)) {
            // The raw name is already in queryList here, so the like match is joined with or to
            // the filter built by buildTotalSql.
            if (queryList.size() == 0) {
                sb.append(" where ");
            } else {
                sb.append(" or ");
            }
            sb.append("fname like ? ");
            if (needContainEscape()){
                sb.append(" escape '\\' ");
            }
            alarmConfigName = alarmConfigName.replace("%","\\%");
            queryList.add("%"+alarmConfigName+"%");
        }
        if (StringUtils.isNotEmpty(updateTime)) {
            // An empty parameter list means neither name condition was added, so a fresh where
            // clause starts; otherwise the date filter is joined with and.
            if (queryList.size() == 0) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            sb.append("fupdatetime >=? ");
            queryList.add(updateTime);
        }
        try {
            DBRequest dbRequest = new DBRequest();
            dbRequest .setQueryRequest(new DBRequest.QueryRequest(sb.toString(),queryList));
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
            // The count is read from the total column of the first row; an empty result or a
            // non-numeric value is caught below and rethrown as KDException.
            return Integer.parseInt(retunList.get(0).getString("total"));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, e);
        }
    }

}
