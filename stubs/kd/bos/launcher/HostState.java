// Stand-in for the hosting platform's state: the JSON file named by the setting host.state, held in memory.
package kd.bos.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class HostState {
    private static JSONObject state;

    public static synchronized JSONObject get() {
        if (state == null) {
            String file = System.getProperty("host.state");
            try {
                state = file == null ? new JSONObject()
                        : JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read host state " + file, e);
            }
        }
        return state;
    }

    public static JSONArray array(String key) {
        JSONObject s = get();
        synchronized (s) {
            JSONArray a = s.getJSONArray(key);
            if (a == null) {
                a = new JSONArray();
                s.put(key, a);
            }
            return a;
        }
    }

    public static JSONObject object(String key) {
        JSONObject s = get();
        synchronized (s) {
            JSONObject o = s.getJSONObject(key);
            if (o == null) {
                o = new JSONObject();
                s.put(key, o);
            }
            return o;
        }
    }
}
