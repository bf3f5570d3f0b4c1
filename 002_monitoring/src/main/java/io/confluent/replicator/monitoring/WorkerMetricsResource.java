/*
 * Serves per-connector replicator metrics read from MBeans in this JVM. It queries every bean in
 * the replicator domain and keeps the task metric beans whose task name, minus its last "-"
 * suffix, equals the requested connector. Each kept bean becomes one Metric for one source topic
 * partition, grouped by task name. The groups are then wrapped in Tasks with null worker and
 * state, which the replicator metrics resource fills in. The MBean server comes from a replaceable
 * provider that defaults to the platform server.
 */
package io.confluent.replicator.monitoring;

import io.confluent.replicator.monitoring.entities.Metric;
import io.confluent.replicator.monitoring.entities.Task;
import io.confluent.replicator.monitoring.entities.WorkerMetrics;
import io.confluent.replicator.monitoring.jmx.MBeanServerProvider;
import io.confluent.replicator.monitoring.jmx.PlatformMBeanServerProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

@Path("/WorkerMetrics")
@Produces(MediaType.APPLICATION_JSON)
public class WorkerMetricsResource {

  /**
   * Replaceable through setMBeanServerProvider; defaults to the platform MBean server.
   */
  private MBeanServerProvider mbeanServerProvider = new PlatformMBeanServerProvider();

  @GET
  @Path("{connectorName}")
  public WorkerMetrics getWorkerMetrics(@PathParam("connectorName") String connectorName) {
    WorkerMetrics workerMetrics = new WorkerMetrics(
        connectorName,
        null,
        null
    );

    MBeanServer mbeanServer = this.mbeanServerProvider.getMbeanServer();
    Map<String, List<Metric>> discoveredMetrics = new HashMap<>();

    try {
      for (ObjectName name : mbeanServer.queryNames(
          new ObjectName("confluent.replicator:*"),
          null
      )) {
        // Task names look like "myconn-2"; cutting at the last "-" gives "myconn", so connector
        // "myconn" matches while "myconn-extra-1" yields "myconn-extra" and does not.
        String connectorTaskName = name.getKeyProperty("confluent-replicator-task");
        String type = name.getKeyProperty("type");
        if (type.equals("confluent-replicator-task-metrics")
            && connectorTaskName.substring(0, connectorTaskName.lastIndexOf("-"))
            .equals(connectorName)) {

          String srcClusterId = mbeanServer.getAttribute(
              name, "confluent-replicator-source-cluster").toString();
          String destClusterId = mbeanServer.getAttribute(
              name, "confluent-replicator-destination-cluster").toString();

          // Each matching bean overwrites the cluster ids, so the last bean read sets them.
          workerMetrics.srcClusterId = srcClusterId;
          workerMetrics.destClusterId = destClusterId;

          if (!discoveredMetrics.containsKey(connectorTaskName)) {
            discoveredMetrics.put(connectorTaskName, new ArrayList<>());
          }

          String srcTopicPartition = name
              .getKeyProperty("confluent-replicator-task-topic-partition");

          // Splitting at the last "-" keeps dashes in topic names: "orders-eu-3" gives topic
          // "orders-eu" and partition "3".
          String srcTopic = srcTopicPartition
              .substring(0, srcTopicPartition.lastIndexOf("-"));

          String srcPartition = srcTopicPartition
              .substring(srcTopicPartition.lastIndexOf("-") + 1);

          String destTopic = mbeanServer.getAttribute(
              name, "confluent-replicator-destination-topic-name").toString();

          String messageLag = mbeanServer.getAttribute(
              name, "confluent-replicator-task-topic-partition-message-lag").toString();

          String throughput = mbeanServer.getAttribute(
              name, "confluent-replicator-task-topic-partition-throughput").toString();

          String latency = mbeanServer.getAttribute(
              name, "confluent-replicator-task-topic-partition-latency").toString();

          // The timestamp is collection time, not bean time; the attributes are parsed from their
          // string form, so a non-numeric value throws and ends in the WebApplicationException
          // below.
          Metric metric = new Metric(
              System.currentTimeMillis(),
              new BigDecimal(throughput),
              new BigDecimal(messageLag),
              new BigDecimal(latency),
              srcTopic,
              Integer.valueOf(srcPartition),
              destTopic
          );

          discoveredMetrics.get(connectorTaskName).add(metric);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, whether from a missing attribute, malformed name or parse error, aborts the
      // whole response rather than skipping one bean.
      throw new WebApplicationException(e);
    }

    // A connector with no matching beans on this worker yields an empty task list and null cluster
    // ids.
    for (String taskId : discoveredMetrics.keySet()) {
      Task task = new Task(taskId, null, null);
      for (Metric metric : discoveredMetrics.get(taskId)) {
        task.addMetric(metric);
      }
      workerMetrics.addTask(task);
    }

    return workerMetrics;
  }

  public void setMBeanServerProvider(MBeanServerProvider mbeanServerProvider) {
    this.mbeanServerProvider = mbeanServerProvider;
  }


}
