/*
 * Carries the monitor database form between the config/db page and the server as a plain bean with
 * no logic of its own.
 */
package kd.bos.eye.api.config.vo;

/**
 * Monitor database settings as the config/db page posts and reads them.
 */
public class DbConfigInfo {
    private int requestType;
    /**
     * Boxed, so a form posted without a database type leaves this null rather than 0.
     */
    private Integer dbType;
    private String ip;
    /**
     * Held as text, while DbConfigManager builds DBConfig with a numeric port, so this value needs
     * parsing on the way.
     */
    private String port;
    private String dbName;
    private String userName;
    /**
     * DbConfigManager passes the password it stores through Encrypters.decode before it connects.
     */
    private String password;
    private String encryptKey;

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public Integer getDbType() {
        return dbType;
    }

    public void setDbType(Integer dbType) {
        this.dbType = dbType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }
}
