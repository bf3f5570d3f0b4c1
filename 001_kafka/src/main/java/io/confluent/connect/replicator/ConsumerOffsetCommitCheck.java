package io.confluent.connect.replicator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes when a consumer group can commit an offset for the check topic, which the check creates
 * first. The group is the consumer's: by default one named after the check.
 */
public class ConsumerOffsetCommitCheck implements ConfigurationCheck {
  private static final Logger log = LoggerFactory.getLogger(ConsumerOffsetCommitCheck.class);
  private static final int TOPIC_WAIT_ROUNDS = 20;
  private static final long TOPIC_WAIT_MS = 250;

  private String checkTopic;
  private String name;
  private Map<String, Object> clientConfig;
  private Consumer<byte[], byte[]> consumer;
  private Admin adminClient;

  public ConsumerOffsetCommitCheck setCheckTopic(String checkTopic) {
    this.checkTopic = checkTopic;
    return this;
  }

  /**
   * The consumer group of a consumer built by the check.
   */
  public ConsumerOffsetCommitCheck setName(String name) {
    this.name = name;
    return this;
  }

  public ConsumerOffsetCommitCheck setClientConfig(Map<String, Object> clientConfig) {
    this.clientConfig = clientConfig;
    return this;
  }

  /**
   * A consumer to use instead of one built from the client config; the check closes it.
   */
  public ConsumerOffsetCommitCheck setConsumer(Consumer<byte[], byte[]> consumer) {
    this.consumer = consumer;
    return this;
  }

  /**
   * A client to use instead of one built from the client config; the check closes it.
   */
  public ConsumerOffsetCommitCheck setAdminClient(Admin adminClient) {
    this.adminClient = adminClient;
    return this;
  }

  @Override
  public boolean performCheck() {
    Admin admin = adminClient;
    Consumer<byte[], byte[]> groupConsumer = consumer;
    try {
      if (admin == null) {
        admin = Admin.create(clientConfig);
      }
      if (groupConsumer == null) {
        Map<String, Object> consumerConfig = new HashMap<>(clientConfig);
        consumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG, name);
        consumerConfig.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        groupConsumer = new KafkaConsumer<>(consumerConfig, new ByteArrayDeserializer(),
            new ByteArrayDeserializer());
      }
      Checks.createTopic(admin, checkTopic, clientConfig);
      String groupId = groupConsumer.groupMetadata().groupId();
      for (int round = 0; round < TOPIC_WAIT_ROUNDS
          && !admin.listTopics().names().get().contains(checkTopic); round++) {
        Thread.sleep(TOPIC_WAIT_MS);
      }
      log.info("Committing an offset of {} for group {}", checkTopic, groupId);
      groupConsumer.commitSync(Collections.singletonMap(new TopicPartition(checkTopic, 0),
          new OffsetAndMetadata(0)));
      return true;
    } catch (Exception e) {
      return Checks.failed(this, e);
    } finally {
      if (admin != null) {
        admin.close();
      }
      if (groupConsumer != null) {
        groupConsumer.close();
      }
    }
  }

  @Override
  public String toString() {
    return "ConsumerOffsetCommitCheck(" + checkTopic + ")";
  }
}
