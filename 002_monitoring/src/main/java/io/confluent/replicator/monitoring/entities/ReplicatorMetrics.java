/*
 * Root of the metrics tree: connectors, each with its tasks and their metrics, collected in an
 * initially empty list that addConnector appends to.
 */
package io.confluent.replicator.monitoring.entities;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.ArrayList;
import java.util.List;

public class ReplicatorMetrics {
  public List<Connector> connectors = new ArrayList<>();

  /**
   * Constructs a new {@link ReplicatorMetrics}.
   */
  @JsonCreator
  public ReplicatorMetrics() {
  }

  public void addConnector(Connector connector) {
    this.connectors.add(connector);
  }
}
