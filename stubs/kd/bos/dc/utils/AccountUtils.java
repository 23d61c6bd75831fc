// Stand-in for the hosting platform's account directory: the host state's "tenants" and their "accounts".
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dc.api.model.Account;
import kd.bos.launcher.HostState;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {
    public static List<TenantInfo> getAllTenantsByCurrentEnv() {
        List<TenantInfo> tenants = new ArrayList<>();
        for (Object t : HostState.array("tenants")) {
            TenantInfo tenant = new TenantInfo();
            tenant.setId(((JSONObject) t).getString("id"));
            tenant.setName(((JSONObject) t).getString("name"));
            tenants.add(tenant);
        }
        return tenants;
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (Object t : HostState.array("tenants")) {
            JSONObject tenant = (JSONObject) t;
            for (Object a : tenant.getJSONArray("accounts")) {
                JSONObject json = (JSONObject) a;
                Account account = new Account();
                account.setAccountId(json.getString("accountId"));
                account.setAccountName(json.getString("name"));
                account.setAccountNumber(json.getString("number"));
                account.setTenantId(tenant.getString("id"));
                account.setDbType(json.getString("dbType"));
                accounts.add(account);
            }
        }
        return accounts;
    }

    public static Account getAccountById(String accountId) {
        for (Account account : getAllAccountsOfCurrentEnv()) {
            if (account.getAccountId().equals(accountId)) {
                return account;
            }
        }
        return null;
    }
}
