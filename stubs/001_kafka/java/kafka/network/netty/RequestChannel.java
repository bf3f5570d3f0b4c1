// Stand-in for the broker's request channel (broker machinery that can't be had here): the queue
// between the Netty listener's streams and the threads that handle requests, and the responses that
// go back to the stream (the ProxyChannel) each request came from. It keeps no request metrics.
package kafka.network.netty;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kafka.metrics.BrokerLoad;

import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.network.ReverseNode;
import org.apache.kafka.common.network.TransferableChannel;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.requests.RequestHeader;

import scala.Function1;
import scala.Option;

public class RequestChannel {

  /** Where the responses to a stream's requests go. */
  public interface ProxyChannel {

    void receiveResponseFromKafka(Response response);
  }

  public interface Response {

    Request request();
  }

  /** A response's bytes, which give the request's buffer back to its pool once released. */
  public static final class Send implements org.apache.kafka.common.network.Send {

    private final Request request;
    private final org.apache.kafka.common.network.Send send;

    public Send(Request request, org.apache.kafka.common.network.Send send) {
      this.request = request;
      this.send = send;
    }

    @Override
    public boolean completed() {
      return send.completed();
    }

    @Override
    public long writeTo(TransferableChannel channel) throws IOException {
      return send.writeTo(channel);
    }

    @Override
    public long size() {
      return send.size();
    }

    public void release() {
      request.releaseBuffer();
    }
  }

  /** A request read from a stream, parsed, with its place in the stream's sequence. */
  public static class Request {

    private final ProxyChannel proxyChannel;
    private final long sequenceId;
    private final RequestContext context;
    private final MemoryPool memoryPool;
    private final AbstractRequest body;
    private ByteBuffer buffer;
    private volatile long responseDequeueTimeNanos = -1L;

    public Request(ProxyChannel proxyChannel, long sequenceId, RequestContext context, MemoryPool memoryPool,
                   ByteBuffer buffer) {
      this.proxyChannel = proxyChannel;
      this.sequenceId = sequenceId;
      this.context = context;
      this.memoryPool = memoryPool;
      this.buffer = buffer;
      this.body = context.parseRequest(buffer).request;
    }

    public RequestContext context() {
      return context;
    }

    public RequestHeader header() {
      return context.header;
    }

    public long sequenceId() {
      return sequenceId;
    }

    public AbstractRequest body() {
      return body;
    }

    public String description() {
      return context.header + " from connection " + context.connectionId;
    }

    public long responseDequeueTimeNanos() {
      return responseDequeueTimeNanos;
    }

    /** The setter under the name the Scala var of the broker's request has. */
    public void responseDequeueTimeNanos_$eq(long nanos) {
      responseDequeueTimeNanos = nanos;
    }

    public synchronized void releaseBuffer() {
      if (buffer != null) {
        memoryPool.release(buffer);
        buffer = null;
      }
    }

    public void updateRequestMetrics(long networkThreadTimeNanos, long responseSendIoTimeNanos, Response response,
                                     Option<BrokerLoad> brokerLoad, Selector.SelectorMetrics sensors,
                                     boolean tenantLatencyMetricEnabled, boolean isDisconnectedClient) {
    }

    @Override
    public String toString() {
      return description();
    }
  }

  public record SendResponse(Request request, Send responseSend, Option<Function1<Send, Object>> onComplete)
      implements Response {
  }

  public record SendResponseAndReverse(Request request, Send responseSend, Option<Function1<Send, Object>> onCompleteCallback,
                                       ReverseNode reverseNode) implements Response {
  }

  /** The request's handling has begun: the stream may read its next request. */
  public record RequestProcessedNotification(Request request) implements Response {
  }

  public record NoOpResponse(Request request) implements Response {
  }

  public record StartThrottlingResponse(Request request) implements Response {
  }

  public record EndThrottlingResponse(Request request) implements Response {
  }

  public record CloseConnectionResponse(Request request) implements Response {
  }

  public record CloseConnectionForSwitchoverResponse(Request request) implements Response {
  }

  private final BlockingQueue<Request> requests;

  public RequestChannel(int queueSize) {
    this.requests = new LinkedBlockingQueue<>(queueSize);
  }

  /** Waits for room in the queue, as the broker's network threads do. */
  public void sendRequest(Request request) {
    try {
      requests.put(request);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while queueing " + request, e);
    }
  }

  /** The next request, or null when none comes within the timeout. */
  public Request receiveRequest(long timeoutMs) throws InterruptedException {
    return requests.poll(timeoutMs, TimeUnit.MILLISECONDS);
  }

  public void sendResponse(Response response) {
    response.request().proxyChannel.receiveResponseFromKafka(response);
  }
}
