package io.confluent.link.api;

import java.util.Optional;

import org.apache.kafka.common.Uuid;

/**
 * A cluster link's record in the metadata image: its identity, the tenant whose topics it mirrors,
 * its mode, the cluster at its other end and its switchover state, if any.
 */
public record ClusterLink(Uuid linkId,
                          String linkName,
                          Optional<String> tenantPrefix,
                          ClusterLinkConfig.LinkMode linkMode,
                          String remoteClusterId,
                          Optional<ClusterLinkSwitchoverMetadata> switchoverMetadata) {

    public ClusterLink withSwitchoverMetadata(Optional<ClusterLinkSwitchoverMetadata> metadata) {
        return new ClusterLink(linkId, linkName, tenantPrefix, linkMode, remoteClusterId, metadata);
    }
}
