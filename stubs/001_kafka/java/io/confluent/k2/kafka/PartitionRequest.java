// Stand-in for the K2 service client: one partition's part of a request.
package io.confluent.k2.kafka;

import io.confluent.kafka.common.StorageClass;

import org.apache.kafka.common.TopicIdPartition;

public record PartitionRequest<T>(TopicIdPartition topicIdPartition, StorageClass storageClass, T payload) {
}
