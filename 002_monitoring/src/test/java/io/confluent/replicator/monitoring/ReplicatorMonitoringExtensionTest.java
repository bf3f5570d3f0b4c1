/*
 * Starts one embedded Connect worker that loads ReplicatorMonitoringExtension as a REST extension,
 * with one Kafka cluster serving as both source and destination, and reads the extension's
 * WorkerMetrics and ReplicatorMetrics resources as JSON decoded by Jackson into the entity
 * classes. The class setup runs first and fixes the state every test reads: it creates topics,
 * produces six records, records the cluster id, starts four connectors and waits until the two
 * copying ones report zero lag on both partitions before pausing one. get is the shared path from
 * a resource name to a decoded entity.
 */
package io.confluent.replicator.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.replicator.monitoring.entities.Connector;
import io.confluent.replicator.monitoring.entities.Metric;
import io.confluent.replicator.monitoring.entities.ReplicatorMetrics;
import io.confluent.replicator.monitoring.entities.Task;
import io.confluent.replicator.monitoring.entities.WorkerMetrics;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.connect.converters.ByteArrayConverter;
import org.apache.kafka.connect.runtime.SampleSourceConnector;
import org.apache.kafka.connect.runtime.rest.entities.CreateConnectorRequest;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.apache.kafka.test.TestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both resources through a Connect worker that loads the extension, with stand-in replicator connectors copying
 * two partitions: "copy" keeps running, "copy-paused" copied and was then paused, "idle" runs on an empty topic, and
 * "other" is of another class.
 */
public class ReplicatorMonitoringExtensionTest {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Set in startWorkerAndCopy and read by every test and helper, including replicator, which needs
   * its bootstrap servers.
   */
  private static EmbeddedConnectCluster connect;
  private static String clusterId;

  @BeforeClass
  public static void startWorkerAndCopy() throws Exception {
    // rest.extension.classes makes the worker load the extension under test; byte-array converters
    // pass record keys and values through unchanged.
    connect = new EmbeddedConnectCluster.Builder().name("monitoring").numWorkers(1).workerProps(new HashMap<>(Map.of(
        "rest.extension.classes", ReplicatorMonitoringExtension.class.getName(),
        "plugin.discovery", "hybrid_warn",
        "key.converter", ByteArrayConverter.class.getName(),
        "value.converter", ByteArrayConverter.class.getName()))).build();
    connect.start();
    // Each topic gets two partitions; empty never receives records, so the idle connector has
    // nothing to copy.
    for (String topic : List.of("src", "dst", "dst2", "empty")) {
      connect.kafka().createTopic(topic, 2);
    }
    // i % 2 alternates partitions: k0, k2 and k4 go to partition 0 and k1, k3 and k5 to partition
    // 1.
    for (int i = 0; i < 6; i++) {
      connect.kafka().produce("src", i % 2, "k" + i, "v" + i);
    }
    try (Admin admin = connect.kafka().createAdminClient()) {
      // Source and destination are this one cluster, so the same id is expected on both sides.
      clusterId = admin.describeCluster().clusterId().get();
    }
    connect.configureConnector("copy", replicator("src", "dst"));
    connect.configureConnector("copy-paused", replicator("src", "dst2"));
    connect.configureConnector("idle", replicator("empty", "dst"));
    // Created in the STOPPED state with another connector class, so ReplicatorMetrics is expected
    // to leave it out.
    connect.configureConnector(new CreateConnectorRequest("other",
        Map.of("connector.class", SampleSourceConnector.class.getName(), "required", "x"),
        CreateConnectorRequest.InitialState.STOPPED));
    for (String name : List.of("copy", "copy-paused")) {
      // Polls WorkerMetrics for up to 60 seconds until caughtUp holds for the connector.
      TestUtils.waitForCondition(() -> caughtUp(get("WorkerMetrics/" + name, WorkerMetrics.class)), 60_000,
          name + " did not copy both partitions");
    }
    // Pausing only after the copy finished leaves copy-paused with copied data; the tests then
    // expect its paused task to report no metrics.
    connect.pauseConnector("copy-paused");
    connect.assertions().assertConnectorAndExactlyNumTasksArePaused("copy-paused", 1, "not paused");
    // idle must be running so that its empty metrics are checked for a running task.
    connect.assertions().assertConnectorAndExactlyNumTasksAreRunning("idle", 1, "not running");
  }

  @AfterClass
  public static void stopWorker() {
    connect.stop();
  }

  @Test
  public void workerMetricsReportOneMetricPerCopiedPartitionOfTheConnectorOnly() throws Exception {
    WorkerMetrics metrics = get("WorkerMetrics/copy", WorkerMetrics.class);

    assertEquals("copy", metrics.connectorName);
    assertEquals(clusterId, metrics.srcClusterId);
    assertEquals(clusterId, metrics.destClusterId);
    // copy-paused-0 has MBeans too, and its name starts with "copy".
    assertEquals(1, metrics.tasks.size());
    // Here the task id is the connector name with the task number, copy-0, while ReplicatorMetrics
    // reports the bare number 0.
    assertEquals("copy-0", metrics.tasks.get(0).id);
    assertCaughtUpCopyOf(metrics.tasks.get(0), "dst");
  }

  @Test
  public void replicatorMetricsListReplicatorConnectorsWithTheirTasks() throws Exception {
    Map<String, Connector> connectors = get("ReplicatorMetrics", ReplicatorMetrics.class).connectors.stream()
        .collect(Collectors.toMap(c -> c.name, c -> c));
    // other is missing because its class is not the replicator connector class.
    assertEquals(Set.of("copy", "copy-paused", "idle"), connectors.keySet());

    Connector copy = connectors.get("copy");
    // Both bootstrap values come from the config built by replicator, which uses this cluster for
    // both sides.
    assertEquals(connect.kafka().bootstrapServers(), copy.srcClusterBootstrapServers);
    assertEquals(connect.kafka().bootstrapServers(), copy.destClusterBootstrapServers);
    assertEquals(clusterId, copy.srcClusterId);
    assertEquals(clusterId, copy.destClusterId);
    assertEquals(1, copy.tasks.size());
    Task running = copy.tasks.get(0);
    assertEquals("0", running.id);
    assertEquals("RUNNING", running.state);
    // The worker id depends on the embedded worker's address, so only its presence is checked.
    assertNotNull(running.workerId);
    assertCaughtUpCopyOf(running, "dst");

    assertTaskWithoutMetrics(connectors.get("copy-paused"), "PAUSED");
    // A running task that has copied nothing has no MBeans yet.
    assertTaskWithoutMetrics(connectors.get("idle"), "RUNNING");
  }

  @Test
  public void anHttpErrorFromTheWorkerMapsThroughHttpStatusCodeMapper() throws Exception {
    // The request's headers are passed on to the worker, whose resources consume JSON only.
    HttpURLConnection con = (HttpURLConnection) new URL(connect.endpointForResource("ReplicatorMetrics"))
        .openConnection();
    con.setRequestProperty("Content-Type", "text/plain");

    // 415 is Unsupported Media Type, the worker's answer to a text/plain request, and it must
    // reach the client as the response status.
    assertEquals(415, con.getResponseCode());
    try (InputStream error = con.getErrorStream()) {
      // The error body must carry the worker's message, not only its status code.
      assertTrue(new String(error.readAllBytes(), StandardCharsets.UTF_8)
          .contains("Client posted media type not supported"));
    }
  }

  /**
   * Config for a replicator connector copying one topic within the same cluster; RegexRouter
   * renames each record's topic from srcTopic to destTopic, with the source topic name as the
   * whole regex.
   */
  private static Map<String, String> replicator(String srcTopic, String destTopic) {
    Map<String, String> config = new HashMap<>();
    config.put("connector.class", "io.confluent.connect.replicator.ReplicatorSourceConnector");
    // One task, so each connector reports exactly task 0.
    config.put("tasks.max", "1");
    config.put("topic.whitelist", srcTopic);
    config.put("src.kafka.bootstrap.servers", connect.kafka().bootstrapServers());
    config.put("dest.kafka.bootstrap.servers", connect.kafka().bootstrapServers());
    config.put("transforms", "rename");
    config.put("transforms.rename.type", "org.apache.kafka.connect.transforms.RegexRouter");
    config.put("transforms.rename.regex", srcTopic);
    config.put("transforms.rename.replacement", destTopic);
    return config;
  }

  private static boolean caughtUp(WorkerMetrics metrics) {
    // Exactly one task with two metrics, one per source partition, each with zero lag; signum
    // compares value only, while BigDecimal.equals also compares scale.
    return metrics.tasks.size() == 1 && metrics.tasks.get(0).metrics.size() == 2
        && metrics.tasks.get(0).metrics.stream().allMatch(m -> m.messageLag.signum() == 0);
  }

  private static void assertCaughtUpCopyOf(Task task, String destTopic) {
    // Metrics must cover exactly partitions 0 and 1 of src, no more and no fewer.
    assertEquals(Set.of(0, 1), task.metrics.stream().map(m -> m.srcPartition).collect(Collectors.toSet()));
    for (Metric metric : task.metrics) {
      assertEquals("src", metric.srcTopic);
      assertEquals(destTopic, metric.destTopic);
      // BigDecimal.equals also checks scale, so a lag decoded as 0.0 would fail here even though
      // caughtUp accepted it.
      assertEquals(BigDecimal.ZERO, metric.messageLag);
      // Throughput must be above zero after the copied records.
      assertTrue(metric.throughput.signum() > 0);
    }
  }

  private static void assertTaskWithoutMetrics(Connector connector, String state) {
    assertEquals(1, connector.tasks.size());
    assertEquals("0", connector.tasks.get(0).id);
    assertEquals(state, connector.tasks.get(0).state);
    // isEmpty requires metrics to be an empty list; a null list would throw here.
    assertTrue(connector.tasks.get(0).metrics.isEmpty());
  }

  private static <T> T get(String resource, Class<T> type) throws Exception {
    // executeGet returns the response body as text, which the shared mapper decodes into the
    // requested entity type.
    return MAPPER.readValue(connect.executeGet(connect.endpointForResource(resource)), type);
  }
}
