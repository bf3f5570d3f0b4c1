/*
 * Describes one connector task by id, worker id and state strings, with a list of metric samples
 * that starts empty and gains one entry per addMetric call, in call order.
 */
package io.confluent.replicator.monitoring.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Task {
  public String id;
  public String workerId;
  public String state;
  public List<Metric> metrics = new ArrayList<>();

  @JsonCreator
  public Task(
      @JsonProperty("id") String id,
      @JsonProperty("workerId") String workerId,
      @JsonProperty("state") String state
  ) {
    this.id = id;
    this.workerId = workerId;
    this.state = state;
  }

  public void addMetric(Metric metric) {
    this.metrics.add(metric);
  }

}
