// Stand-in for the hosting platform's temp-table switch: whether the new implementation runs (host state "pkTempTable").
package kd.bos.db.pktemptable.config;

import kd.bos.launcher.HostState;

public class PKTempTableConfig {
    public static boolean isNewVersion() {
        return HostState.object("pkTempTable").getBooleanValue("newVersion");
    }
}
