/*
 * Carries one timestamped sample of replication throughput, message lag and latency, tagged with
 * the source topic and partition and the destination topic, and built by Jackson through the
 * creator.
 */
package io.confluent.replicator.monitoring.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class Metric {
  public long timestamp;
  public BigDecimal throughput;
  public BigDecimal messageLag;
  public BigDecimal latency;
  public String srcTopic;
  /**
   * Boxed, so a sample can hold null for its partition, unlike timestamp, which as a primitive
   * long cannot be null.
   */
  public Integer srcPartition;
  public String destTopic;

  @JsonCreator
  public Metric(@JsonProperty("timestamp") long timestamp,
                @JsonProperty("throughput") BigDecimal throughput,
                @JsonProperty("messageLag") BigDecimal messageLag,
                @JsonProperty("latency") BigDecimal latency,
                @JsonProperty("srcTopic") String srcTopic,
                @JsonProperty("srcPartition") Integer srcPartition,
                @JsonProperty("destTopic") String destTopic) {
    this.timestamp = timestamp;
    this.throughput = throughput;
    this.messageLag = messageLag;
    this.latency = latency;
    this.srcTopic = srcTopic;
    this.srcPartition = srcPartition;
    this.destTopic = destTopic;
  }

}
