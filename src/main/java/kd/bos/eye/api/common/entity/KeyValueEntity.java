package kd.bos.eye.api.common.entity;

/**
 * One labelled detail of a traced call, listed in a thread dump.
 */
public class KeyValueEntity {
}
