package io.confluent.connect.replicator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Steps that several checks share.
 */
final class Checks {
  private static final Logger log = LoggerFactory.getLogger(Checks.class);

  /**
   * Client config key for the replication factor of the topics a check creates; without it the
   * broker default applies.
   */
  static final String REPLICATION_FACTOR = "replication.factor";

  private Checks() {
  }

  /**
   * Logs why a check failed and gives its result, false.
   */
  static boolean failed(ConfigurationCheck check, Exception e) {
    if (e instanceof InterruptedException) {
      Thread.currentThread().interrupt();
    }
    Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
    log.warn("{} failed: {}", check, cause.toString());
    return false;
  }

  /**
   * The entries of a connector config whose key starts with prefix, with the prefix stripped: for
   * example the source cluster's client settings from the src.kafka. keys.
   */
  static Map<String, Object> withPrefix(Map<String, String> connectorConfig, String prefix) {
    Map<String, Object> clientConfig = new HashMap<>();
    connectorConfig.forEach((key, value) -> {
      if (key.startsWith(prefix)) {
        clientConfig.put(key.substring(prefix.length()), value);
      }
    });
    return clientConfig;
  }

  /**
   * Creates a topic with one partition. A topic that already exists counts as created.
   */
  static void createTopic(Admin admin, String topic, Map<String, Object> clientConfig)
      throws ExecutionException, InterruptedException {
    Object replicationFactor = clientConfig == null ? null : clientConfig.get(REPLICATION_FACTOR);
    NewTopic newTopic = new NewTopic(topic, Optional.of(1), replicationFactor == null
        ? Optional.empty() : Optional.of(Short.valueOf(replicationFactor.toString())));
    try {
      admin.createTopics(Collections.singleton(newTopic)).all().get();
    } catch (ExecutionException e) {
      if (!(e.getCause() instanceof TopicExistsException)) {
        throw e;
      }
    }
  }
}
