/*
 * Mutable bean with one String field per user column. No field is checked or converted, so
 * expireDate keeps whatever text the source holds, and any getter may return null.
 */
package kd.bos.eye.api.permission.entity;

/**
 * A row of t_monitor_user.
 */
public class User {
    private String id;
    private String userName;
    /**
     * The subclass UserRequest carries the password in plain form in this same field, so the form
     * of the value depends on which class holds it.
     */
    private String userPassword;
    private String userRole;
    private String userSource;
    private String userDescription;
    private String expireDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getUserSource() {
        return userSource;
    }

    public void setUserSource(String userSource) {
        this.userSource = userSource;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
}
