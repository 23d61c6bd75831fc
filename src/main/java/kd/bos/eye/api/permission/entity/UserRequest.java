package kd.bos.eye.api.permission.entity;

/**
 * A user as an add or edit request carries it, password in plain form.
 */
public class UserRequest extends User {
}
