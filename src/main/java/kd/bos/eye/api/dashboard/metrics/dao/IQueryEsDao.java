package kd.bos.eye.api.dashboard.metrics.dao;

import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;

public interface IQueryEsDao {

    /** Requests of the selected API-call reports. */
    Double queryTotalRequest(ArmorCondition condition);

    /** Summed response time (ms) of those requests. */
    Double queryTotalRt(ArmorCondition condition);
}
