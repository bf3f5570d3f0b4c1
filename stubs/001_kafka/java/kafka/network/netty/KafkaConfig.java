// Stand-in for the broker's configuration (broker machinery that can't be had here): Kafka's broker
// config with the broker's own getters the Netty listener reads. The settings that a line of the
// listener names are parsed here; the others keep the fixed values below. Listener settings
// include the broker's own ones, which Kafka's definition doesn't know.
package kafka.network.netty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.RequestLogFilter;

public class KafkaConfig extends kafka.server.KafkaConfig {

  private static final ConfigDef BROKER_CONFIG = new ConfigDef()
      .define("confluent.broker.crp.enabled", ConfigDef.Type.BOOLEAN, false, ConfigDef.Importance.LOW,
          "Whether client request policies are delivered to the edge")
      .define("confluent.broker.to.edge.crp.lkc.denylist", ConfigDef.Type.LIST, "", ConfigDef.Importance.LOW,
          "Logical clusters whose policies are not delivered")
      .define("confluent.request.pipelining.connection.produce.bytes.enable", ConfigDef.Type.BOOLEAN, false,
          ConfigDef.Importance.LOW, "Whether produce requests in flight are bounded by their bytes")
      .define("confluent.request.pipelining.connection.produce.max.bytes", ConfigDef.Type.LONG, 1048576L,
          ConfigDef.Importance.LOW, "Bytes of produce requests in flight per connection")
      .define("confluent.request.pipelining.connection.produce.max.requests", ConfigDef.Type.INT, 5,
          ConfigDef.Importance.LOW, "Produce requests in flight per connection");

  private final Map<String, Object> brokerValues;

  public KafkaConfig(Map<?, ?> props) {
    super(props);
    this.brokerValues = BROKER_CONFIG.parse(originals());
  }

  public static String ProxyProtocolVersionProp() {
    return "confluent.proxy.protocol.version";
  }

  @Override
  public Map<String, Object> valuesWithPrefixOverride(String prefix) {
    Map<String, Object> values = new HashMap<>(originals());
    values.putAll(originalsWithPrefix(prefix));
    values.putAll(super.valuesWithPrefixOverride(prefix));
    return values;
  }

  /** The broker's own settings are kept on this config. */
  public KafkaConfig confluentConfig() {
    return this;
  }

  public boolean brokerCrpEnabled() {
    return (Boolean) brokerValues.get("confluent.broker.crp.enabled");
  }

  @SuppressWarnings("unchecked")
  public List<String> brokerToEdgeCrpLkcDenylist() {
    return (List<String>) brokerValues.get("confluent.broker.to.edge.crp.lkc.denylist");
  }

  public boolean requestPipeliningConnectionProduceBytesEnable() {
    return (Boolean) brokerValues.get("confluent.request.pipelining.connection.produce.bytes.enable");
  }

  public long requestPipeliningConnectionProduceMaxBytes() {
    return (Long) brokerValues.get("confluent.request.pipelining.connection.produce.max.bytes");
  }

  public int requestPipeliningConnectionProduceMaxRequests() {
    return (Integer) brokerValues.get("confluent.request.pipelining.connection.produce.max.requests");
  }

  /** One request in flight per connection, as Kafka's socket server has it. */
  public int requestPipeliningMaxInFlightRequestsPerConnection() {
    return 1;
  }

  public boolean tenantLatencyMetricEnabled() {
    return false;
  }

  public boolean trackTenantIDPerIP() {
    return false;
  }

  public boolean trackAPIKeyPerIP() {
    return false;
  }

  public int trackIpMappingMaxSize() {
    return 0;
  }

  /** No limit on the stream operations that wait for a delay at once. */
  public int maxDelayedOperations() {
    return 0;
  }

  public Set<ApiKeys> idlenessIgnoredApiKeys() {
    return Set.of();
  }

  public Set<ApiKeys> boundedRequestApiKeys() {
    return Set.of();
  }

  public int boundedRequestMaxBytes() {
    return Integer.MAX_VALUE;
  }

  /** No detailed request audit log is kept here. */
  public RequestLogFilter newDetailedRequestAuditLogFilter() {
    return null;
  }
}
