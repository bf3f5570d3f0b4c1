package io.confluent.connect.replicator.offsets;

/**
 * Key of a consumer timestamp: a partition of a topic, as consumed by a group.
 */
public final class GroupTopicPartition {
  final String group;
  final String topic;
  final int partition;

  public GroupTopicPartition(String group, String topic, int partition) {
    this.group = group;
    this.topic = topic;
    this.partition = partition;
  }
}
