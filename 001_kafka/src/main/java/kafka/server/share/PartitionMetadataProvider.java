package kafka.server.share;

import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.server.partition.PartitionListener;
import org.apache.kafka.server.storage.log.FetchIsolation;
import org.apache.kafka.storage.internals.log.LogOffsetMetadata;

/**
 * What a share partition reads about its topic partition: offsets for timestamps, answered
 * asynchronously since the partition may live in remote storage, its end offset, leader epoch and
 * changes. Apache Kafka's org.apache.kafka.server.share.PartitionMetadataProvider answers the
 * offsets synchronously.
 */
public interface PartitionMetadataProvider {
    CompletableFuture<Long> offsetForEarliestTimestamp(TopicIdPartition topicIdPartition, int leaderEpoch);

    CompletableFuture<Long> offsetForLatestTimestamp(TopicIdPartition topicIdPartition, int leaderEpoch);

    CompletableFuture<Long> offsetForTimestamp(TopicIdPartition topicIdPartition, long timestamp, int leaderEpoch);

    LogOffsetMetadata endOffsetMetadata(TopicIdPartition topicIdPartition, FetchIsolation isolation);

    int leaderEpoch(TopicIdPartition topicIdPartition);

    boolean addPartitionListener(TopicIdPartition topicIdPartition, PartitionListener listener);

    void removePartitionListener(TopicIdPartition topicIdPartition, PartitionListener listener);
}
