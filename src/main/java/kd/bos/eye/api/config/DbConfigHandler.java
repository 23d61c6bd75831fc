/*
 * Serves the monitor's database configuration page over HTTP. handle0 reads a JSON request and
 * checks permission for its request type. For request type 2 it decrypts the submitted password
 * and passes the settings to updateDbConfigInfo, which validates the connection, creates the
 * monitor tables, encodes the password and saves the config. Every request then returns the
 * current configuration with the password masked, and only type 2 adds an operation log entry.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.config.manager.DbConfigManager;
import kd.bos.eye.api.config.vo.DbConfigInfo;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.Encrypt;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class DbConfigHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER;
    private static final String CACHE_KEY = "DBConfig";
    private static final String monitorDbPwdShow = "monitor.db.pwd.show";
    private static final Log log = LogFactory.getLog(DbConfigHandler.class);

    static {
        OPLOGGER = OpLogManager.getLogger();
    }

    public DbConfigHandler() {
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            DbConfigInfo dbInfo = ExchangeVueUtils.parseJsonFromPost(exchange, DbConfigInfo.class);
            // The request type becomes the permission action, so type 2 is checked as action "2"
            // on dbConfig.
            if (!EyeAuther.checkPermission(exchange, "dbConfig", dbInfo.getRequestType() + "")) {
                throw new KDException("No permission!");
            }
            if (dbInfo.getRequestType() == 2) {
                dbInfo.setPassword(MonitorLoginUtils.getDecryptPassword(CACHE_KEY, dbInfo.getPassword()));
                this.updateDbConfigInfo(dbInfo);
            }

            Map<String, Object> returnMap = new HashMap<>(2);


            // The reply is built from the stored config, so after an update it shows the new
            // values. With no config, the returned set holds a single null.
            DBConfig dbConfig = DBHelper.getDbConfig();
            DbConfigInfo dbConfigInfo = null;
            if (dbConfig != null) {
                dbConfigInfo = new DbConfigInfo();
                dbConfigInfo.setDbName(dbConfig.getDbName());
                dbConfigInfo.setDbType(dbConfig.getDbType());
                dbConfigInfo.setIp(dbConfig.getIp());
                dbConfigInfo.setPort(String.valueOf(dbConfig.getPort()));
                dbConfigInfo.setUserName(dbConfig.getUserName());

                // 加密后的密码，默认******
                String dbPassword = "******";
                // The real password leaves the server only AES-encrypted with the client's
                // decrypted key. This happens only when monitor.db.pwd.show is true and a key was
                // sent, and any failure keeps the mask.
                try {
                    // 如果设置了配置项允许页面展示数据库密码
                    if (Boolean.parseBoolean(System.getProperty(monitorDbPwdShow, "false")) && StringUtils.isNotEmpty(dbInfo.getEncryptKey())) {
                        String aesEncryptKey = MonitorLoginUtils.getDecryptPassword(CACHE_KEY, dbInfo.getEncryptKey());
                        dbPassword = Encrypt.encryptAes(dbConfig.getPassword(), aesEncryptKey);
                    }
                } catch (Exception e) {
                    log.error("数据库秘钥解密异常，异常信息：", e);
                }

                dbConfigInfo.setPassword(dbPassword);
            }
            returnMap.put("configStatus", System.getProperty("isDBConfigured"));
            returnMap.put("dbConfigInfo", Collections.singleton(dbConfigInfo));
            response.setCode(0);
            response.setData(returnMap);
            this.addOpLog(exchange, dbInfo.getRequestType());
        } catch (Exception e) {
            // Errors set code -1 with the message, and the response is still written below.
            response.setCode(-1);
            response.setMsg(LangRes.get("DbConfigHandler_1", "数据库配置异常, 异常信息:{0}", new Object[]{e.getMessage()}));
            log.error("数据库配置异常，异常信息：", e);
        }

        this.writeJson(JSONUtils.toString(response), exchange);
    }

    private void updateDbConfigInfo(DbConfigInfo dbInfo) throws Exception {
        // A non-numeric port fails here with NumberFormatException before any connection attempt,
        // and handle0 reports it as code -1.
        DBConfig dbConfig = new DBConfig(dbInfo.getDbType(), dbInfo.getIp(), Integer.valueOf(dbInfo.getPort()), dbInfo.getDbName(), dbInfo.getUserName(), dbInfo.getPassword());

        // Opening the connection checks that the settings work before the tables are created. The
        // password is encoded only afterwards, so the connection and table setup use the decrypted
        // value.
        try (Connection connection = DBHelper.getDBConnection(dbConfig)) {
            TableInit.initMonitorTable(dbConfig);
            dbConfig.setPassword(Encrypters.encode(dbConfig.getPassword()));
        } catch (Exception e) {
            throw new KDException(e);
        }

        DBConfig oldDbConfig = DBHelper.getDbConfig();
        // Only a change of database type, IP or database name triggers updateLocalpropAndDelZK. A
        // new port, user or password alone does not.
        if (oldDbConfig != null && (oldDbConfig.getDbType().intValue() != dbConfig.getDbType().intValue() || !oldDbConfig.getIp().equals(dbConfig.getIp()) || !oldDbConfig.getDbName().equals(dbConfig.getDbName()))) {
            DbConfigManager.updateLocalpropAndDelZK();
        }

        DbConfigManager.saveConfig(dbConfig);
    }

    private void addOpLog(HttpExchange exchange, int requestType) {
        if (requestType == 2) {
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("DbConfigHandler_2", "存储库配置", new Object[0]), LangRes.get("DbConfigHandler_3", "修改存储库配置", new Object[0]));
        }

    }
}
