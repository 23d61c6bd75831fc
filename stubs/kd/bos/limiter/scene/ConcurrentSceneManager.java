// Stand-in for the hosting platform's rate-limit scene registry: the scenes in force, by scene code.
package kd.bos.limiter.scene;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

public class ConcurrentSceneManager {
    public static final Map<String, JSONObject> scenes = new ConcurrentHashMap<>();
}
