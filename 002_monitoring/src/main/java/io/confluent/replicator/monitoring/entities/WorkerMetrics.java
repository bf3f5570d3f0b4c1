/*
 * Groups tasks under a connector name with source and destination cluster ids, all three passed to
 * the Jackson creator. Unlike Connector, it keeps cluster ids rather than bootstrap servers. Its
 * task list starts empty, and addTask appends in call order.
 */
package io.confluent.replicator.monitoring.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class WorkerMetrics {
  public String connectorName;
  public String srcClusterId;
  public String destClusterId;

  public List<Task> tasks = new ArrayList<>();

  @JsonCreator
  public WorkerMetrics(@JsonProperty("connectorName") String connectorName,
                       @JsonProperty("srcClusterId") String srcClusterId,
                       @JsonProperty("destClusterId") String destClusterId) {
    this.connectorName = connectorName;
    this.srcClusterId = srcClusterId;
    this.destClusterId = destClusterId;
  }

  public void addTask(Task t) {
    this.tasks.add(t);
  }
}
