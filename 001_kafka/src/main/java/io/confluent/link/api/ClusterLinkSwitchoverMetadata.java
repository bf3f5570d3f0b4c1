package io.confluent.link.api;

/**
 * Switchover state kept in a cluster link's record: the switchover pair and generation it answers,
 * the switchover's type and state, and the error of its last step (error code 0 for none).
 */
public record ClusterLinkSwitchoverMetadata(String switchoverPairId,
                                            long generation,
                                            SwitchoverType switchoverType,
                                            SwitchoverState switchoverState,
                                            short errorCode,
                                            String errorMessage) {
    public enum SwitchoverState {
        UNKNOWN, ACTIVE, PASSIVE, INACTIVE, PENDING_ACTIVE, PENDING_PASSIVE, PENDING_INACTIVE
    }

    public enum SwitchoverType {
        FAILOVER, REVERSE, RESTORE, UNKNOWN
    }
}
