/*
 * Adds to the KRaft metadata cache two images set from outside, plus partition lookups by topic
 * name or id. Each lookup reads the cache's current image, finds the topic there and lists its
 * partitions as TopicPartition values; a topic the image lacks gives an empty set.
 */
package org.apache.kafka.metadata;

import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.image.ClusterLinksImage;
import org.apache.kafka.image.EndpointAliasesImage;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.server.common.KRaftVersion;

/**
 * The KRaft metadata cache with the lookups the cluster-link code makes on its current image, and
 * the cluster-link records and endpoint aliases of that image, which the served image has no place
 * for.
 */
public class KRaftImageMetadataCache extends KRaftMetadataCache {

    /**
     * Volatile so that a reader on another thread sees the latest image set. Starting at EMPTY
     * means a reader gets an empty image, not null, before the first set.
     */
    private volatile ClusterLinksImage clusterLinks = ClusterLinksImage.EMPTY;
    private volatile EndpointAliasesImage endpointAliases = EndpointAliasesImage.EMPTY;

    public KRaftImageMetadataCache(int brokerId, Supplier<KRaftVersion> kraftVersionSupplier) {
        super(brokerId, kraftVersionSupplier);
    }

    public ClusterLinksImage clusterLinks() {
        return clusterLinks;
    }

    public void setClusterLinks(ClusterLinksImage clusterLinks) {
        this.clusterLinks = clusterLinks;
    }

    public EndpointAliasesImage endpointAliases() {
        return endpointAliases;
    }

    public void setEndpointAliases(EndpointAliasesImage endpointAliases) {
        this.endpointAliases = endpointAliases;
    }

    public Set<TopicPartition> getTopicPartitions(String topicName) {
        return topicPartitions(currentImage().topics().getTopic(topicName));
    }

    public Set<TopicPartition> getTopicPartitions(Uuid topicId) {
        return topicPartitions(currentImage().topics().getTopic(topicId));
    }

    /**
     * Every entry uses the topic's own name, so a lookup by id still yields named partitions; e.g.
     * topic "t" with partitions 0 and 1 gives {t-0, t-1}.
     */
    private static Set<TopicPartition> topicPartitions(TopicImage topic) {
        if (topic == null)
            return Set.of();
        return topic.partitions().keySet().stream()
            .map(partition -> new TopicPartition(topic.name(), partition))
            .collect(Collectors.toSet());
    }
}
