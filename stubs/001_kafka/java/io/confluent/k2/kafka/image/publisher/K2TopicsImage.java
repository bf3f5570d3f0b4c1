/*
 * Replacement for the K2 metadata service's topics image, reduced to what the project's files call: topic names to
 * ids, per topic its partitions with their assigned replicas, and the mirror topics of each cluster link.
 */
package io.confluent.k2.kafka.image.publisher;

import io.confluent.link.api.MirrorTopic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;

public final class K2TopicsImage {
    public static final K2TopicsImage EMPTY = new K2TopicsImage(Map.of(), Map.of());

    private final Map<String, Uuid> topicNameToId;
    private final Map<Uuid, Map<TopicIdPartition, List<K2ReplicaDescriptor>>> assignments;
    private final Map<Uuid, Map<Uuid, MirrorTopic>> linkIdToMirrors;

    public K2TopicsImage(Map<String, Uuid> topicNameToId,
                         Map<Uuid, Map<TopicIdPartition, List<K2ReplicaDescriptor>>> assignments) {
        this(topicNameToId, assignments, Map.of());
    }

    public K2TopicsImage(Map<String, Uuid> topicNameToId,
                         Map<Uuid, Map<TopicIdPartition, List<K2ReplicaDescriptor>>> assignments,
                         Map<Uuid, Map<Uuid, MirrorTopic>> linkIdToMirrors) {
        this.topicNameToId = topicNameToId;
        this.assignments = assignments;
        this.linkIdToMirrors = linkIdToMirrors;
    }

    public Map<String, Uuid> topicNameToId() {
        return topicNameToId;
    }

    /** Per cluster link id, its mirror topics by topic id. */
    public Map<Uuid, Map<Uuid, MirrorTopic>> linkIdToMirrors() {
        return linkIdToMirrors;
    }

    /** The partitions of the topic with their replicas, or null when the topic has no assignments. */
    public Map<TopicIdPartition, List<K2ReplicaDescriptor>> assignmentsForTopic(Uuid topicId) {
        return assignments.get(topicId);
    }

    /** The partitions that the previous image assigned and this one does not. */
    public List<TopicPartition> partitionsDeletedRelativeTo(K2TopicsImage previous) {
        List<TopicPartition> deleted = new ArrayList<>();
        previous.assignments.forEach((topicId, partitions) -> {
            Map<TopicIdPartition, List<K2ReplicaDescriptor>> current = assignments.get(topicId);
            for (TopicIdPartition partition : partitions.keySet()) {
                if (current == null || !current.containsKey(partition)) {
                    deleted.add(partition.topicPartition());
                }
            }
        });
        return deleted;
    }

    @Override
    public String toString() {
        return "K2TopicsImage(topicNameToId=" + topicNameToId + ", assignments=" + assignments
            + ", linkIdToMirrors=" + linkIdToMirrors + ")";
    }
}
