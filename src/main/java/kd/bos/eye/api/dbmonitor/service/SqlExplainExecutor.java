package kd.bos.eye.api.dbmonitor.service;

import com.alibaba.fastjson.JSONArray;

import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;

/**
 * Runs a database's EXPLAIN for a statement and returns the plan rows.
 */
public interface SqlExplainExecutor {
    JSONArray explain(ExplainParam db);
}
