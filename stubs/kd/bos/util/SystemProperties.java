// Stand-in for the hosting platform's settings reader: a system property, else the environment.
package kd.bos.util;

public class SystemProperties {
    public static String getWithEnv(String key, String defaultValue) {
        String value = System.getProperty(key, System.getenv(key));
        return value == null ? defaultValue : value;
    }
}
