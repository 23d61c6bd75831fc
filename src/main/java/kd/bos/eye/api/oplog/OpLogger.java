/*
 * Builds one operation record from the exchange's user name, the remote IP and the current local
 * time. It tries a database insert first and falls back to an info log line when no database is
 * configured or the insert throws.
 */
package kd.bos.eye.api.oplog;

import com.sun.net.httpserver.HttpExchange;

import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.util.Arrays;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Records who did what from which address and when: in t_monitor_oplog when the monitor
 * database is configured, else in the log.
 */
public class OpLogger {
    private static final Log log = LogFactory.getLog(OpLogger.class);

    public void opLog(HttpExchange exchange, OpType type, String module, String desc) {
        String user = EyeAuther.getUserName(exchange);
        InetSocketAddress remote = exchange.getRemoteAddress();
        // A missing remote address gives an empty ip string.
        String ip = remote == null ? "" : remote.getAddress().getHostAddress();
        LocalDateTime now = LocalDateTime.now();
        if (DBHelper.dbIsConfigured()) {
            try {
                // A positional insert with no column list, so the seven values must follow the
                // table's column order: generated id as string, user, ip, type name, module,
                // description, time.
                DBRequest dbRequest = new DBRequest().setInsertRequest(new DBRequest.InsertRequest(
                        "insert into t_monitor_oplog values(?,?,?,?,?,?,?)",
                        Arrays.asList(String.valueOf(ID.genLongId()), user, ip, type.name(), module, desc, now)));
                MetadataFactory.getStatement().executeInsert(dbRequest);
                // Returning here skips the fallback line, so a successful insert is recorded only
                // in the database.
                return;
            } catch (Exception e) {
                log.error("op log save failed", e);
            }
        }
        log.info(String.format("op log: user=%s, ip=%s, type=%s, module=%s, desc=%s, time=%s", user, ip, type, module, desc, now));
    }
}
