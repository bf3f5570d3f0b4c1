package io.confluent.link.api;

/**
 * Switchover state kept in a cluster link's record.
 */
public class ClusterLinkSwitchoverMetadata {
    public enum SwitchoverState {
        UNKNOWN
    }

    public enum SwitchoverType {
        UNKNOWN
    }
}
