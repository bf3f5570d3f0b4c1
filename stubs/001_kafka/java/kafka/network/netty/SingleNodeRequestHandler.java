// Stand-in for the broker's request handling (broker machinery that can't be had here): a thread
// that takes each request the Netty listener submits to the request channel and answers
// ApiVersions, Metadata and DescribeCluster for one node, through the listener's response path.
// Other requests get an UNSUPPORTED_VERSION error.
package kafka.network.netty;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.Node;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.message.DescribeClusterResponseData;
import org.apache.kafka.common.message.MetadataResponseData.MetadataResponseTopic;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.DescribeClusterResponse;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.server.ApiVersionManager;

import scala.Option;

public class SingleNodeRequestHandler implements AutoCloseable {

  private final RequestChannel requestChannel;
  private final ApiVersionManager apiVersionManager;
  private final String clusterId;
  private final Node node;
  private final Thread thread;
  private volatile boolean running = true;

  public SingleNodeRequestHandler(RequestChannel requestChannel, ApiVersionManager apiVersionManager, String clusterId,
                                  Node node) {
    this.requestChannel = requestChannel;
    this.apiVersionManager = apiVersionManager;
    this.clusterId = clusterId;
    this.node = node;
    this.thread = new Thread(this::run, "single-node-request-handler");
    thread.start();
  }

  private void run() {
    while (running) {
      try {
        RequestChannel.Request request = requestChannel.receiveRequest(100);
        if (request != null) {
          handle(request);
        }
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private void handle(RequestChannel.Request request) {
    requestChannel.sendResponse(new RequestChannel.RequestProcessedNotification(request));
    short version = request.header().apiVersion();
    // No authorization is checked and every response reports a throttle time of 0, whereas Kafka's
    // broker authorizes requests against its ACLs and reports quota throttling.
    AbstractResponse response = switch (request.header().apiKey()) {
      case API_VERSIONS -> apiVersionManager.apiVersionResponse(0, version < 4);
      // Each topic named comes back unknown and none is ever created, though Kafka's broker can
      // create a missing topic when auto-creation is on and the request allows it.
      case METADATA -> MetadataResponse.prepareResponse(version, 0, List.of(node), clusterId, node.id(),
          unknownTopics((MetadataRequest) request.body()), MetadataResponse.AUTHORIZED_OPERATIONS_OMITTED);
      case DESCRIBE_CLUSTER -> {
        DescribeClusterResponseData data = new DescribeClusterResponseData().setClusterId(clusterId)
            .setControllerId(node.id());
        data.brokers().add(new DescribeClusterResponseData.DescribeClusterBroker().setBrokerId(node.id())
            .setHost(node.host()).setPort(node.port()).setRack(node.rack()));
        yield new DescribeClusterResponse(data);
      }
      default -> request.body().getErrorResponse(0,
          new UnsupportedVersionException(request.header().apiKey() + " is not answered here"));
    };
    requestChannel.sendResponse(new RequestChannel.SendResponse(request,
        new RequestChannel.Send(request, request.context().buildResponseSend(response)), Option.empty()));
  }

  /** This node hosts no topics: each one asked for is unknown. */
  private static List<MetadataResponseTopic> unknownTopics(MetadataRequest request) {
    if (request.data().topics() == null) {
      return List.of();
    }
    return request.data().topics().stream()
        .map(topic -> new MetadataResponseTopic().setName(topic.name()).setTopicId(topic.topicId())
            .setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code()))
        .collect(Collectors.toList());
  }

  @Override
  public void close() throws InterruptedException {
    running = false;
    thread.join(5000);
  }
}
