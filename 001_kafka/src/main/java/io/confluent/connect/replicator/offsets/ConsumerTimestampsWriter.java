package io.confluent.connect.replicator.offsets;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * Writes consumer timestamps to the compacted topic __consumer_timestamps, which it creates when
 * it is missing, with the replication factor from timestamps.topic.replication.factor (else the
 * broker default).
 *
 * <p>Wire format, version 0, big-endian: the key is the version (short), the group and the topic
 * (each a short length and UTF-8 bytes) and the partition (int); the value is the version
 * (short), the timestamp (long) and the delta (long).
 */
public class ConsumerTimestampsWriter implements AutoCloseable {
  public static final String TOPIC = "__consumer_timestamps";
  static final String REPLICATION_FACTOR = "timestamps.topic.replication.factor";
  private static final short VERSION = 0;

  private final KafkaProducer<byte[], byte[]> producer;

  /**
   * @param clientConfig the Kafka client settings of the cluster the timestamps go to
   */
  public ConsumerTimestampsWriter(Map<String, Object> clientConfig)
      throws ExecutionException, InterruptedException {
    Map<String, Object> config = new HashMap<>(clientConfig);
    Object replicationFactor = config.remove(REPLICATION_FACTOR);
    try (Admin admin = Admin.create(config)) {
      admin.createTopics(Collections.singleton(new NewTopic(TOPIC, Optional.empty(),
          replicationFactor == null ? Optional.empty()
              : Optional.of(Short.valueOf(replicationFactor.toString())))
          .configs(Collections.singletonMap(TopicConfig.CLEANUP_POLICY_CONFIG,
              TopicConfig.CLEANUP_POLICY_COMPACT)))).all().get();
    } catch (ExecutionException e) {
      if (!(e.getCause() instanceof TopicExistsException)) {
        throw e;
      }
    }
    producer = new KafkaProducer<>(config, new ByteArraySerializer(), new ByteArraySerializer());
  }

  public Future<RecordMetadata> send(GroupTopicPartition key, TimestampAndDelta value) {
    byte[] group = key.group.getBytes(StandardCharsets.UTF_8);
    byte[] topic = key.topic.getBytes(StandardCharsets.UTF_8);
    ByteBuffer keyBytes = ByteBuffer.allocate(2 + 2 + group.length + 2 + topic.length + 4)
        .putShort(VERSION)
        .putShort((short) group.length).put(group)
        .putShort((short) topic.length).put(topic)
        .putInt(key.partition);
    ByteBuffer valueBytes = ByteBuffer.allocate(2 + 8 + 8)
        .putShort(VERSION).putLong(value.timestamp).putLong(value.delta);
    return producer.send(new ProducerRecord<>(TOPIC, keyBytes.array(), valueBytes.array()));
  }

  @Override
  public void close() {
    producer.close();
  }
}
