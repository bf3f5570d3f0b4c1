package kafka.rm;

import org.apache.kafka.clients.admin.ClusterLinkDescription;

// Snapshot of cluster link availability — both the local link's state and the remote link's state.
public record ClusterLinkAvailability(ClusterLinkDescription.LinkState linkState,
                                       ClusterLinkDescription.LinkState remoteLinkState,
                                       String remoteLinkErrorMessage) {}
