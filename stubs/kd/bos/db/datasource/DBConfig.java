// Stand-in for the hosting platform's data source settings: an account's database kind, from the host state's "tenants".
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.db.DBType;

public class DBConfig {
    private final DBType dbType;

    private DBConfig(DBType dbType) {
        this.dbType = dbType;
    }

    /** Every route of an account is held in its one database, so the list has one entry, or none for an unknown account. */
    public static List<DBConfig> loadFromDataCenter(String tenantId, String routeKey, String accountId, boolean useCache) {
        List<DBConfig> configs = new ArrayList<>(1);
        for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
            if (account.getTenantId().equals(tenantId) && account.getAccountId().equals(accountId)) {
                configs.add(new DBConfig(DBType.valueOf(account.getDbType())));
            }
        }
        return configs;
    }

    public DBType getDBType() {
        return dbType;
    }
}
