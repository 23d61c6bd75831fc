// Stand-in for the hosting platform's monitor database settings.
package kd.bos.government.metadata.db;

public class DBConfig {
    private Integer dbType;
    private String ip;
    private Integer port;
    private String dbName;
    private String userName;
    private String password;

    public DBConfig(Integer dbType, String ip, Integer port, String dbName, String userName, String password) {
        this.dbType = dbType;
        this.ip = ip;
        this.port = port;
        this.dbName = dbName;
        this.userName = userName;
        this.password = password;
    }

    public Integer getDbType() {
        return dbType;
    }

    public String getIp() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    public String getDbName() {
        return dbName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
