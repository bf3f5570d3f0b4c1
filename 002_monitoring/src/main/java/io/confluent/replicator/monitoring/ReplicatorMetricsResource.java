/*
 * Builds a JSON report of replicator connectors by walking the Connect REST API and the workers'
 * metrics endpoints. For each connector name, it fetches the config, task configs and each task's
 * status through the provider. A running task is then matched against the metrics its worker
 * reports. Connectors whose config fetch throws, or whose class is not the replicator source
 * connector, are left out. The provider lives in a field across requests and is refreshed with
 * each request's URIs and headers, and the handler is synchronized so concurrent requests do not
 * swap that shared state mid-run.
 */
package io.confluent.replicator.monitoring;

import io.confluent.replicator.monitoring.connect.ConnectorDetailsProvider;
import io.confluent.replicator.monitoring.entities.Connector;
import io.confluent.replicator.monitoring.entities.ReplicatorMetrics;
import io.confluent.replicator.monitoring.entities.Task;
import io.confluent.replicator.monitoring.entities.WorkerMetrics;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/ReplicatorMetrics")
@Produces(MediaType.APPLICATION_JSON)
public class ReplicatorMetricsResource {

  /**
   * Null until the first request creates it in setupConnectorDetailsProvider, unless one is
   * injected through the setter first.
   */
  private ConnectorDetailsProvider connectorDetailsProvider = null;

  @GET
  public synchronized ReplicatorMetrics getReplicatorMetrics(
      @Context ContainerRequestContext requestContext
  ) throws IOException {
    ReplicatorMetrics replicatorMetrics = new ReplicatorMetrics();
    // Must run before any provider call so every lookup goes to this request's base URI and
    // carries its headers.
    setupConnectorDetailsProvider(requestContext);

    // fetch the connector information from the connect worker
    // use their worker metrics resource to fetch their task information
    List<String> connectorNames = connectorDetailsProvider.getConnectorNames();
    for (String connectorName : connectorNames) {

      Map<String, String> connectorConfigs;
      try {
        connectorConfigs = connectorDetailsProvider.getConnectorConfig(connectorName);
      } catch (Exception e) {
        // A connector whose config cannot be read is dropped from the report rather than failing
        // the whole request.
        continue;
      }

      if (connectorConfigs.get("connector.class").equals(
          "io.confluent.connect.replicator.ReplicatorSourceConnector"
      )) {
        // Per-connector cache keyed "connectorName-connectTaskId", filled by getOrFetchTask with
        // the worker's tasks after their ids are translated.
        Map<String, Task> fetchedTasks = new HashMap<>();
        Connector connector = new Connector(
            connectorName,
            connectorConfigs.get("src.kafka.bootstrap.servers"),
            connectorConfigs.get("dest.kafka.bootstrap.servers")
        );

        Map<String, Map<String, String>> taskConfigs =
            connectorDetailsProvider.getTaskConfigs(connectorName);
        // Lets a worker's replicator task ids be turned into the Connect task ids used as keys
        // below.
        Map<String, String> taskIdMappings = mapConnectTaskIdsToReplicator(taskConfigs);

        for (String taskId : taskConfigs.keySet()) {
          Map<String, String> taskStatus = connectorDetailsProvider.getTaskStatus(
              connectorName,
              taskId
          );

          // Non-running tasks skip the worker call and are reported with id, worker and state
          // only, with no metrics.
          if (!taskStatus.get("state").equals("RUNNING")) {
            Task nonRunningTask = new Task(
                taskId,
                taskStatus.get("worker_id"),
                taskStatus.get("state")
            );
            connector.addTask(nonRunningTask);
            continue;
          }

          // The worker_id from the status is used as the host part of the worker's metrics URL.
          WorkerMetrics workerMetrics = connectorDetailsProvider.getWorkerMetrics(
              taskStatus.get("worker_id"),
              connectorName
          );
          Task task = getOrFetchTask(
              workerMetrics.tasks,
              fetchedTasks,
              connectorName,
              taskId,
              taskIdMappings,
              taskStatus.get("worker_id")
          );

          // Tasks from worker metrics carry a null state, so the state from the Connect status is
          // filled in here.
          task.state = taskStatus.get("state");
          connector.addTask(task);
          // Each running task overwrites the cluster ids, so the last task's worker decides them.
          connector.srcClusterId = workerMetrics.srcClusterId;
          connector.destClusterId = workerMetrics.destClusterId;
        }
        replicatorMetrics.addConnector(connector);
      }
    }

    return replicatorMetrics;
  }

  private void setupConnectorDetailsProvider(
      @Context ContainerRequestContext requestContext
  ) {
    if (connectorDetailsProvider == null) {
      connectorDetailsProvider = new ConnectorDetailsProvider(requestContext);
    } else {
      connectorDetailsProvider.setRequestUris(requestContext);
      connectorDetailsProvider.setHeaders(requestContext.getHeaders());
    }
  }

  /**
   * Puts both directions into one map, so a single lookup works from either side: Connect task "0"
   * with task.id "rep-0" gives {"0"→"rep-0", "rep-0"→"0"}. A Connect id equal to some other task's
   * task.id would overwrite an entry.
   */
  private Map<String, String> mapConnectTaskIdsToReplicator(
      Map<String, Map<String, String>> taskConfigs
  ) {
    Map<String, String> taskMappings = new HashMap<>();
    for (String connectTaskId: taskConfigs.keySet()) {
      taskMappings.put(connectTaskId, taskConfigs.get(connectTaskId).get("task.id"));
      taskMappings.put(taskConfigs.get(connectTaskId).get("task.id"), connectTaskId);
    }

    return taskMappings;
  }

  /**
   * On a cache miss, renames every task in the worker's list in place from its replicator id to
   * the Connect id, stamps the worker id, and caches each under "connectorName-id". Example:
   * worker task "rep-0" maps to "0" and is stored as "conn-0", which the lookup for connectTaskId
   * "0" then finds.
   */
  private Task getOrFetchTask(
      List<Task> tasks,
      Map<String, Task> fetchedTasks,
      String connectorName,
      String connectTaskId,
      Map<String, String> taskMappings,
      String workerId
  ) throws IOException {
    if (!fetchedTasks.containsKey(connectorName + "-" + connectTaskId)) {
      for (Task task : tasks) {
        String mappedTaskId = taskMappings.get(task.id);
        task.id = mappedTaskId;
        task.workerId = workerId;
        fetchedTasks.put(connectorName + "-" + task.id, task);
      }
    }

    // If the worker reported no metrics for this task, a bare Task with the given worker and no
    // state is returned instead.
    return fetchedTasks.getOrDefault(connectorName + "-" + connectTaskId,
        new Task(connectTaskId, workerId, null));
  }

  /**
   * An injected provider is kept; setupConnectorDetailsProvider then only refreshes its URIs and
   * headers instead of creating a new one.
   */
  public void setConnectorDetailsProvider(ConnectorDetailsProvider connectorDetailsProvider) {
    this.connectorDetailsProvider = connectorDetailsProvider;
  }
}
