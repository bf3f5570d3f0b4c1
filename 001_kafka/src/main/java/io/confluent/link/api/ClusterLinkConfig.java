package io.confluent.link.api;

/**
 * Settings of a cluster link that its record carries.
 */
public final class ClusterLinkConfig {

    private ClusterLinkConfig() {
    }

    /**
     * Which way a link mirrors: into this cluster, out of it, or both.
     */
    public enum LinkMode {
        DESTINATION, SOURCE, BIDIRECTIONAL
    }
}
