// Stand-in for the cluster-link part of the KRaft metadata image (broker machinery that the served
// image lacks): the link records with their switchover state, and each link's settings. Like the
// image, it is never changed: a write makes a new one.
package org.apache.kafka.image;

import io.confluent.link.api.ClusterLink;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.kafka.common.Uuid;

public final class ClusterLinksImage {

    public static final ClusterLinksImage EMPTY = new ClusterLinksImage(Map.of(), Map.of());

    private final Map<Uuid, ClusterLink> linksById;
    private final Map<Uuid, Properties> configsById;

    private ClusterLinksImage(Map<Uuid, ClusterLink> linksById, Map<Uuid, Properties> configsById) {
        this.linksById = Map.copyOf(linksById);
        this.configsById = Map.copyOf(configsById);
    }

    /** This image with the link (and its settings) added or replaced. */
    public ClusterLinksImage with(ClusterLink link, Properties config) {
        Map<Uuid, ClusterLink> links = new HashMap<>(linksById);
        Map<Uuid, Properties> configs = new HashMap<>(configsById);
        links.put(link.linkId(), link);
        configs.put(link.linkId(), config);
        return new ClusterLinksImage(links, configs);
    }

    public Map<Uuid, ClusterLink> linksById() {
        return linksById;
    }

    public Optional<ClusterLink> clusterLink(String linkName) {
        return linksById.values().stream().filter(link -> link.linkName().equals(linkName)).findFirst();
    }

    /** A copy of the link's settings; empty for an unknown link. */
    public Properties config(Uuid linkId) {
        Properties config = new Properties();
        config.putAll(configsById.getOrDefault(linkId, new Properties()));
        return config;
    }

    public Optional<String> findLinkNameByRemoteClusterId(String remoteClusterId) {
        return linksById.values().stream().filter(link -> link.remoteClusterId().equals(remoteClusterId))
            .map(ClusterLink::linkName).findFirst();
    }
}
