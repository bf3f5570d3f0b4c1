/*
 * Supplies Kafka client settings for three cluster setups (no security, SASL PLAIN with one set of
 * credentials, SASL PLAIN with another) and turns them into connector properties. getConfig picks
 * one of the three shared static maps by ConfigType and writes the requested host and port into
 * it. getConnectorProperties builds on getConfig and copies every entry twice, once under a
 * "src.kafka." prefix and once under "dest.kafka.", then adds the topic whitelist and the source
 * offset reset. Because getConfig writes into the static maps, the bootstrap address set by one
 * call stays in place for every later caller.
 */
package io.confluent.replicator;

import java.util.HashMap;
import java.util.Map;

public class ClientConfigProvider {
  /**
   * Becomes the value of "topic.whitelist" in getConnectorProperties.
   */
  public static final String WHITELIST_TOPIC = "sourceTopic";

  public enum ConfigType {
    UNSECURE,
    BAD_SASL,
    SASL_ACL
  }

  /**
   * The bootstrap address here only lasts until the first getConfig call for UNSECURE replaces it;
   * values are stored as strings and later converted with toString.
   */
  public static final Map<String, Object> UNSECURE_CLIENT_CONFIG = new HashMap<String, Object>() {
    {
      put("bootstrap.servers", "localhost:10091");
      put("replication.factor", "1");
      put("timestamps.topic.replication.factor", "1");
    }
  };

  /**
   * Differs from ACL_CLIENT_CONFIG only in the JAAS username and password.
   */
  public static final Map<String, Object> BAD_SASL_CLIENT_CONFIG = new HashMap<String, Object>() {
    {
      put("bootstrap.servers", "localhost:9091");
      put("replication.factor", "1");

      put("security.protocol", "SASL_PLAINTEXT");
      put("sasl.mechanism", "PLAIN");
      put(
          "sasl.jaas.config",
          "org.apache.kafka.common.security.plain.PlainLoginModule required "
          + "username=\"bad-client\" password=\"bad-client-secret\";"
      );
      put("timestamps.topic.replication.factor", "1");
    }
  };

  public static final Map<String, Object> ACL_CLIENT_CONFIG = new HashMap<String, Object>() {
    {
      put("bootstrap.servers", "localhost:9091");
      put("replication.factor", "1");

      put("security.protocol", "SASL_PLAINTEXT");
      put("sasl.mechanism", "PLAIN");
      put(
          "sasl.jaas.config",
          "org.apache.kafka.common.security.plain.PlainLoginModule required "
          + "username=\"acltest\" password=\"acltest-secret\";"
      );
      put("timestamps.topic.replication.factor", "1");
    }
  };

  /**
   * Example: (UNSECURE, "localhost", 29092) gives src.kafka.bootstrap.servers and
   * dest.kafka.bootstrap.servers both "localhost:29092", both prefixed replication keys "1",
   * topic.whitelist "sourceTopic" and src.kafka.auto.offset.reset "latest".
   */
  public static Map<String, String> getConnectorProperties(
      ConfigType baseConfig,
      String kafkaHost,
      int kafkaPort
  ) {
    Map<String, Object> clientConfig = getConfig(baseConfig, kafkaHost, kafkaPort);

    Map<String, String> connectorConfig = new HashMap<String, String>();
    // A null value in the chosen map would throw a NullPointerException at toString; none of the
    // three maps holds one.
    for (Map.Entry<String, Object> entry : clientConfig.entrySet()) {
      connectorConfig.put("src.kafka." + entry.getKey(), entry.getValue().toString());
      connectorConfig.put("dest.kafka." + entry.getKey(), entry.getValue().toString());
    }
    // These keys are added after the loop, so they replace any entry with the same key copied from
    // the client map; only the source side gets the offset reset.
    connectorConfig.put("topic.whitelist", WHITELIST_TOPIC);
    connectorConfig.put("src.kafka.auto.offset.reset", "latest");

    return connectorConfig;
  }

  /**
   * Returns the shared static map itself, not a copy, so changes a caller makes to the result also
   * change the constant.
   */
  public static Map<String, Object> getConfig(
      ConfigType type,
      String kafkaHost,
      int kafkaPort
  ) {
    Map<String, Object> clientConfig;
    // A null type throws a NullPointerException from the switch.
    switch (type) {
      case BAD_SASL:
        clientConfig = BAD_SASL_CLIENT_CONFIG;
        break;
      case SASL_ACL:
        clientConfig = ACL_CLIENT_CONFIG;
        break;
      case UNSECURE:
      default:
        clientConfig = UNSECURE_CLIENT_CONFIG;
    }
    // Example: ("localhost", 9092) stores "localhost:9092", replacing the address that was in the
    // map before.
    clientConfig.put("bootstrap.servers", kafkaHost + ":" + kafkaPort);
    return clientConfig;
  }
}
