package io.confluent.kafka.image.publisher;

import java.util.List;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.internals.BufferSupplier;

/**
 * The group coordinator's hook for deleted partitions: it removes the offsets and groups kept for them. Apache
 * Kafka 4.4.0's GroupCoordinator no longer has this call.
 */
public interface GroupCoordinator {
    void onPartitionsDeleted(List<TopicPartition> topicPartitions, BufferSupplier bufferSupplier) throws Exception;
}
