package kd.bos.eye.auth;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.eye.api.healthcheck.spi.HealthCheckConfig;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.util.PBKDF2Util;
import kd.bos.government.metadata.db.DBHelper;

/**
 * Sign-in by HTTP Basic credentials. The user named by monitor.user with the password
 * Encrypters.decode(monitor.password) is an admin; other users are rows of t_monitor_user. Only
 * role admin passes a permission check.
 */
public class EyeAuther {
    private static final String ADMIN_ROLE = "admin";
    private static final String NEW_SUFFIX = "_NEW";

    /**
     * The arguments name what is asked for (page and request type, or a proxied url); every
     * request needs an admin.
     */
    public static boolean checkPermission(HttpExchange exchange, String... args) {
        String[] credentials = getCredentials(exchange);
        return credentials != null && isAdmin(credentials[0], credentials[1]);
    }

    /**
     * The user the request signs in as, or "" without Basic credentials.
     */
    public static String getUserName(HttpExchange exchange) {
        String[] credentials = getCredentials(exchange);
        return credentials == null ? "" : credentials[0];
    }

    private static String[] getCredentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int split = decoded.indexOf(':');
        return split < 0 ? null : new String[]{decoded.substring(0, split), decoded.substring(split + 1)};
    }

    private static boolean isAdmin(String userName, String password) {
        if (HealthCheckConfig.checkAuth(userName, password)) {
            return true;
        }
        if (!DBHelper.dbIsConfigured()) {
            return false;
        }
        User user = new UserDao().getUserByName(userName);
        if (user == null || !ADMIN_ROLE.equals(user.getUserRole()) || user.getUserPassword() == null) {
            return false;
        }
        String dbPassword = user.getUserPassword();
        if (dbPassword.endsWith(NEW_SUFFIX)) {
            dbPassword = dbPassword.substring(0, dbPassword.length() - NEW_SUFFIX.length());
        }
        return PBKDF2Util.verify(password, dbPassword);
    }
}
