// Stand-in for the hosting platform's lock base: in-memory locks keyed by account id and path (host state "dlocks").
package kd.bos.dlock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.launcher.HostState;

public abstract class AbstractDLock implements DLock {
    private final String path;
    private final String accountId = currentAccountId();
    private final String owner = Instance.getInstanceId() + ":" + Thread.currentThread().getName() + ":" + System.identityHashCode(this);

    protected AbstractDLock(String path) {
        this.path = path;
    }

    static JSONObject all() {
        return HostState.object("dlocks");
    }

    static String currentAccountId() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getAccountId() == null ? "" : rc.getAccountId();
    }

    static JSONObject locks(JSONObject all, String accountId) {
        JSONObject locks = all.getJSONObject(accountId);
        if (locks == null) {
            locks = new JSONObject();
            all.put(accountId, locks);
        }
        return locks;
    }

    static void release(JSONObject locks, String path) {
        JSONObject lock = locks.getJSONObject(path);
        if (lock == null) {
            return;
        }
        JSONArray waiting = lock.getJSONArray("waitingLocks");
        if (waiting == null || waiting.isEmpty()) {
            locks.remove(path);
        } else {
            lock.put("owner", waiting.remove(0));
            lock.put("createTime", System.currentTimeMillis());
        }
    }

    public String[] getLockAccountIds() {
        JSONObject all = all();
        synchronized (all) {
            return all.keySet().toArray(new String[0]);
        }
    }

    @Override
    public boolean tryLock() {
        JSONObject all = all();
        synchronized (all) {
            JSONObject locks = locks(all, accountId);
            JSONObject held = locks.getJSONObject(path);
            if (held != null) {
                return owner.equals(held.getString("owner"));
            }
            JSONObject lock = new JSONObject();
            lock.put("key", path);
            lock.put("owner", owner);
            lock.put("instance", Instance.getInstanceId());
            lock.put("createTime", System.currentTimeMillis());
            lock.put("pttl", -1L);
            lock.put("desc", "");
            lock.put("storePath", "/dlock/" + accountId + path);
            lock.put("waitingLocks", new JSONArray());
            locks.put(path, lock);
            return true;
        }
    }

    @Override
    public void unlock() {
        JSONObject all = all();
        synchronized (all) {
            JSONObject locks = locks(all, accountId);
            JSONObject held = locks.getJSONObject(path);
            if (held != null && owner.equals(held.getString("owner"))) {
                release(locks, path);
            }
        }
    }
}
