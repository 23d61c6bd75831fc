package kd.bos.eye.api.limiter.manager;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.api.config.manager.EyeConfigService;
import kd.bos.eye.api.limiter.service.LimiterSceneService;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.limiter.scene.ConcurrentSceneManager;

/**
 * Publishes the rate-limit scenes into ConcurrentSceneManager.scenes (by scene code). A saved "add"
 * or "update" value is the scene as JSON, a "delete" value is the scene id.
 */
public class LimiterSceneManager {
    private static EyeConfigService eyeConfigService;

    /**
     * Puts the scenes of the monitor database in force (they are the saved state, not the last
     * add/update/delete entries), then opens the config service.
     */
    public static void registerEyeConfigService() {
        ConcurrentSceneManager.scenes.clear();
        for (Map<String, Object> scene : LimiterSceneService.queryLimiterList()) {
            put(new JSONObject(scene));
        }
        eyeConfigService = new EyeConfigService(ConfigModule.LIMITER_SCENE_CONFIG, LimiterSceneManager::apply);
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }

    private static void apply(String action, String value) {
        if ("delete".equals(action)) {
            removeById(value);
        } else {
            put(JSON.parseObject(value));
        }
    }

    private static void put(JSONObject scene) {
        removeById(scene.getString("id"));
        ConcurrentSceneManager.scenes.put(scene.getString("sceneCode"), scene);
    }

    private static void removeById(String id) {
        ConcurrentSceneManager.scenes.values().removeIf(scene -> scene.getString("id").equals(id));
    }
}
