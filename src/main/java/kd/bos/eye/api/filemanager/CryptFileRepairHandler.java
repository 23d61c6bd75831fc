/*
 * HTTP endpoint registered under /eye/fileRepair, with and without a trailing slash, that passes
 * query parameters to CryptFileRestorer.repairCryptFile and returns its message as JSON. The
 * tenant is required, the two flags are parsed as booleans, and empty start or end times fall back
 * to fixed defaults. One shared instance serves both paths.
 */
package kd.bos.eye.api.filemanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import kd.bos.eye.api.EyeExtendedHandlerHolder;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class CryptFileRepairHandler extends AbstractHttpHandler implements EyeExtendedHandlerHolder {
    private final static String defaultStartTime = "2024-11-06 00:00:00";
    private final static String defaultEndTime = "2024-11-09 03:00:00";
    private final static OpLogger OPLOGGER = OpLogManager.getLogger();
    private final static String TENANT = "tenant";
    private final static String DOREPAIR = "dorepair";
    private final static String MATCHACCOUNT = "matchaccount";
    private final static String STARTTIME = "starttime";
    private final static String ENDTIME = "endtime";
    /**
     * Single instance returned by getHandler for both registered paths.
     */
    private final static CryptFileRepairHandler instance = new CryptFileRepairHandler();

    @Override
    public String[] getPaths() {
        String path1 = "/eye/fileRepair/";
        String path2 = "/eye/fileRepair";
        return new String[]{path1, path2};
    }

    @Override
    public HttpHandler getHandler() {
        return instance;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // The name change persists on the serving thread after the request ends.
        Thread.currentThread().setName("Thread-CryptFileRepairHandler");
        ApiResponse<Object> response = new ApiResponse<>();

        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        String tenant = params.get(TENANT);
        // parseBoolean is true only for "true" in any letter case, so a missing or misspelled flag
        // turns repair and account matching off.
        boolean doRepair = Boolean.parseBoolean(params.get(DOREPAIR));
        boolean matchAccount = Boolean.parseBoolean(params.get(MATCHACCOUNT));
        String startTimeStr = params.get(STARTTIME);
        String endTimeStr = params.get(ENDTIME);
        startTimeStr = StringUtils.isEmpty(startTimeStr) ? defaultStartTime : startTimeStr;
        endTimeStr = StringUtils.isEmpty(endTimeStr) ? defaultEndTime : endTimeStr;

        // Without a tenant the reply carries only the message, and its code stays at the
        // ApiResponse default.
        if (StringUtils.isEmpty(tenant)) {
            response.setMsg("The param of tenants is required");
            String str = JSONUtils.toString(response);
            writeJson(str, exchange);
            return;
        }
        String resMsg = "";
        try {
            resMsg = CryptFileRestorer.repairCryptFile(tenant, doRepair, OPLOGGER, exchange, startTimeStr, endTimeStr, matchAccount);
        } catch (ParseException e) {
            response.setCode(-1);
            response.setMsg("修复文件出错：" + e.getMessage());
            String str = JSONUtils.toString(response);
            writeJson(str, exchange);
            return;
        }
        // On success the restorer's message is returned as is, with the code left at its default.
        response.setMsg(resMsg);
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }

}
