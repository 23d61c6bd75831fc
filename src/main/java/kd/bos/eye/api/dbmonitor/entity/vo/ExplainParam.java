/*
 * Mutable bean that carries the connection details and the statement of an explain request. Each
 * field is a String set through a setter with no check or default, so any getter may return null.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

/**
 * The database (type MySQL, PostgreSQL or Oracle; address host:port; schema; account) and the SQL
 * to explain.
 */
public class ExplainParam {
    /**
     * JDBCConnectionHelper.getConnection compares this exactly and case-sensitively, so only
     * "MySQL", "PostgreSQL" and "Oracle" load a driver there.
     */
    private String type;
    private String address;
    private String schema;
    private String user;
    /**
     * JDBCConnectionHelper passes this, with user, unchanged to DriverManager.getConnection.
     */
    private String password;
    private String sql;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
