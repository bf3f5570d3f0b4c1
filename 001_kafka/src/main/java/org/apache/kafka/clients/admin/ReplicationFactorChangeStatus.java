package org.apache.kafka.clients.admin;

/**
 * The status of a replication factor change operation.
 */
public enum ReplicationFactorChangeStatus {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
