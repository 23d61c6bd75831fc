/*
 * Serves both as one row of the RPC timeout list and as the page's query, so which fields are
 * filled depends on the request.
 */
package kd.bos.eye.api.config.vo;

import java.util.Date;

/**
 * One RPC API's timeout on the config/rpc page, and the page's request (page, size, filter).
 */
public class RpcConfigInfo {
    private int requestType;
    /**
     * page and size are ints, so a request that leaves them out reads 0 for each.
     */
    private int page;
    private int size;
    private String apiName;
    private String appId;
    private String timeout;
    /**
     * The getter and setter hand over the same Date object without copying, so changing it outside
     * also changes this bean.
     */
    private Date updateTime;

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
