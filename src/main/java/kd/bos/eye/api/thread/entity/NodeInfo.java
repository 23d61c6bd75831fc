package kd.bos.eye.api.thread.entity;

import kd.bos.eye.api.appinfo.EyeNodeInfo;

/**
 * One cluster node as the node registry describes it; the same fields as a monitor node.
 */
public class NodeInfo extends EyeNodeInfo {
}
