/*
 * Kafka Connect REST extension that adds the worker metrics and replicator metrics JAX-RS
 * resources to the worker's REST server. Its version comes from Version.getVersion, and close and
 * configure do nothing.
 */
package io.confluent.replicator.monitoring;

import io.confluent.replicator.monitoring.util.Version;

import java.io.IOException;
import java.util.Map;

import org.apache.kafka.connect.rest.ConnectRestExtension;
import org.apache.kafka.connect.rest.ConnectRestExtensionContext;

public class ReplicatorMonitoringExtension implements ConnectRestExtension {
  @Override
  public void register(ConnectRestExtensionContext connectRestExtensionContext) {
    // One instance of each resource is registered, so the replicator resource's provider field is
    // shared by every request it serves.
    WorkerMetricsResource workerMetricsResource = new WorkerMetricsResource();
    ReplicatorMetricsResource replicatorMetricsResource = new ReplicatorMetricsResource();
    connectRestExtensionContext.configurable().register(workerMetricsResource);
    connectRestExtensionContext.configurable().register(replicatorMetricsResource);
  }

  @Override
  public void close() throws IOException {

  }

  @Override
  public void configure(Map<String, ?> map) {

  }

  @Override
  public String version() {
    return Version.getVersion();
  }

}
