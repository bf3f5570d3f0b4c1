// Stand-in for the broker's multi-tenant machinery (which can't be had here): the organization,
// environment and logical cluster of a tenant.
package io.confluent.kafka.multitenant;

public class TenantMetadata {

  public final String organizationId;
  public final String environmentId;
  public final String clusterId;

  public TenantMetadata(String organizationId, String environmentId, String clusterId) {
    this.organizationId = organizationId;
    this.environmentId = environmentId;
    this.clusterId = clusterId;
  }
}
