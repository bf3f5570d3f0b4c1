package org.apache.kafka.metadata;

import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.server.common.KRaftVersion;

/**
 * The KRaft metadata cache with the lookups the cluster-link code makes on its current image.
 */
public class KRaftImageMetadataCache extends KRaftMetadataCache {

    public KRaftImageMetadataCache(int brokerId, Supplier<KRaftVersion> kraftVersionSupplier) {
        super(brokerId, kraftVersionSupplier);
    }

    public Set<TopicPartition> getTopicPartitions(String topicName) {
        return topicPartitions(currentImage().topics().getTopic(topicName));
    }

    public Set<TopicPartition> getTopicPartitions(Uuid topicId) {
        return topicPartitions(currentImage().topics().getTopic(topicId));
    }

    private static Set<TopicPartition> topicPartitions(TopicImage topic) {
        if (topic == null)
            return Set.of();
        return topic.partitions().keySet().stream()
            .map(partition -> new TopicPartition(topic.name(), partition))
            .collect(Collectors.toSet());
    }
}
