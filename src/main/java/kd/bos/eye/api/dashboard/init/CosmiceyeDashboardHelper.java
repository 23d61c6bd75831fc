/*
 * Reads a JSON array of dashboards from the classpath and writes each one through a single
 * DBRequest that carries a lookup, an insert and an update for the same row id. Any failure,
 * including a missing resource, is logged as a warning and ends the whole run.
 */
package kd.bos.eye.api.dashboard.init;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Seeds the cosmic eye dashboards of scripts/cosmiceye_dashboard.json into t_monitor_dashboard:
 * inserted when missing, else updated.
 */
public class CosmiceyeDashboardHelper {
    private static final Log log = LogFactory.getLog(CosmiceyeDashboardHelper.class);

    public static void doInit() {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("scripts/cosmiceye_dashboard.json")) {
            // requireNonNull turns a missing resource into an exception that the catch below logs,
            // so nothing is seeded.
            String json = IOUtils.toString(Objects.requireNonNull(in), StandardCharsets.UTF_8);
            // Dashboard as the element class yields typed list entries; if parsing throws, no row
            // is written.
            List<Dashboard> dashboards = JSONUtils.cast(json, List.class, new Class[]{Dashboard.class});
            for (Dashboard dashboard : dashboards) {
                // The id comes last to match the final placeholder of both the insert (fid) and
                // the update (where fid=?), so one list serves both statements. Reordering columns
                // means changing both SQL texts and this list together.
                List<Object> values = Arrays.asList(dashboard.getTitle(), dashboard.getBgImg(), dashboard.isHome(), dashboard.getLayout(),
                        dashboard.getWidgets(), dashboard.getRemark(), dashboard.getDashboardStyle(), dashboard.getId());
                DBRequest dbRequest = new DBRequest()
                        .setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_dashboard where fid = ?",
                                Collections.singletonList(dashboard.getId())))
                        .setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_dashboard(ftitle,fbgimg,fhome,flayout,fwidgets,fremark,fstyle,fid,fcreatetime,fupdatetime) values(?,?,?,?,?,?,?,?,now(),now())", values))
                        .setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_dashboard set ftitle=?,fbgimg=?,fhome=?,flayout=?,fwidgets=?,fremark=?,fstyle=?,fupdatetime=now() where fid=?", values));
                // An exception here leaves the loop, so the dashboards after the failing one are
                // not written.
                MetadataFactory.getStatement().execute(dbRequest);
            }
        } catch (Exception e) {
            log.warn("CosmiceyeDashboardHelper init t_monitor_dashboard data error", e);
        }
    }
}
