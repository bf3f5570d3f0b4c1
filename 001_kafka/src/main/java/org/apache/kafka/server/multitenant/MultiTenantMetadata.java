package org.apache.kafka.server.multitenant;

/**
 * The broker's view of the tenants (logical clusters) it hosts.
 */
public interface MultiTenantMetadata {
    /** The logical cluster of a dedicated cluster; null or empty when the cluster is shared. */
    String dedicatedLogicalClusterId();
}
