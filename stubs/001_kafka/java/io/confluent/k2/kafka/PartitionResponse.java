// Stand-in for the K2 service client: one partition's part of a response.
package io.confluent.k2.kafka;

import org.apache.kafka.common.TopicIdPartition;

public record PartitionResponse<T>(TopicIdPartition topicIdPartition, T response) {
}
