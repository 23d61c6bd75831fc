package kd.bos.eye.api.healthcheck.spi;

import kd.bos.encrypt.Encrypters;

public class HealthCheckConfig {

    /**
     * True for the user named by monitor.user with the password that monitor.password holds
     * encoded.
     */
    public static boolean checkAuth(String user, String password) {
        String monitorUser = System.getProperty("monitor.user");
        return monitorUser != null && monitorUser.equals(user)
                && password != null && password.equals(Encrypters.decode(System.getProperty("monitor.password")));
    }
}
