package io.confluent.connect.replicator;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * Passes when the destination principal can do to the check topic what replicating into it takes:
 * create it (unless it exists already), describe it, describe and alter its configs when topic
 * configs are synced, write to it, and subscribe and commit. It stops at the first step that
 * fails.
 */
public class DestinationTopicAclCheck implements ConfigurationCheck {
  private static final byte[] PROBE = "replicator verifier".getBytes(StandardCharsets.UTF_8);

  private Map<String, Object> clientConfig;
  private boolean syncing;
  private boolean shouldCreate = true;
  private String checkTopic;
  private Admin adminClient;
  private Producer<byte[], byte[]> producer;
  private Consumer<byte[], byte[]> consumer;

  public DestinationTopicAclCheck setClientConfig(Map<String, Object> clientConfig) {
    this.clientConfig = clientConfig;
    return this;
  }

  /**
   * Whether topic configs are synced to the destination.
   */
  public DestinationTopicAclCheck setSyncing(boolean syncing) {
    this.syncing = syncing;
    return this;
  }

  /**
   * Whether to create the check topic; false for a topic that exists already.
   */
  public DestinationTopicAclCheck setShouldCreate(boolean shouldCreate) {
    this.shouldCreate = shouldCreate;
    return this;
  }

  public DestinationTopicAclCheck setCheckTopic(String checkTopic) {
    this.checkTopic = checkTopic;
    return this;
  }

  /**
   * Clients to use instead of ones built from the client config; the check closes them.
   */
  public DestinationTopicAclCheck setAdminClient(Admin adminClient) {
    this.adminClient = adminClient;
    return this;
  }

  public DestinationTopicAclCheck setProducer(Producer<byte[], byte[]> producer) {
    this.producer = producer;
    return this;
  }

  public DestinationTopicAclCheck setConsumer(Consumer<byte[], byte[]> consumer) {
    this.consumer = consumer;
    return this;
  }

  @Override
  @SuppressWarnings("deprecation")
  public boolean performCheck() {
    Admin admin = adminClient;
    Producer<byte[], byte[]> topicProducer = producer;
    Consumer<byte[], byte[]> topicConsumer = consumer;
    try {
      if (admin == null) {
        admin = Admin.create(clientConfig);
      }
      if (shouldCreate) {
        Checks.createTopic(admin, checkTopic, clientConfig);
      }
      admin.describeTopics(Collections.singletonList(checkTopic)).all().get();
      if (syncing) {
        ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, checkTopic);
        Map<ConfigResource, Config> configs =
            admin.describeConfigs(Collections.singleton(resource)).all().get();
        admin.alterConfigs(Collections.singletonMap(resource, topicOverrides(configs == null
            ? null : configs.get(resource)))).all().get();
      }
      if (topicProducer == null) {
        topicProducer = new KafkaProducer<>(clientConfig, new ByteArraySerializer(),
            new ByteArraySerializer());
      }
      topicProducer.send(new ProducerRecord<>(checkTopic, PROBE)).get();
      if (topicConsumer == null) {
        Map<String, Object> consumerConfig = new HashMap<>(clientConfig);
        consumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG, ConsumerTimestampsCheck.VERIFIER_GROUP);
        topicConsumer = new KafkaConsumer<>(consumerConfig, new ByteArrayDeserializer(),
            new ByteArrayDeserializer());
      }
      topicConsumer.subscribe(Collections.singletonList(checkTopic));
      topicConsumer.commitSync();
      return true;
    } catch (Exception e) {
      return Checks.failed(this, e);
    } finally {
      if (admin != null) {
        admin.close();
      }
      if (topicProducer != null) {
        topicProducer.close();
      }
      if (topicConsumer != null) {
        topicConsumer.close();
      }
    }
  }

  /**
   * The configs set on the topic itself: altering the topic to them changes nothing.
   */
  private static Config topicOverrides(Config config) {
    List<ConfigEntry> entries = config == null ? Collections.emptyList()
        : config.entries().stream()
            .filter(e -> e.source() == ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG)
            .collect(Collectors.toList());
    return new Config(entries);
  }

  @Override
  public String toString() {
    return "DestinationTopicAclCheck(" + checkTopic + ")";
  }
}
