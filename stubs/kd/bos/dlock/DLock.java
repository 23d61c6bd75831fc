// Stand-in for the hosting platform's distributed lock: locks of the current account, held in the host state's "dlocks".
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public interface DLock {

    boolean tryLock();

    void unlock();

    static DLock create(String path) {
        return new AbstractDLock(path) {
        };
    }

    /**
     * The locks held in the current account, by lock path.
     */
    static Map<String, DLockInfo> getAllLockInfo() {
        Map<String, DLockInfo> map = new HashMap<>();
        JSONObject all = AbstractDLock.all();
        synchronized (all) {
            JSONObject locks = AbstractDLock.locks(all, AbstractDLock.currentAccountId());
            for (String path : locks.keySet()) {
                map.put(path, new DLockInfo(locks.getJSONObject(path)));
            }
        }
        return map;
    }

    /**
     * Takes each lock from its holder; the first waiting lock, if any, becomes the holder.
     */
    static void forceUnlock(String[] paths) {
        JSONObject all = AbstractDLock.all();
        synchronized (all) {
            JSONObject locks = AbstractDLock.locks(all, AbstractDLock.currentAccountId());
            for (String path : paths) {
                AbstractDLock.release(locks, path);
            }
        }
    }

    /**
     * Removes each lock together with its waiting locks.
     */
    static void forceClear(String[] paths) {
        JSONObject all = AbstractDLock.all();
        synchronized (all) {
            JSONObject locks = AbstractDLock.locks(all, AbstractDLock.currentAccountId());
            for (String path : paths) {
                locks.remove(path);
            }
        }
    }
}
