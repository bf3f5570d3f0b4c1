/*
 * Holds one connector's replication details as a Jackson-readable record. The creator fills the
 * name and the source and destination bootstrap servers, while the two cluster ids stay null until
 * assigned directly. Tasks start as an empty list, and addTask appends each one in call order,
 * keeping duplicates.
 */
package io.confluent.replicator.monitoring.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Connector {
  public String name;
  public String srcClusterBootstrapServers;
  public String srcClusterId;
  public String destClusterBootstrapServers;
  public String destClusterId;
  public List<Task> tasks = new ArrayList<>();

  @JsonCreator
  public Connector(
      @JsonProperty("name") String name,
      @JsonProperty("srcClusterBootstrapServers") String srcClusterBootstrapServers,
      @JsonProperty("destClusterBootstrapServers") String destClusterBootstrapServers) {
    this.name = name;
    this.srcClusterBootstrapServers = srcClusterBootstrapServers;
    this.destClusterBootstrapServers = destClusterBootstrapServers;
  }

  public void addTask(Task task) {
    this.tasks.add(task);
  }

}
