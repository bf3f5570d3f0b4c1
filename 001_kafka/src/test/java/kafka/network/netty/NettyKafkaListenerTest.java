package kafka.network.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.cloud.protobuf.traffic.networkcontext.v1.ConnectionContext;
import io.confluent.cloud.protobuf.traffic.networkcontext.v1.NetworkContext;
import io.confluent.k2proxy.controlmessage.proto.BrokerToEdgeControlMessage;
import io.confluent.k2proxy.controlmessage.proto.TenantContext;
import io.confluent.k2proxy.policy.PolicyBundle;
import io.confluent.k2proxy.policy.PolicyCache;
import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Policy;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.Http2DataFrame;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2HeadersFrame;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.codec.http2.Http2StreamChannelBootstrap;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.message.ApiMessageType.ListenerType;
import org.apache.kafka.common.message.SaslAuthenticateRequestData;
import org.apache.kafka.common.message.SaslHandshakeRequestData;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.ListenerProtocol;
import org.apache.kafka.common.network.netty.BrokerToEdgeMetadata;
import org.apache.kafka.common.network.netty.ControlMessage;
import org.apache.kafka.common.network.netty.K2PStreamMetadata;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.SaslAuthenticateRequest;
import org.apache.kafka.common.requests.SaslAuthenticateResponse;
import org.apache.kafka.common.requests.SaslHandshakeRequest;
import org.apache.kafka.common.requests.SaslHandshakeResponse;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramCredential;
import org.apache.kafka.common.security.scram.ScramLoginModule;
import org.apache.kafka.common.security.scram.internals.ScramFormatter;
import org.apache.kafka.common.security.scram.internals.ScramMechanism;
import org.apache.kafka.common.security.token.delegation.internals.DelegationTokenCache;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.security.CredentialProvider;
import org.apache.kafka.server.SimpleApiVersionManager;
import org.apache.kafka.server.common.FinalizedFeatures;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Netty listener on 127.0.0.1, with the stand-in request handling of one node behind it. */
public class NettyKafkaListenerTest {

  /**
   * Returned to clients by describeCluster and asserted there.
   */
  private static final String CLUSTER_ID = "cluster-1";
  /** A SASL listener's settings: PLAIN with user alice (password alice-secret), and SCRAM-SHA-256. */
  private static final Map<String, Object> SASL_CONFIGS = Map.of("sasl.enabled.mechanisms", "PLAIN,SCRAM-SHA-256",
      "sasl.mechanism.inter.broker.protocol", "PLAIN",
      "listener.name.internal.plain.sasl.jaas.config", PlainLoginModule.class.getName() + " required user_alice=\"alice-secret\";",
      "listener.name.internal.scram-sha-256.sasl.jaas.config", ScramLoginModule.class.getName() + " required;");

  /**
   * Holds the key and trust stores that the TLS tests generate.
   */
  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();
  /**
   * One client loop thread serves every HTTP/2 connection of a test.
   */
  private final EventLoopGroup clientGroup = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
  /** The principal of each request the listener submits. */
  private final List<KafkaPrincipal> principals = new CopyOnWriteArrayList<>();
  private NettyKafkaListener listener;
  private SingleNodeRequestHandler requestHandler;
  private ConnectionQuotas connectionQuotas;
  private CredentialProvider credentialProvider;
  /**
   * Tests that need SSL or SASL_PLAINTEXT set this before start, because it feeds both the
   * protocol map and the Endpoint.
   */
  private SecurityProtocol securityProtocol = SecurityProtocol.PLAINTEXT;
  /**
   * Set only after start, because the listener binds port 0 and the system chooses the port.
   */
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
        "listener.security.protocol.map", "INTERNAL:" + securityProtocol + ",CONTROLLER:PLAINTEXT",
        "inter.broker.listener.name", "INTERNAL",
        "log.dirs", System.getProperty("java.io.tmpdir")));
    // Test properties are applied after the defaults, so they override them.
    props.putAll(brokerProps);
    KafkaConfig config = new KafkaConfig(props);
    SimpleApiVersionManager apiVersionManager = new SimpleApiVersionManager(ListenerType.BROKER, true,
        () -> FinalizedFeatures.fromMetadataVersion(MetadataVersion.latestProduction()));
    // Records the principal before passing the request on, so tests can check who each request ran
    // as.
    RequestChannel requestChannel = new RequestChannel(100) {
      @Override
      public void sendRequest(Request request) {
        principals.add(request.context().principal);
        super.sendRequest(request);
      }
    };
    // Kept in a field so the quota test can read per-address connection counts.
    connectionQuotas = new ConnectionQuotas(config);
    // Kept in a field so the SASL test can add a SCRAM credential after start.
    credentialProvider = new CredentialProvider(ScramMechanism.mechanismNames(), new DelegationTokenCache(List.of()));
    listener = new NettyKafkaListener(1, new Endpoint("INTERNAL", securityProtocol, "127.0.0.1", 0), config,
        Time.SYSTEM, requestChannel, Optional.empty(), new Metrics(),
        credentialProvider, MemoryPool.NONE, apiVersionManager,
        connectionQuotas, null, null, null, null, Optional.empty(), List.of(), protocol, null, Optional.empty(),
        policyCache);
    // The broker values with the listener.name.internal. overrides applied, then one worker
    // thread, then the test's own settings last so they win.
    Map<String, Object> configs = new HashMap<>(config.valuesWithPrefixOverride("listener.name.internal."));
    configs.put("confluent.protocol.netty.num.worker.threads", 1);
    configs.putAll(listenerConfigs);
    listener.configure(configs);
    listener.start();
    // The bound port is known only once the listener has started.
    port = listener.localPort();
    // Created after start because the node it describes needs the bound port; it serves the
    // requests that reach requestChannel.
    requestHandler = new SingleNodeRequestHandler(requestChannel, apiVersionManager, CLUSTER_ID,
        new Node(1, "127.0.0.1", port));
  }

  @After
  public void tearDown() throws Exception {
    // Either field may be null if start was never reached or failed early.
    if (requestHandler != null) {
      requestHandler.close();
    }
    if (listener != null) {
      listener.close();
    }
    // The client loop exists for every test, so it is always shut down.
    clientGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).sync();
  }

  /** The request bytes of an ApiVersions request, size first. */
  private static ByteBuf apiVersionsRequest(int correlationId) {
    // Correlation ids are chosen by each test, and the same id is needed later to parse the
    // response.
    return request(new ApiVersionsRequest.Builder().build((short) 3), correlationId);
  }

  private static RequestHeader header(AbstractRequest request, int correlationId) {
    // Every request uses client id "test"; parseResponse is given a header with the same key,
    // version and correlation id.
    return new RequestHeader(request.apiKey(), request.version(), "test", correlationId);
  }

  /** The request's bytes with its header, size first. */
  private static ByteBuf request(AbstractRequest request, int correlationId) {
    ByteBuffer bytes = request.serializeWithHeader(header(request, correlationId));
    // A 4-byte length, then header and body, which is the Kafka wire framing.
    return Unpooled.buffer().writeInt(bytes.remaining()).writeBytes(bytes);
  }

  /** An HTTP/2 connection to the listener (prior knowledge, no TLS). */
  private Channel connectHttp2() throws Exception {
    return connectHttp2(null);
  }

  /**
   * Without an SslContext the connection speaks HTTP/2 in cleartext with prior knowledge.
   */
  private Channel connectHttp2(SslContext sslContext) throws Exception {
    return new Bootstrap().group(clientGroup).channel(NioSocketChannel.class)
        .handler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel channel) {
            if (sslContext != null) {
              // The TLS handler goes first, so the HTTP/2 codec works on decrypted bytes.
              channel.pipeline().addLast(sslContext.newHandler(channel.alloc(), "127.0.0.1", port));
            }
            // The multiplex handler gets a no-op handler for streams the server might open. Each
            // stream the test opens carries its own ClientStream handler.
            channel.pipeline().addLast(Http2FrameCodecBuilder.forClient().build(),
                new Http2MultiplexHandler(new ChannelInboundHandlerAdapter()));
          }
        })
        .connect("127.0.0.1", port).sync().channel();
  }

  /** The request headers of a stream from the edge for the tenant, with the broker id. */
  private static Http2Headers streamHeaders(String brokerId, ConnectionContext connectionContext) {
    // The network context is a serialized NetworkContext protobuf, Base64-encoded into a header
    // value.
    return streamHeaders(brokerId).set(K2PStreamMetadata.PP2_CFLT_V2_NETWORK_CONTEXT, Base64.getEncoder().encodeToString(
        NetworkContext.newBuilder().setConnectionContext(connectionContext).build().toByteArray()));
  }

  private static Http2Headers streamHeaders(String brokerId) {
    // Tenant lkc-1 and the target broker id. The broker id decides whether this node accepts the
    // stream.
    return new DefaultHttp2Headers().method("POST").scheme("http").path("/kafka")
        .set(K2PStreamMetadata.TENANT, "lkc-1")
        .set(K2PStreamMetadata.BROKER_ID, brokerId)
        .set(K2PStreamMetadata.CLIENT_ADDRESS, "127.0.0.1")
        .set(K2PStreamMetadata.CLIENT_PORT, "40000")
        .set(K2PStreamMetadata.CONTROL_MESSAGE_VERSION, "1");
  }

  /** One stream of a client connection: what it receives, frame by frame, and when it closes. */
  private static final class ClientStream extends ChannelInboundHandlerAdapter {

    /**
     * Headers objects and byte arrays in arrival order; frame and headers take them off in turn.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final CompletableFuture<Void> closed = new CompletableFuture<>();
    /**
     * Data bytes collect here across DATA frames, since one Kafka frame may span several.
     */
    private final ByteBuf data = Unpooled.buffer();
    private Http2StreamChannel channel;

    static ClientStream open(Channel connection, Http2Headers headers) throws Exception {
      ClientStream stream = new ClientStream();
      // sync waits for the stream to open, so getNow returns the channel.
      stream.channel = new Http2StreamChannelBootstrap(connection).handler(stream).open().sync().getNow();
      // The headers frame opens the request without ending the stream, so data can follow.
      stream.channel.writeAndFlush(new DefaultHttp2HeadersFrame(headers)).sync();
      return stream;
    }

    void send(ByteBuf bytes) throws Exception {
      channel.writeAndFlush(new DefaultHttp2DataFrame(bytes)).sync();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      if (msg instanceof Http2HeadersFrame headers) {
        received.add(headers.headers());
      } else if (msg instanceof Http2DataFrame frame) {
        // The bytes are copied out before release, since the frame is reference-counted.
        received.add(ByteBufUtil.getBytes(frame.content()));
        frame.release();
      }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
      // Completes when the stream closes; the rejection tests wait on this.
      closed.complete(null);
    }

    Http2Headers headers() throws Exception {
      // Waits up to 30 seconds. A timeout yields null, which fails the assertion.
      Object next = received.poll(30, TimeUnit.SECONDS);
      assertTrue("expected headers, got " + next, next instanceof Http2Headers);
      return (Http2Headers) next;
    }

    /** The next frame of the stream's data, without its size: a control message's payload, or a response. */
    ByteBuffer frame(boolean controlMessage) throws Exception {
      // Keeps reading until at least 8 bytes, and the whole frame that frameEnd measures, are
      // buffered.
      while (data.readableBytes() < 8 || data.readableBytes() < frameEnd()) {
        Object next = received.poll(30, TimeUnit.SECONDS);
        assertTrue("expected data, got " + next, next instanceof byte[]);
        data.writeBytes((byte[]) next);
      }
      // The caller states which kind it expects, and a mismatch fails here.
      assertEquals(controlMessage, data.getInt(data.readerIndex()) == ControlMessage.MARKER);
      // A control message is marker, length, then payload, so 8 bytes are skipped. A response is
      // size, then body, so 4 are skipped. For example, a control message of length 20 ends at
      // byte 28 and yields 20 bytes.
      byte[] frame = new byte[frameEnd() - (controlMessage ? 8 : 4)];
      data.skipBytes(controlMessage ? 8 : 4).readBytes(frame);
      return ByteBuffer.wrap(frame);
    }

    private int frameEnd() {
      // The first int is either the control-message marker or a response size.
      int size = data.getInt(data.readerIndex());
      // A response of size 100 ends at 104.
      return size == ControlMessage.MARKER ? 8 + data.getInt(data.readerIndex() + 4) : 4 + size;
    }

    CompletionStage<Void> closed() {
      return closed;
    }
  }

  /** A stock Admin client with the settings describes the cluster: this one node. */
  private void describeCluster(Map<String, Object> clientConfigs) throws Exception {
    // Copied so the bootstrap address can be added to an immutable map.
    Map<String, Object> configs = new HashMap<>(clientConfigs);
    configs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:" + port);
    try (Admin admin = Admin.create(configs)) {
      DescribeClusterResult cluster = admin.describeCluster();
      Collection<Node> nodes = cluster.nodes().get(30, TimeUnit.SECONDS);
      // The single node carries id 1 and the bound port, as SingleNodeRequestHandler was given.
      assertEquals(List.of(new Node(1, "127.0.0.1", port)), List.copyOf(nodes));
      assertEquals(CLUSTER_ID, cluster.clusterId().get(30, TimeUnit.SECONDS));
    }
  }

  @Test
  public void stockAdminClientDescribesTheClusterInSocketMode() throws Exception {
    // Socket mode over PLAINTEXT, with no policy cache.
    start(ListenerProtocol.KAFKA_NETTY, Map.of(), Map.of(), null);
    describeCluster(Map.of());
  }

  @Test
  public void http2StreamGetsHeadersThenTheTenantPolicyThenTheResponse() throws Exception {
    Policy policy = Policy.newBuilder().setMetadata(ObjectMeta.newBuilder().setName("version-policy")).build();
    // Returns the test policy only for lkc-1, and an empty bundle for any other cluster; start
    // completes at once.
    PolicyCache policyCache = new PolicyCache() {
      @Override
      public CompletableFuture<Void> start() {
        return CompletableFuture.completedFuture(null);
      }

      @Override
      public PolicyBundle get(String lkc) {
        return lkc.equals("lkc-1") ? new PolicyBundle(Map.of("VersionPolicy", List.of(policy))) : PolicyBundle.empty();
      }

      @Override
      public void close() {
      }
    };
    // Policy delivery to the edge is on only with this broker setting.
    start(ListenerProtocol.HTTP2, Map.of("confluent.broker.crp.enabled", "true"), Map.of(), policyCache);
    ClientStream stream = ClientStream.open(connectHttp2(), streamHeaders("1"));
    stream.send(apiVersionsRequest(7));

    // The stream first gets response headers, then the tenant's policy as a control message, then
    // the ApiVersions response.
    Http2Headers headers = stream.headers();
    assertEquals("200", headers.status().toString());
    assertEquals("true", headers.get(BrokerToEdgeMetadata.POLICY_DELIVERY).toString());
    BrokerToEdgeControlMessage controlMessage = BrokerToEdgeControlMessage.parseFrom(stream.frame(true));
    assertEquals(policy, Policy.parseFrom(controlMessage.getTenantPolicyBundle().getPolicies(0)));
    ApiVersionsResponse response = (ApiVersionsResponse) AbstractResponse.parseResponse(stream.frame(false),
        new RequestHeader(ApiKeys.API_VERSIONS, (short) 3, "test", 7));
    assertEquals(0, response.data().errorCode());
    // Shows the response comes from the node's API version list, which includes DescribeCluster.
    assertTrue(response.data().apiKeys().find(ApiKeys.DESCRIBE_CLUSTER.id) != null);
  }

  @Test
  public void streamForAnotherBrokerIsRejected() throws Exception {
    start(ListenerProtocol.HTTP2, Map.of(), Map.of(), null);
    // Broker id 2 is not this node (id 1), so the stream closes without sending headers or data.
    ClientStream stream = ClientStream.open(connectHttp2(), streamHeaders("2"));
    stream.closed().toCompletableFuture().get(30, TimeUnit.SECONDS);
    assertNull(stream.received.poll());
  }

  @Test
  public void idleStreamIsClosed() throws Exception {
    // With a 200 ms idle limit, a stream that sends no request is closed.
    start(ListenerProtocol.HTTP2, Map.of(), Map.of("connections.max.idle.ms", 200L), null);
    ClientStream stream = ClientStream.open(connectHttp2(), streamHeaders("1"));
    // Without the policy-delivery broker setting, the header says false.
    assertEquals("false", stream.headers().get(BrokerToEdgeMetadata.POLICY_DELIVERY).toString());
    stream.closed().toCompletableFuture().get(30, TimeUnit.SECONDS);
  }

  @Test
  public void strictNetworkTypeValidationRejectsStreamWithoutTls() throws Exception {
    // Strict network-context validation fails for a public context arriving over cleartext, so the
    // stream is closed with nothing received.
    start(ListenerProtocol.HTTP2, Map.of(), Map.of("confluent.spiffe.network.context.validation.mode", "STRICT"), null);
    ClientStream stream = ClientStream.open(connectHttp2(),
        streamHeaders("1", ConnectionContext.newBuilder().setPublic(true).build()));
    stream.closed().toCompletableFuture().get(30, TimeUnit.SECONDS);
    assertNull(stream.received.poll());
  }

  /** Runs keytool in the directory; it fails the test if keytool does. */
  private static void keytool(Path dir, String... args) throws Exception {
    // Uses the keytool of the running JDK.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
    command.addAll(List.of(args));
    // Every store shares one type and one password, which tlsConfigs repeats.
    command.addAll(List.of("-storetype", "PKCS12", "-storepass", "secret"));
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    // keytool's output becomes the failure message. The process must end within 60 seconds with
    // exit code 0.
    assertTrue(output, process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0);
  }

  /** Makes the key stores of the broker (CN=broker) and the edge (CN=edge, with a SPIFFE id) and a trust store of both. */
  private static void tlsKeys(Path dir) throws Exception {
    // The edge certificate carries its SPIFFE id as a URI subject alternative name. The broker's
    // certificate has none.
    keytool(dir, "-genkeypair", "-alias", "broker", "-keyalg", "EC", "-dname", "CN=broker", "-keystore", "broker.p12");
    keytool(dir, "-genkeypair", "-alias", "edge", "-keyalg", "EC", "-dname", "CN=edge",
        "-ext", "san=uri:spiffe://td/ptc-1/koraedge/proxy", "-keystore", "edge.p12");
    // The trust store holds both self-signed certificates, so each side accepts the other.
    for (String alias : List.of("broker", "edge")) {
      keytool(dir, "-exportcert", "-alias", alias, "-keystore", alias + ".p12", "-file", alias + ".crt");
      keytool(dir, "-importcert", "-noprompt", "-alias", alias, "-file", alias + ".crt", "-keystore", "trust.p12");
    }
  }

  /** The TLS settings of the side with the key store, client authentication required. */
  private static Map<String, Object> tlsConfigs(Path dir, String keyStore) {
    // Client authentication is required on whichever side uses these settings; on the broker it
    // makes the edge present its certificate.
    return Map.of("ssl.keystore.location", dir.resolve(keyStore).toString(), "ssl.keystore.password", "secret",
        "ssl.keystore.type", "PKCS12", "ssl.truststore.location", dir.resolve("trust.p12").toString(),
        "ssl.truststore.password", "secret", "ssl.truststore.type", "PKCS12", "ssl.client.auth", "required");
  }

  @Test
  public void tlsStreamPassesStrictValidationOnlyWhenItsSpiffeIdMatchesTheNetworkContext() throws Exception {
    Path dir = tmp.getRoot().toPath();
    tlsKeys(dir);
    // Set before start, so the endpoint and protocol map use SSL.
    securityProtocol = SecurityProtocol.SSL;
    start(ListenerProtocol.HTTP2, tlsConfigs(dir, "broker.p12"),
        Map.of("confluent.spiffe.network.context.validation.mode", "STRICT"), null);
    KeyStore edgeKeys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(dir.resolve("edge.p12"))) {
      edgeKeys.load(in, "secret".toCharArray());
    }
    // The edge key store supplies the client certificate and its SPIFFE id.
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(edgeKeys, "secret".toCharArray());
    // The client accepts the broker's certificate without checking it and offers only h2 through
    // ALPN.
    Channel connection = connectHttp2(SslContextBuilder.forClient().keyManager(keyManagers)
        .trustManager(InsecureTrustManagerFactory.INSTANCE)
        .applicationProtocolConfig(new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
            ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
            ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, "h2"))
        .build());

    // A public network context matches the edge's SPIFFE id, so ApiVersions succeeds.
    ClientStream publicStream = ClientStream.open(connection,
        streamHeaders("1", ConnectionContext.newBuilder().setPublic(true).build()));
    publicStream.send(apiVersionsRequest(3));
    assertEquals("200", publicStream.headers().status().toString());
    assertEquals(0, ((ApiVersionsResponse) AbstractResponse.parseResponse(publicStream.frame(false),
        new RequestHeader(ApiKeys.API_VERSIONS, (short) 3, "test", 3))).data().errorCode());

    // A private-link context on the same connection does not match that id, so only this stream is
    // closed.
    ClientStream privateLinkStream = ClientStream.open(connection,
        streamHeaders("1", ConnectionContext.newBuilder().setPrivateLink(true).build()));
    privateLinkStream.closed().toCompletableFuture().get(30, TimeUnit.SECONDS);
    assertNull(privateLinkStream.received.poll());
  }

  @Test
  public void adminClientWithCertificateDescribesTheClusterOverSslInSocketMode() throws Exception {
    Path dir = tmp.getRoot().toPath();
    tlsKeys(dir);
    securityProtocol = SecurityProtocol.SSL;
    start(ListenerProtocol.KAFKA_NETTY, tlsConfigs(dir, "broker.p12"), Map.of(), null);
    // The client presents the edge certificate and trusts the shared trust store.
    Map<String, Object> client = new HashMap<>(tlsConfigs(dir, "edge.p12"));
    // An empty algorithm turns off host name verification, which the broker certificate for
    // CN=broker would otherwise fail on 127.0.0.1.
    client.putAll(Map.of("security.protocol", "SSL", "ssl.endpoint.identification.algorithm", ""));
    describeCluster(client);
    // Every request ran as the principal derived from the client certificate's distinguished name.
    assertEquals(List.of(new KafkaPrincipal("User", "CN=edge")), List.copyOf(Set.copyOf(principals)));
  }

  @Test
  public void connectionQuotaRefusesOneConnectionTooMany() throws Exception {
    // Allows one connection per address.
    start(ListenerProtocol.KAFKA_NETTY, Map.of("max.connections.per.ip", "1"), Map.of(), null);
    try (Socket first = new Socket("127.0.0.1", port); Socket second = new Socket()) {
      InetAddress loopback = first.getInetAddress();
      long deadline = System.currentTimeMillis() + 30_000;
      // The first connection is counted asynchronously, so the test waits for it.
      while (connectionQuotas.get(loopback) < 1 && System.currentTimeMillis() < deadline) {
        Thread.sleep(10);
      }
      assertEquals(1, connectionQuotas.get(loopback));
      // The TCP connect succeeds, but the listener closes the connection, so read sees end of
      // stream (-1).
      second.connect(new InetSocketAddress("127.0.0.1", port));
      second.setSoTimeout(30_000);
      assertEquals(-1, second.getInputStream().read());
      // The refused connection leaves the count at one.
      assertEquals(1, connectionQuotas.get(loopback));
    }
  }

  /** The settings of an Admin client that authenticates over SASL_PLAINTEXT as the user. */
  private static Map<String, Object> saslClient(String mechanism, Class<?> loginModule, String user, String password) {
    // A JAAS line with the user name and password for the chosen login module.
    return Map.of("security.protocol", "SASL_PLAINTEXT", "sasl.mechanism", mechanism, "sasl.jaas.config",
        loginModule.getName() + " required username=\"" + user + "\" password=\"" + password + "\";");
  }

  @Test
  public void adminClientsAuthenticateWithPlainAndScramAndAWrongPasswordFails() throws Exception {
    securityProtocol = SecurityProtocol.SASL_PLAINTEXT;
    start(ListenerProtocol.KAFKA_NETTY, SASL_CONFIGS, Map.of(), null);
    // Adds a SCRAM-SHA-256 credential with 4096 iterations straight into the cache, after start
    // created it.
    credentialProvider.credentialCache.cache("SCRAM-SHA-256", ScramCredential.class)
        .put("bob", new ScramFormatter(ScramMechanism.SCRAM_SHA_256).generateCredential("bob-secret", 4096));
    describeCluster(saslClient("PLAIN", PlainLoginModule.class, "alice", "alice-secret"));
    describeCluster(saslClient("SCRAM-SHA-256", ScramLoginModule.class, "bob", "bob-secret"));
    // A set, because every request of both clients adds a principal.
    assertEquals(Set.of(new KafkaPrincipal("User", "alice"), new KafkaPrincipal("User", "bob")), Set.copyOf(principals));
    // describeCluster's get wraps the authentication failure in an ExecutionException.
    ExecutionException refused = assertThrows(ExecutionException.class,
        () -> describeCluster(saslClient("PLAIN", PlainLoginModule.class, "alice", "wrong")));
    assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof SaslAuthenticationException);
  }

  /** Opens a stream with control messages whose tenant is no logical cluster (its SNI host name names one). */
  private static ClientStream saslStream(Channel connection) throws Exception {
    // The tenant header is no logical cluster id, so the cluster must come from the SNI host name.
    ClientStream stream = ClientStream.open(connection, streamHeaders("1").set(K2PStreamMetadata.TENANT, "tenant-1")
        .set(K2PStreamMetadata.SNI_HOSTNAME, "lkc-1-abc.example.com"));
    // Policy delivery is on, because the one test using this enables it.
    assertEquals("true", stream.headers().get(BrokerToEdgeMetadata.POLICY_DELIVERY).toString());
    return stream;
  }

  /** Sends a PLAIN SaslHandshake, and then alice's SaslAuthenticate with the password, on the stream. */
  private static void authenticatePlain(ClientStream stream, String password) throws Exception {
    // Handshake v1 with correlation id 1, which the response parse reuses.
    AbstractRequest handshake = new SaslHandshakeRequest.Builder(new SaslHandshakeRequestData().setMechanism("PLAIN"))
        .build((short) 1);
    stream.send(request(handshake, 1));
    assertEquals(Errors.NONE, ((SaslHandshakeResponse) AbstractResponse.parseResponse(stream.frame(false),
        header(handshake, 1))).error());
    // PLAIN auth bytes: an empty authorization id, NUL, user, NUL, password, sent as
    // SaslAuthenticate v2 with correlation id 2.
    stream.send(request(new SaslAuthenticateRequest.Builder(new SaslAuthenticateRequestData()
        .setAuthBytes(("\0alice\0" + password).getBytes(StandardCharsets.UTF_8))).build((short) 2), 2));
  }

  private static Errors saslAuthenticateError(ClientStream stream) throws Exception {
    // The header must match the version 2 and correlation id 2 that authenticatePlain used.
    return ((SaslAuthenticateResponse) AbstractResponse.parseResponse(stream.frame(false),
        new RequestHeader(ApiKeys.SASL_AUTHENTICATE, (short) 2, "test", 2))).error();
  }

  @Test
  public void http2StreamAuthenticatedWithSaslGetsItsTenantContextAndAWrongPasswordClosesTheStream() throws Exception {
    securityProtocol = SecurityProtocol.SASL_PLAINTEXT;
    Map<String, Object> brokerProps = new HashMap<>(SASL_CONFIGS);
    brokerProps.put("confluent.broker.crp.enabled", "true");
    // SNI parsing lets the listener take lkc-1 from the host name.
    start(ListenerProtocol.HTTP2, brokerProps, Map.of("confluent.multitenant.parse.sni.host.name.enable", true), null);
    Channel connection = connectHttp2();
    ClientStream stream = saslStream(connection);
    authenticatePlain(stream, "alice-secret");
    assertEquals(Errors.NONE, saslAuthenticateError(stream));
    // After a successful login, the first control message gives the tenant context: the cluster
    // from SNI and the authenticated principal.
    TenantContext tenantContext = BrokerToEdgeControlMessage.parseFrom(stream.frame(true)).getTenantContext();
    assertEquals("lkc-1", tenantContext.getLkc());
    assertEquals("User:alice", tenantContext.getPrincipal().getType() + ":" + tenantContext.getPrincipal().getName());
    // The tenant's policy bundle follows as a second control message.
    assertTrue(BrokerToEdgeControlMessage.parseFrom(stream.frame(true)).hasTenantPolicyBundle());

    // A second stream on the same connection authenticates separately.
    ClientStream refused = saslStream(connection);
    authenticatePlain(refused, "wrong");
    assertEquals(Errors.SASL_AUTHENTICATION_FAILED, saslAuthenticateError(refused));
    // After the failure response, the listener closes this stream.
    refused.closed().toCompletableFuture().get(30, TimeUnit.SECONDS);
  }
}
