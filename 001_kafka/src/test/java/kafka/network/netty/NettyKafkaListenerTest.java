package kafka.network.netty;

import static org.junit.Assert.assertEquals;

import io.confluent.k2proxy.policy.PolicyCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.message.ApiMessageType.ListenerType;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.ListenerProtocol;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.token.delegation.internals.DelegationTokenCache;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.security.CredentialProvider;
import org.apache.kafka.server.SimpleApiVersionManager;
import org.apache.kafka.server.common.FinalizedFeatures;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.After;
import org.junit.Test;

/** The Netty listener on 127.0.0.1, with the stand-in request handling of one node behind it. */
public class NettyKafkaListenerTest {

  private static final String CLUSTER_ID = "cluster-1";

  private NettyKafkaListener listener;
  private SingleNodeRequestHandler requestHandler;
  private ConnectionQuotas connectionQuotas;
  private int port;

  /** Starts the listener with the broker settings and listener settings on top of the defaults. */
  private void start(ListenerProtocol protocol, Map<String, Object> brokerProps, Map<String, Object> listenerConfigs,
                     PolicyCache policyCache) throws Exception {
    Map<String, Object> props = new HashMap<>(Map.of(
        "process.roles", "broker",
        "node.id", "1",
        "controller.quorum.bootstrap.servers", "127.0.0.1:9093",
        "controller.listener.names", "CONTROLLER",
        "listeners", "INTERNAL://127.0.0.1:0",
        "listener.security.protocol.map", "INTERNAL:PLAINTEXT,CONTROLLER:PLAINTEXT",
        "inter.broker.listener.name", "INTERNAL",
        "log.dirs", System.getProperty("java.io.tmpdir")));
    props.putAll(brokerProps);
    KafkaConfig config = new KafkaConfig(props);
    SimpleApiVersionManager apiVersionManager = new SimpleApiVersionManager(ListenerType.BROKER, true,
        () -> FinalizedFeatures.fromMetadataVersion(MetadataVersion.latestProduction()));
    RequestChannel requestChannel = new RequestChannel(100);
    connectionQuotas = new ConnectionQuotas(config);
    listener = new NettyKafkaListener(1, new Endpoint("INTERNAL", SecurityProtocol.PLAINTEXT, "127.0.0.1", 0), config,
        Time.SYSTEM, requestChannel, Optional.empty(), new Metrics(),
        new CredentialProvider(List.of(), new DelegationTokenCache(List.of())), MemoryPool.NONE, apiVersionManager,
        connectionQuotas, null, null, null, null, Optional.empty(), List.of(), protocol, null, Optional.empty(),
        policyCache);
    Map<String, Object> configs = new HashMap<>(Map.of("confluent.protocol.netty.num.worker.threads", 1));
    configs.putAll(listenerConfigs);
    listener.configure(configs);
    listener.start();
    port = listener.localPort();
    requestHandler = new SingleNodeRequestHandler(requestChannel, apiVersionManager, CLUSTER_ID,
        new Node(1, "127.0.0.1", port));
  }

  @After
  public void tearDown() throws Exception {
    if (requestHandler != null) {
      requestHandler.close();
    }
    if (listener != null) {
      listener.close();
    }
  }

  @Test
  public void stockAdminClientDescribesTheClusterInSocketMode() throws Exception {
    start(ListenerProtocol.KAFKA_NETTY, Map.of(), Map.of(), null);
    try (Admin admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:" + port))) {
      DescribeClusterResult cluster = admin.describeCluster();
      Collection<Node> nodes = cluster.nodes().get(30, TimeUnit.SECONDS);
      assertEquals(List.of(new Node(1, "127.0.0.1", port)), List.copyOf(nodes));
      assertEquals(CLUSTER_ID, cluster.clusterId().get(30, TimeUnit.SECONDS));
    }
  }
}
