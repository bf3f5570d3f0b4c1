package io.confluent.kafka.storage.tier;

import java.util.UUID;

/**
 * A partition of a topic, named both by the topic's name and by its id, as tiered objects are.
 */
public record TopicIdPartition(String topic, UUID topicId, int partition) { }
