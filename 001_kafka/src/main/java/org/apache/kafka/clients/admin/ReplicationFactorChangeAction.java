package org.apache.kafka.clients.admin;

/**
 * Whether a replication factor change adds or removes replicas.
 */
public enum ReplicationFactorChangeAction {
    INCREASE,
    DECREASE
}
