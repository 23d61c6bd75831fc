package kd.bos.eye.util;

import java.security.GeneralSecurityException;

/**
 * Decrypts the secret fields that the pages post, AES-encrypted with the key of the setting
 * monitor.encrypt.key.
 */
public class MonitorLoginUtils {
    private static final String DEFAULT_KEY = "kdeye-monitor-01";

    /**
     * One key serves every cache key (the page field the value came from).
     */
    public static String getDecryptPassword(String cacheKey, String value) throws GeneralSecurityException {
        return Encrypt.decryptAes(value, System.getProperty("monitor.encrypt.key", DEFAULT_KEY));
    }
}
