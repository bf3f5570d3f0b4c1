/*
 * Runs a subclass of the xDS client against a loopback gRPC server that has one bidirectional
 * Struct method. Each message carries a "kind" field: the server records the kind of every request
 * in a queue and answers the initial request with "good", and the client's handler acks good
 * responses and nacks all others. The first test follows the sequence initial, ack, nack, then a
 * server error that forces a restart on a new channel; the second only builds a client.
 */
package io.confluent.k2proxy.common.grpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.kafka.common.utils.internals.ExponentialBackoff;
import org.apache.kafka.common.utils.internals.LogContext;
import org.junit.After;
import org.junit.Test;

/** An xDS-style client on a bidirectional stream to a loopback gRPC server. */
public class XdsGrpcClientTest {

  /**
   * Both marshallers use Struct, and the full method name must match the "test.Discovery" service
   * that the server registers.
   */
  private static final MethodDescriptor<Struct, Struct> STREAM = MethodDescriptor.<Struct, Struct>newBuilder()
      .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
      .setFullMethodName("test.Discovery/Stream")
      .setRequestMarshaller(ProtoUtils.marshaller(Struct.getDefaultInstance()))
      .setResponseMarshaller(ProtoUtils.marshaller(Struct.getDefaultInstance()))
      .build();

  /**
   * Holds the kinds of the requests the server received, in arrival order; the tests poll it to
   * check the exchange step by step.
   */
  private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
  /**
   * Holds the server's response observer for the latest stream, so after a restart toClient.get()
   * reaches the new stream.
   */
  private final AtomicReference<StreamObserver<Struct>> toClient = new AtomicReference<>();
  private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
  private Server server;
  private TestClient client;

  @After
  public void tearDown() throws Exception {
    if (client != null) {
      // Well under the 5 s the scheduler is given to stop, which shutdown waits for in full when
      // it waits on the scheduler's own thread.
      client.shutdown().get(4, TimeUnit.SECONDS);
    }
    if (server != null) {
      server.shutdownNow().awaitTermination(10, TimeUnit.SECONDS);
    }
    group.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync();
  }

  @Test
  public void firstResponseAckNackAndRestartOnNewChannel() throws Exception {
    // Port 0 lets the system pick a free port, which server.getPort() reads back below.
    server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
        .addService(ServerServiceDefinition.builder("test.Discovery")
            .addMethod(STREAM, ServerCalls.asyncBidiStreamingCall(responses -> {
              toClient.set(responses);
              return new StreamObserver<Struct>() {
                @Override
                public void onNext(Struct request) {
                  String kind = field(request, "kind");
                  requests.add(kind);
                  // Only the initial request gets a reply; ack and nack requests are just
                  // recorded.
                  if (kind.equals("initial")) {
                    responses.onNext(message("kind", "good"));
                  }
                }

                @Override
                public void onError(Throwable t) {
                }

                @Override
                public void onCompleted() {
                  responses.onCompleted();
                }
              };
            }))
            .build())
        .build()
        .start();
    client = new TestClient(new InetSocketAddress("127.0.0.1", server.getPort()), new GrpcClientConfig());

    // Waits for the stream to start; in this subclass, handleResponse completes the future it is
    // handed only on a good response.
    client.startStream().get(10, TimeUnit.SECONDS);
    assertEquals("initial", requests.poll(10, TimeUnit.SECONDS));
    assertEquals("ack", requests.poll(10, TimeUnit.SECONDS));

    // A response of any other kind makes handleResponse send a nack without completing the future.
    toClient.get().onNext(message("kind", "bad"));
    assertEquals("nack", requests.poll(10, TimeUnit.SECONDS));

    ManagedChannel first = client.channel;
    // Failing the server side of the stream makes the client start over. A new initial request is
    // sent and acked, and the old channel is shut down and replaced.
    toClient.get().onError(Status.INTERNAL.asRuntimeException());
    assertEquals("initial", requests.poll(10, TimeUnit.SECONDS));
    assertEquals("ack", requests.poll(10, TimeUnit.SECONDS));
    assertTrue(first.isShutdown());
    assertNotSame(first, client.channel);
  }

  @Test
  public void keepAliveTimeAloneStillBuildsTheChannel() {
    // Nothing listens on port 1. The keep-alive time is 30 while the second config value is -1,
    // and the test checks only that construction still leaves a live channel.
    client = new TestClient(new InetSocketAddress("127.0.0.1", 1), new GrpcClientConfig(30, -1));
    assertFalse(client.getChannelForTest().isShutdown());
  }

  private static Struct message(String key, String value) {
    return Struct.newBuilder().putFields(key, Value.newBuilder().setStringValue(value).build()).build();
  }

  private static String field(Struct struct, String key) {
    return struct.getFieldsOrThrow(key).getStringValue();
  }

  private final class TestClient extends XdsGrpcClient<Struct, Struct> {

    TestClient(InetSocketAddress address, GrpcClientConfig config) {
      // A short exponential back-off with no jitter keeps the restart in the first test quick; the
      // client shares the test's event loop group.
      super(address, new ExponentialBackoff(10, 2, 100, 0), new LogContext(), group, null,
          Executors.newSingleThreadScheduledExecutor(), GrpcEventListener.NO_OP, config);
    }

    @Override
    protected StreamObserver<Struct> createStream(ManagedChannel channel, StreamObserver<Struct> responseObserver) {
      return ClientCalls.asyncBidiStreamingCall(channel.newCall(STREAM, CallOptions.DEFAULT), responseObserver);
    }

    @Override
    protected Struct createInitialRequest() {
      return message("kind", "initial");
    }

    @Override
    protected void handleResponse(Struct response, CompletableFuture<Void> future) {
      if (field(response, "kind").equals("good")) {
        sendAck(response, "type.test/Struct");
        future.complete(null);
      } else {
        sendNack(response, "not good", "type.test/Struct");
      }
    }

    /**
     * Ack and nack requests ignore the response and its details and carry only their kind, which
     * is all the server records.
     */
    @Override
    protected Struct createNackRequest(Struct response, String errorDetail, String typeUrl) {
      return message("kind", "nack");
    }

    @Override
    protected Struct createAckRequest(Struct response, String typeUrl) {
      return message("kind", "ack");
    }
  }
}
