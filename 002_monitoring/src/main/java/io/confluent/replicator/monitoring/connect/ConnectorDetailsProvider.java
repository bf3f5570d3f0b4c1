/*
 * HTTP client for the Connect REST API and for the workers' metrics endpoints, used by the
 * replicator metrics resource. From the incoming request it takes the scheme, the base URI and the
 * headers, and it forwards those headers on every outgoing GET. Connector and task lookups go to
 * the base URI, while worker metrics go to the given worker host with the same scheme. Responses
 * are parsed with Jackson into string maps or WorkerMetrics. doRequest hands back the body only
 * for status 200, and any other status becomes an exception from HttpStatusCodeMapper.
 */
package io.confluent.replicator.monitoring.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.replicator.monitoring.entities.WorkerMetrics;
import io.confluent.replicator.monitoring.util.HttpStatusCodeMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedMap;

public class ConnectorDetailsProvider {

  /**
   * Defaults that the constructor always replaces from the request context.
   */
  private String urlPrefix = "http://";
  private Map<String, String> headers = new HashMap<>();
  private String baseUri = "http://localhost:8083";

  public ConnectorDetailsProvider(ContainerRequestContext requestContext) {
    setRequestUris(requestContext);
    setHeaders(requestContext.getHeaders());
  }

  public void setRequestUris(ContainerRequestContext requestContext) {
    urlPrefix = requestContext.getUriInfo().getRequestUri().getScheme() + "://";
    // Paths are appended without a separator, so baseUri must end with "/" for URLs like baseUri +
    // "connectors" to be valid.
    baseUri = requestContext.getUriInfo().getBaseUri().toString();
  }

  public void setHeaders(MultivaluedMap<String, String> headers) {
    // Cleared first so headers from an earlier request are not sent with the next one.
    this.headers.clear();
    for (Map.Entry<String, List<String>> header: headers.entrySet()) {
      // Multi-valued headers are collapsed into one comma-joined value, e.g. ["a", "b"] becomes
      // "a,b".
      this.headers.put(header.getKey(), String.join(",", header.getValue()));
    }
  }

  public WorkerMetrics getWorkerMetrics(String workerUrl, String connectorName) throws IOException {
    String metricsUrl = urlPrefix + workerUrl
        + "/WorkerMetrics/" + connectorName;
    ObjectMapper mapper = new ObjectMapper();
    return (mapper.readValue(this.doRequest(metricsUrl), WorkerMetrics.class));
  }

  public List<String> getConnectorNames() throws IOException {
    String connectorsUrl = baseUri + "connectors";
    ObjectMapper mapper = new ObjectMapper();
    // The connectors endpoint returns a JSON array of names, each read with asText.
    JsonNode connectorsNode = mapper.readTree(this.doRequest(connectorsUrl));

    List<String> connectors = new ArrayList<>();
    for (JsonNode connector: connectorsNode) {
      connectors.add(connector.asText());
    }
    return connectors;
  }

  public Map<String, String> getConnectorConfig(String connectorName) throws IOException {
    String connectorConfigUrl = baseUri + "connectors/" + connectorName;
    ObjectMapper mapper = new ObjectMapper();
    JsonNode configNode = mapper.readTree(this.doRequest(connectorConfigUrl)).get("config");
    Map<String, String> connectorConfig = new HashMap<>();
    // Only the "config" object is kept, with every value flattened to text.
    configNode.fieldNames().forEachRemaining(f -> connectorConfig.put(f, configNode.get(f).asText()));
    return connectorConfig;
  }

  public Map<String, String> getTaskStatus(String connectorName, String taskId)
      throws IOException {
    String taskStatusUrl = baseUri + "connectors/" + connectorName
        + "/tasks/" + taskId + "/status";
    ObjectMapper mapper = new ObjectMapper();
    JsonNode statusNode = mapper.readTree(this.doRequest(taskStatusUrl));
    Map<String, String> taskStatus = new HashMap<>();
    statusNode.fieldNames().forEachRemaining(f ->
        taskStatus.put(f, statusNode.get(f).asText()));
    return taskStatus;
  }

  public Map<String, Map<String, String>> getTaskConfigs(String connectorName) throws IOException {
    String connectorTasksUrl = baseUri + "connectors/" + connectorName + "/tasks";
    ObjectMapper mapper = new ObjectMapper();
    JsonNode tasksNode = mapper.readTree(this.doRequest(connectorTasksUrl));
    Map<String, Map<String, String>> taskConfigs = new HashMap<>();

    for (JsonNode taskNode: tasksNode) {
      // Each task's id is an object whose "task" field becomes the map key, the same id later used
      // in the task status URL.
      String id = taskNode.get("id").get("task").asText();
      Map<String, String> taskConfig = new HashMap<>();
      JsonNode configNode = taskNode.get("config");
      configNode.fieldNames().forEachRemaining(f ->
          taskConfig.put(f, configNode.get(f).asText()));
      taskConfigs.put(id, taskConfig);
    }

    return taskConfigs;
  }

  private InputStream doRequest(String url) throws IOException {
    URL workerUrl = new URL(url);
    System.out.println("Fetching from:" + url);
    HttpURLConnection con = (HttpURLConnection) workerUrl.openConnection();
    con.setRequestMethod("GET");

    for (Map.Entry<String, String> header: headers.entrySet()) {
      con.setRequestProperty(header.getKey(), header.getValue());
    }

    con.setDoOutput(true);

    // getResponseCode sends the request and waits for the reply.
    int responseCode = con.getResponseCode();

    if (responseCode == 200) {
      // The caller reads this stream; Jackson's readTree and readValue close it after parsing by
      // default.
      return con.getInputStream();
    }
    con.disconnect();
    // Non-200 responses release the connection and throw, which propagates out of every public
    // fetch method.
    throw HttpStatusCodeMapper.mapStatusCode(responseCode);
  }

}
