package org.apache.kafka.clients.admin;

/**
 * An operation on a cluster link's record.
 */
public enum AlterClusterLinkOp {
    UPDATE
}
