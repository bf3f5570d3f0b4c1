package org.apache.kafka.clients.admin;

/**
 * The kind of a tiered fragment that a resolved offset range points at.
 */
public enum TieredFragmentType {
    TRANSACTION_INDEX
}
