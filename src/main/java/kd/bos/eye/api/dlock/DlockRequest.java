package kd.bos.eye.api.dlock;

/**
 * The posted body of a lock listing: the account whose lock path is to be force-unlocked or
 * cleared.
 */
public class DlockRequest {

    private String accountId;
    private String unLockPath;
    private String clearPath;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUnLockPath() {
        return unLockPath;
    }

    public void setUnLockPath(String unLockPath) {
        this.unLockPath = unLockPath;
    }

    public String getClearPath() {
        return clearPath;
    }

    public void setClearPath(String clearPath) {
        this.clearPath = clearPath;
    }
}
