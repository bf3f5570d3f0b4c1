// Stand-in for the broker's multi-tenant metadata (broker machinery that can't be had here): what
// the project's code reads of one logical cluster.
package org.apache.kafka.server.multitenant;

public interface LogicalClusterMetadata {

  String organizationId();

  String environmentId();
}
