package io.confluent.connect.replicator;

import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Builds consumers for the source cluster the way the connector does: from the src.kafka. keys of
 * the connector config, in the group replicator-source unless the config names another. The
 * consumers never commit on their own, so a check leaves no offsets behind.
 */
public class SimpleConsumerProvider implements ConsumerProvider {
  static final String SOURCE_PREFIX = "src.kafka.";
  static final String SOURCE_GROUP = "replicator-source";

  private final Map<String, Object> consumerConfig;

  public SimpleConsumerProvider(Map<String, String> connectorProperties) {
    consumerConfig = Checks.withPrefix(connectorProperties, SOURCE_PREFIX);
    consumerConfig.putIfAbsent(ConsumerConfig.GROUP_ID_CONFIG, SOURCE_GROUP);
    consumerConfig.putIfAbsent(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
  }

  /**
   * A new consumer on each call.
   */
  @Override
  public Consumer<byte[], byte[]> getConsumer() {
    return new KafkaConsumer<>(consumerConfig, new ByteArrayDeserializer(),
        new ByteArrayDeserializer());
  }
}
