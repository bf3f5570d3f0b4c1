// Stand-in for the broker's configuration (broker machinery that can't be had here): Kafka's broker
// config with the broker's own getters for reaching the regional resource manager, which Kafka's
// definition doesn't know. An empty endpoint URL means no resource manager is configured.
package kafka.rm;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class KafkaConfig extends kafka.server.KafkaConfig {

  private static final ConfigDef RM_CONFIG = new ConfigDef()
      .define("confluent.regional.resource.manager.endpoint.url", ConfigDef.Type.STRING, "",
          ConfigDef.Importance.LOW, "Endpoint URL of the regional resource manager")
      .define("confluent.regional.resource.manager.grpc.endpoint.url", ConfigDef.Type.STRING, "",
          ConfigDef.Importance.LOW, "gRPC endpoint URL of the regional resource manager")
      .define("confluent.regional.resource.manager.spire.endpoint.url", ConfigDef.Type.STRING, null,
          ConfigDef.Importance.LOW, "Endpoint URL of the regional resource manager when SPIRE is used")
      .define("confluent.regional.resource.manager.client.scheduler.threads", ConfigDef.Type.INT, 1,
          ConfigDef.Importance.LOW, "Scheduler threads of the resource manager client")
      .define("confluent.regional.resource.manager.spiffe.ids", ConfigDef.Type.LIST, "",
          ConfigDef.Importance.LOW, "SPIFFE ids the resource manager may present")
      .define("confluent.rm.client.spire.enable", ConfigDef.Type.BOOLEAN, false,
          ConfigDef.Importance.LOW, "Whether the resource manager client identifies itself through SPIRE")
      .define("confluent.spire.agent.url", ConfigDef.Type.STRING, "",
          ConfigDef.Importance.LOW, "URL of the SPIRE agent")
      .define("confluent.broker.service.account.id", ConfigDef.Type.STRING, "",
          ConfigDef.Importance.LOW, "Service account of the broker")
      .define("confluent.broker.namespace", ConfigDef.Type.STRING, "",
          ConfigDef.Importance.LOW, "Namespace the broker runs in");

  private final Map<String, Object> rmValues;

  public KafkaConfig(Map<?, ?> props) {
    super(props);
    this.rmValues = RM_CONFIG.parse(originals());
  }

  public String regionalResourceManagerEndpointUrl() {
    return (String) rmValues.get("confluent.regional.resource.manager.endpoint.url");
  }

  public String regionalResourceManagerGrpcEndpointUrl() {
    return (String) rmValues.get("confluent.regional.resource.manager.grpc.endpoint.url");
  }

  public String regionalResourceManagerSpireEndpointUrl() {
    return (String) rmValues.get("confluent.regional.resource.manager.spire.endpoint.url");
  }

  public int regionalResourceManagerClientSchedulerThreads() {
    return (Integer) rmValues.get("confluent.regional.resource.manager.client.scheduler.threads");
  }

  @SuppressWarnings("unchecked")
  public List<String> regionalResourceManagerSpiffeIds() {
    return (List<String>) rmValues.get("confluent.regional.resource.manager.spiffe.ids");
  }

  public boolean rmClientSpireEnable() {
    return (Boolean) rmValues.get("confluent.rm.client.spire.enable");
  }

  public String spireAgentUrl() {
    return (String) rmValues.get("confluent.spire.agent.url");
  }

  public String brokerServiceAccountId() {
    return (String) rmValues.get("confluent.broker.service.account.id");
  }

  public String brokerNamespace() {
    return (String) rmValues.get("confluent.broker.namespace");
  }
}
