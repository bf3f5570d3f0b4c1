package io.confluent.connect.replicator;

import io.confluent.connect.replicator.offsets.ConsumerTimestampsWriter;
import io.confluent.connect.replicator.offsets.GroupTopicPartition;
import io.confluent.connect.replicator.offsets.TimestampAndDelta;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * Passes when a consumer timestamp can be written to the timestamps topic of the source cluster,
 * as offset translation does, and that topic can then be read with the connector's consumer.
 */
public class ConsumerTimestampsCheck implements ConfigurationCheck {
  static final String VERIFIER_GROUP = "replicator-verifier";
  static final String VERIFIER_TOPIC = "__replicator_verifier";

  private ConsumerProvider consumerProvider;
  private ConsumerTimestampsWriter timestampWriter;
  private Map<String, Object> adminClientConfig;

  public ConsumerTimestampsCheck setConsumerProvider(ConsumerProvider consumerProvider) {
    this.consumerProvider = consumerProvider;
    return this;
  }

  /**
   * A writer to use instead of one built from the admin client config; the check leaves it open.
   */
  public ConsumerTimestampsCheck setTimestampWriter(ConsumerTimestampsWriter timestampWriter) {
    this.timestampWriter = timestampWriter;
    return this;
  }

  public ConsumerTimestampsCheck setAdminClientConfig(Map<String, Object> adminClientConfig) {
    this.adminClientConfig = adminClientConfig;
    return this;
  }

  @Override
  public boolean performCheck() {
    ConsumerTimestampsWriter writer = timestampWriter;
    try {
      if (writer == null) {
        writer = new ConsumerTimestampsWriter(adminClientConfig);
      }
      RecordMetadata written = writer.send(
          new GroupTopicPartition(VERIFIER_GROUP, VERIFIER_TOPIC, 0),
          new TimestampAndDelta(System.currentTimeMillis(), 0)).get();
      ReadAclCheck.readLatest(consumerProvider, Collections.singletonList(
          new TopicPartition(written.topic(), written.partition())));
      return true;
    } catch (Exception e) {
      return Checks.failed(this, e);
    } finally {
      if (writer != null && writer != timestampWriter) {
        writer.close();
      }
    }
  }

  @Override
  public String toString() {
    return "ConsumerTimestampsCheck";
  }
}
