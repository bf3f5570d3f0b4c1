// Stand-in for the broker's multi-tenant metadata (broker machinery that can't be had here): the
// metadata of a Kafka logical cluster, with the physical cluster that hosts it.
package io.confluent.kafka.multitenant;

import org.apache.kafka.server.multitenant.LogicalClusterMetadata;

public class KafkaLogicalClusterMetadata implements LogicalClusterMetadata {

  private final String organizationId;
  private final String environmentId;
  private final String physicalClusterId;

  public KafkaLogicalClusterMetadata(String organizationId, String environmentId, String physicalClusterId) {
    this.organizationId = organizationId;
    this.environmentId = environmentId;
    this.physicalClusterId = physicalClusterId;
  }

  @Override
  public String organizationId() {
    return organizationId;
  }

  @Override
  public String environmentId() {
    return environmentId;
  }

  public String physicalClusterId() {
    return physicalClusterId;
  }
}
