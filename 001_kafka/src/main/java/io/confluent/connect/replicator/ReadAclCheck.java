/*
 * Collects every partition of the given topics and reads from their end with a consumer, so the
 * check fails when the topics can't be described or read. performCheck builds an admin client
 * unless one was supplied, fetches the cluster id for the log, describes all topics in one
 * request, expands the descriptions into partitions and passes them to readLatest, which
 * ConsumerTimestampsCheck also calls. The admin client is closed in every case, a supplied one
 * included.
 */
package io.confluent.connect.replicator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes when the topics can be described and their partitions read with the connector's
 * consumer.
 */
public class ReadAclCheck implements ConfigurationCheck {
  private static final Logger log = LoggerFactory.getLogger(ReadAclCheck.class);
  static final Duration POLL_TIMEOUT = Duration.ofSeconds(2);

  private Admin adminClient;
  private Map<String, Object> adminClientConfig;
  private Set<String> topics = Collections.emptySet();
  private ConsumerProvider consumerProvider;

  /**
   * A client to use instead of one built from the admin config; the check closes it.
   */
  public ReadAclCheck setAdminClient(Admin adminClient) {
    this.adminClient = adminClient;
    return this;
  }

  public ReadAclCheck setAdminClientConfig(Map<String, Object> adminClientConfig) {
    this.adminClientConfig = adminClientConfig;
    return this;
  }

  public ReadAclCheck setTopics(Set<String> topics) {
    this.topics = topics;
    return this;
  }

  public ReadAclCheck setConsumerProvider(ConsumerProvider consumerProvider) {
    this.consumerProvider = consumerProvider;
    return this;
  }

  @Override
  public boolean performCheck() {
    Admin admin = adminClient;
    try {
      if (admin == null) {
        admin = Admin.create(adminClientConfig);
      }
      String clusterId = admin.describeCluster().clusterId().get();
      log.info("Checking read access to {} on cluster {}", topics, clusterId);
      // The combined future fails if any one topic can't be described, so a single missing or
      // denied topic fails the whole check.
      Map<String, TopicDescription> descriptions = admin.describeTopics(topics).all().get();
      List<TopicPartition> partitions = new ArrayList<>();
      for (String topic : topics) {
        TopicDescription description = descriptions.get(topic);
        // A topic with no description or no partitions still contributes partition 0, so the
        // consumer read decides the outcome for it.
        if (description == null || description.partitions().isEmpty()) {
          partitions.add(new TopicPartition(topic, 0));
        } else {
          description.partitions().forEach(p -> partitions.add(new TopicPartition(topic,
              p.partition())));
        }
      }
      readLatest(consumerProvider, partitions);
      return true;
    } catch (Exception e) {
      return Checks.failed(this, e);
    } finally {
      if (admin != null) {
        admin.close();
      }
    }
  }

  /**
   * Polls the end of the partitions once with a consumer from the provider, and closes it.
   */
  static void readLatest(ConsumerProvider provider, List<TopicPartition> partitions) {
    // try-with-resources closes the consumer even when assign, seekToEnd or poll throws; that
    // exception reaches the caller, which hands it to Checks.failed.
    try (Consumer<byte[], byte[]> consumer = provider.getConsumer()) {
      consumer.assign(partitions);
      // Starting at the end keeps the poll from fetching the backlog; the poll, waiting up to
      // POLL_TIMEOUT of 2 seconds, is what exercises read access.
      consumer.seekToEnd(partitions);
      consumer.poll(POLL_TIMEOUT);
    }
  }

  @Override
  public String toString() {
    return "ReadAclCheck" + topics;
  }
}
