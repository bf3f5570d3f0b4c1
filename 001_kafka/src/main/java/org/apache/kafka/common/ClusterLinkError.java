package org.apache.kafka.common;

/**
 * Errors that make a cluster link unavailable or failed.
 */
public enum ClusterLinkError {
    NO_ERROR,
    IP_VALIDATION_FAILED_ERROR
}
