package kd.bos.eye.api.oplog;

/**
 * Kinds of recorded operations.
 */
public enum OpType {
    ADD,
    EDIT,
    DELETE,
    EXECUTE
}
