/*
 * Accepts incoming streams over Netty, using HTTP/2 or plain sockets according to the listener
 * protocol, and turns each one into a broker connection that feeds requests into the request
 * channel. configure() must run before start(): it builds the SSL context, the channel builder,
 * the Netty server, the eviction manager and the server metrics that start() and every stream
 * depend on. For each new stream, the creator function reads the stream headers, checks the
 * cluster and broker IDs, enforces connection quotas, and wires a stream handler to a request
 * handler. Per-event-loop metrics and connection counts are keyed by thread: they are created on a
 * thread's first stream and decremented by each stream's close callback. Reconfiguration swaps a
 * volatile pipelining-limit value, which handlers read through a supplier, and beginShutdown()
 * releases everything asynchronously once the server has stopped.
 */
package kafka.network.netty;

import io.confluent.cloud.protobuf.traffic.networkcontext.v1.NetworkContext;
import io.confluent.k2proxy.policy.PolicyCache;
import io.confluent.kafka.common.network.CloudProxyTlvParser;
import io.confluent.kafka.multitenant.InetAddressToTenantContext;
import io.confluent.kafka.multitenant.InetAddressToTenantMapping;
import io.confluent.kafka.multitenant.KafkaLogicalClusterMetadata;
import io.netty.channel.ChannelOption;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.Http2StreamChannel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import kafka.metrics.BrokerLoad;
import kafka.network.ConcurrentScheduledOperationLimiter;
import kafka.network.KafkaListener;

import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.errors.InvalidConfigurationException;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.internals.ConfluentMetricsContextProvider;
import org.apache.kafka.common.network.Authenticator;
import org.apache.kafka.common.network.ChannelMetadataRegistry;
import org.apache.kafka.common.network.CipherInformation;
import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.network.ConnectionMode;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.ListenerProtocol;
import org.apache.kafka.common.network.ProduceConsumeAuditLogTracker;
import org.apache.kafka.common.network.ProxyProtocol;
import org.apache.kafka.common.network.ProxyTlv;
import org.apache.kafka.common.network.ProxyTlvParser;
import org.apache.kafka.common.network.ProxyTlvParserUtil;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.network.RequestCallback;
import org.apache.kafka.common.network.ReverseChannel;
import org.apache.kafka.common.network.ReverseNode;
import org.apache.kafka.common.network.netty.BrokerToEdgeMetadata;
import org.apache.kafka.common.network.netty.K2PStreamMetadata;
import org.apache.kafka.common.network.netty.NettyHttp2Stream;
import org.apache.kafka.common.network.netty.NettyServer;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.network.netty.StreamIdUtils;
import org.apache.kafka.common.network.netty.ssl.NettySslContext;
import org.apache.kafka.common.requests.RequestLogFilter;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;
import org.apache.kafka.common.security.authenticator.SaslNettyTransport;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.UniqueIdGenerator;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.network.TooManyConnectionsException;
import org.apache.kafka.security.CredentialProvider;
import org.apache.kafka.server.ApiVersionManager;
import org.apache.kafka.server.audit.AuditLogProvider;
import org.apache.kafka.server.interceptor.BrokerInterceptor;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.apache.kafka.server.multitenant.TenantConfigSource;
import org.apache.kafka.server.quota.QuotaFactory;
import org.apache.kafka.server.network.ConnectionDisconnectListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link KafkaListener} implementation using Netty.
 *
 * Keeps one set of {@link Selector.SelectorMetrics} per event loop thread to
 * produce the metrics for the listener.
 */
public class NettyKafkaListener extends KafkaListener implements KafkaListener.ProcessorMetrics {

    /**
     * Used by the static helpers writeStreamResponseHeaders and isLkcDenylisted, which have no
     * instance log context; instance code logs through `log` instead, so its lines carry the
     * listenerType/nodeId prefix.
     */
    private static final Logger LOG = LoggerFactory.getLogger(NettyKafkaListener.class);
    private final ListenerProtocol listenerProtocol;

    public static final String LISTENER_METRIC_TAG = "listener";
    public static final String LISTENER_METRIC_GROUP_PREFIX = "socket-server";
    /**
     * Added, with the event-loop thread name as its value, to the tags of each per-thread
     * SelectorMetrics, so every worker thread reports its own set of socket-server metrics under
     * this listener.
     */
    static final String NETWORK_PROCESSOR_METRIC_TAG = "networkProcessor";

    private final LogContext logContext;
    private final Logger log;
    private final int nodeId;
    private final KafkaConfig brokerConfig;
    /**
     * reconfigure() replaces this value as a whole, and each stream handler reads it through the
     * supplier `() -> pipeliningInflightLimits`, so open streams pick up new limits on their next
     * read. A produce byte limit of -1 means the byte limit is disabled.
     */
    private volatile PipeliningInflightLimits pipeliningInflightLimits;
    private final Time time;
    private final RequestChannel requestChannel;
    private final Optional<MultiTenantMetadata> multiTenantMetadata;
    private final MemoryPool memoryPool;
    private final ApiVersionManager apiVersionManager;
    private final AuditLogProvider auditLogProvider;
    private final RequestLogFilter requestLogFilter;
    private final RequestCallback requestCallback;
    private final ConfluentMetricsContextProvider confluentMetricsContextProvider;
    private final CredentialProvider credentialProvider;
    private final ConnectionQuotas connectionQuotas;
    private final QuotaFactory.QuotaManagers quotaManagers;
    private final UniqueIdGenerator uniqueIdGenerator;
    /**
     * Together with `closed`, this guards start and shutdown through compareAndSet, so each runs
     * at most once; a second call only logs a warning.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Metrics metrics;
    private final Map<String, String> metricTags;
    private final NettyKafkaListenerMetrics listenerMetrics;
    /**
     * Filled lazily by selectorMetrics(Set) on the first stream each event-loop thread handles.
     * Entries are closed and cleared during cleanup after shutdown.
     */
    private final Map<Thread, Selector.SelectorMetrics> selectorMetrics = new ConcurrentHashMap<>();
    private final ConcurrentScheduledOperationLimiter scheduledOperationLimiter;
    /**
     * Number of open streams per event-loop thread. It is seeded to 0 when that thread's metrics
     * are created, incremented in buildKafkaRequestHandler and decremented in the close callback,
     * and it backs the connection-count gauge of that thread's SelectorMetrics.
     */
    private final Map<Thread, Integer> eventLoopConnectionCount = new ConcurrentHashMap<>();

    /**
     * This field and the ones below it are null or zero until configure() runs; start() refuses to
     * run while nettyServer is still null.
     */
    private NettyServer nettyServer;
    private NettyServerMetrics nettyServerMetrics;
    private EventLoopIdleTracker eventLoopIdleTracker;
    /**
     * Starts as the configured port, which may be 0, and is replaced by the port the server
     * actually bound to once start() succeeds.
     */
    private volatile int boundPort;
    private NettySslContext sslContext;
    private ChannelBuilder channelBuilder;
    private int gracefulCloseTimeoutMs;
    private long idleRatioSampleIntervalMs;
    private ProxyTlvParser proxyTlvParser;
    private ConnectionEvictionManager connectionEvictionManager;
    /**
     * Gives each stream a distinct, increasing sequence number. The number is passed with the
     * connection ID and creation time both when the eviction manager tracks the stream and when it
     * untracks it.
     */
    private final AtomicLong sequenceIdGenerator = new AtomicLong(0);
    /**
     * Read once per new stream, so a value changed by a later configure() applies only to streams
     * created afterwards.
     */
    private final AtomicLong connectionMaxIdleMs = new AtomicLong(0);
    /**
     * Can be set before or after configure(): configure() applies it to a SASL channel builder
     * that is created later, setTenantConfigSource() applies it to one that already exists, and
     * every new broker interceptor also receives it.
     */
    private volatile Optional<TenantConfigSource> tenantConfigSource = Optional.empty();

    private final ListenerName listenerName;
    private final InetAddressToTenantContext inetAddressToTenantContext;
    private final Optional<ReverseNode.ReverseCallback> reverseCallback;
    private final Optional<BrokerLoad> brokerLoad;
    private final List<ConnectionDisconnectListener> connectionDisconnectListeners;
    /**
     * Both quota flags are true only when the proxy protocol version is NONE; they are passed to
     * the connection-rate throttle calculation.
     */
    private boolean shouldEnforceIpQuota;
    private boolean shouldEnforceTenantQuota;
    private String subdomainPrefix;
    private boolean enableIPFilteringForLoopbackAddress;
    private boolean shouldParseSNIHostName;
    private boolean shouldParseLkcId;
    private final Function<String, String> altLkcResolver;
    private Map<String, ?> configs; // Stored from configure() for later use by interceptor builders
    /**
     * null means the value has not been computed yet, while a cached Optional.empty() means it was
     * computed and no PKC exists; see brokerPkc().
     */
    private volatile Optional<String> cachedBrokerPkc = null;

    private NetworkTypeValidator networkTypeValidator;

    private final PolicyCache policyCache;

    @SuppressWarnings("checkstyle:ParameterNumber")
    public NettyKafkaListener(int nodeId,
                              Endpoint endpoint,
                              KafkaConfig brokerConfig,
                              Time time,
                              RequestChannel requestChannel,
                              Optional<MultiTenantMetadata> multiTenantMetadata,
                              Metrics metrics,
                              CredentialProvider credentialProvider,
                              MemoryPool memoryPool,
                              ApiVersionManager apiVersionManager,
                              ConnectionQuotas connectionQuotas,
                              QuotaFactory.QuotaManagers quotaManagers,
                              AuditLogProvider auditLogProvider,
                              RequestCallback requestCallback,
                              ConfluentMetricsContextProvider confluentMetricsContextProvider,
                              Optional<ReverseNode.ReverseCallback> reverseCallback,
                              List<ConnectionDisconnectListener> connectionDisconnectListeners,
                              ListenerProtocol listenerProtocol,
                              Function<String, String> altLkcResolver,
                              Optional<BrokerLoad> brokerLoad,
                              PolicyCache policyCache) {
        // The log prefix built here, "[listenerType=..., nodeId=...]", is later rewritten per
        // stream to insert the connection ID before the closing bracket.
        this(
            nodeId,
            endpoint,
            brokerConfig,
            time,
            requestChannel,
            multiTenantMetadata,
            metrics,
            credentialProvider,
            new LogContext(String.format("[listenerType=%s, nodeId=%d]", apiVersionManager.listenerType(), nodeId)),
            memoryPool,
            apiVersionManager,
            connectionQuotas,
            quotaManagers,
            auditLogProvider,
            requestCallback,
            confluentMetricsContextProvider,
            reverseCallback,
            connectionDisconnectListeners,
            listenerProtocol,
            altLkcResolver,
            brokerLoad,
            policyCache);
    }

    @SuppressWarnings("checkstyle:ParameterNumber")
    NettyKafkaListener(int nodeId,
                       Endpoint endPoint,
                       KafkaConfig brokerConfig,
                       Time time,
                       RequestChannel requestChannel,
                       Optional<MultiTenantMetadata> multiTenantMetadata,
                       Metrics metrics,
                       CredentialProvider credentialProvider,
                       LogContext logContext,
                       MemoryPool memoryPool,
                       ApiVersionManager apiVersionManager,
                       ConnectionQuotas connectionQuotas,
                       QuotaFactory.QuotaManagers quotaManagers,
                       AuditLogProvider auditLogProvider,
                       RequestCallback requestCallback,
                       ConfluentMetricsContextProvider confluentMetricsContextProvider,
                       Optional<ReverseNode.ReverseCallback> reverseCallback,
                       List<ConnectionDisconnectListener> connectionDisconnectListeners,
                       ListenerProtocol listenerProtocol,
                       Function<String, String> altLkcResolver,
                       Optional<BrokerLoad> brokerLoad,
                       PolicyCache policyCache) {
        super(endPoint);
        // Listener protocols that are not Netty-compatible are rejected before any state or
        // metrics are set up.
        if (!listenerProtocol.nettyCompatible()) {
            throw new IllegalArgumentException("ListenerProtocol " + listenerProtocol + " is not compatible with NettyKafkaListener");
        }
        this.listenerProtocol = listenerProtocol;
        this.boundPort = endPoint.port();
        this.logContext = logContext;
        this.log = logContext.logger(NettyKafkaListener.class);
        this.nodeId = nodeId;
        this.brokerConfig = brokerConfig;
        this.time = time;
        this.requestChannel = requestChannel;
        this.multiTenantMetadata = multiTenantMetadata;
        this.metrics = metrics;
        this.credentialProvider = credentialProvider;
        this.memoryPool = memoryPool;
        this.apiVersionManager = apiVersionManager;
        this.connectionQuotas = connectionQuotas;
        this.quotaManagers = quotaManagers;

        this.auditLogProvider = auditLogProvider;
        this.requestLogFilter = brokerConfig.newDetailedRequestAuditLogFilter();
        this.requestCallback = requestCallback;
        this.confluentMetricsContextProvider = confluentMetricsContextProvider;
        this.reverseCallback = reverseCallback;
        this.connectionDisconnectListeners = connectionDisconnectListeners;
        this.policyCache = policyCache;
        // A null resolver is replaced with the empty resolver, so PathAwareSniHostName always
        // receives a non-null function.
        this.altLkcResolver = altLkcResolver != null ? altLkcResolver : PathAwareSniHostName.EMPTY_LKC_RESOLVER;
        this.uniqueIdGenerator = new UniqueIdGenerator();
        this.listenerName = ListenerName.normalised(endPoint.listener());
        // Broker-wide values, overridden by any key that carries this listener's config prefix;
        // the reads below therefore honour per-listener settings.
        Map<String, Object> listenerConfigs = brokerConfig.valuesWithPrefixOverride(this.listenerName.configPrefix());

        boolean brokerLoadEnabled = ConfluentConfigs.getBooleanValueOrDefault(listenerConfigs,
                "confluent.protocol.netty.broker.load.enabled",
                false);
        // Broker load tracking is kept only when the listener flag enables it. An empty value
        // turns off the idle tracker, the per-thread selector monitoring and the recording of
        // connection time.
        this.brokerLoad = brokerLoadEnabled ? brokerLoad : Optional.empty();
        String proxyProtocolVersion = (String) listenerConfigs.getOrDefault(
                KafkaConfig.ProxyProtocolVersionProp(),
                ConfluentConfigs.PROXY_PROTOCOL_VERSION_DEFAULT);
        // The version defaults to PROXY_PROTOCOL_VERSION_DEFAULT when unset; any version other
        // than NONE turns off both IP and tenant quota enforcement for this listener.
        this.shouldEnforceIpQuota = this.isProxyProtocolNone(proxyProtocolVersion);
        this.shouldEnforceTenantQuota = this.shouldEnforceIpQuota;
        this.subdomainPrefix = (String) listenerConfigs.getOrDefault(
                "confluent.subdomain.prefix",
                ConfluentConfigs.SUBDOMAIN_PREFIX_DEFAULT);
        this.inetAddressToTenantContext = new InetAddressToTenantContext(
                brokerConfig::trackTenantIDPerIP,
                brokerConfig::trackAPIKeyPerIP,
                brokerConfig::trackIpMappingMaxSize);
        this.scheduledOperationLimiter = new ConcurrentScheduledOperationLimiter(brokerConfig.maxDelayedOperations(), logContext);
        // -1 marks the produce byte limit as disabled, the same encoding reconfigure() uses when
        // the enable flag is false.
        long produceMaxBytes = brokerConfig.requestPipeliningConnectionProduceBytesEnable() ?
                brokerConfig.requestPipeliningConnectionProduceMaxBytes() : -1;
        this.pipeliningInflightLimits = new PipeliningInflightLimits(produceMaxBytes,
               brokerConfig.requestPipeliningConnectionProduceMaxRequests());

        this.metricTags = new LinkedHashMap<>();
        metricTags.put(LISTENER_METRIC_TAG, endPoint.listener());
        this.listenerMetrics = new NettyKafkaListenerMetrics(metrics, metricTags, logContext);
        // The gauge asks the limiter for its current delayed-operation count each time it is read.
        this.listenerMetrics.registerScheduledOperationCountMetric(scheduledOperationLimiter::getCurrentDelayedCount);
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            // Because start needs the server that configure() builds, this failure both completes
            // startedFuture exceptionally and throws, so waiters and the caller both see it.
            if (nettyServer == null) {
                RuntimeException exception = new IllegalStateException("NettyServer is not configured yet");
                this.startedFuture.completeExceptionally(exception);
                throw exception;
            }
            try {
                // Blocks until the server has bound. A configured port of 0 therefore becomes the
                // real port chosen at bind time.
                boundPort = nettyServer.start(endpoint.host(), endpoint.port()).get();
                log.info("Started netty server on port {}", boundPort);
                logEffectiveCrpConfig(brokerConfig.brokerCrpEnabled(),
                        brokerConfig.brokerToEdgeCrpLkcDenylist());
                // The idle tracker exists only when broker load is enabled; it samples the worker
                // event-loop group at the interval read in configure().
                brokerLoad.ifPresent(bl -> {
                    eventLoopIdleTracker = new EventLoopIdleTracker(
                            bl,
                            listenerName.value(),
                            time,
                            idleRatioSampleIntervalMs,
                            metrics,
                            metricTags);
                    eventLoopIdleTracker.startTracking(nettyServer.workerGroup(), log);
                });
                this.startedFuture.complete(null);
            } catch (Throwable e) {
                log.error("Failed to start netty server", e);
                this.startedFuture.completeExceptionally(e);
            }
        } else {
            log.warn("Netty server is already started, ignoring");
        }
    }

    @Override
    public void beginShutdown() {
        if (closed.compareAndSet(false, true)) {
            try {
                if (eventLoopIdleTracker != null) {
                    eventLoopIdleTracker.stop();
                }
                if (nettyServer != null) {
                    // Shutdown is asynchronous: cleanup runs when the server's shutdown future
                    // completes, whether normally or with an error, so this method can return
                    // before resources are released.
                    nettyServer.shutdown()
                            .whenComplete((x, shutdownException) -> {
                                if (shutdownException != null) {
                                    log.error("Error shutting down netty server", shutdownException);
                                }
                                cleanupAfterNettyServerShutdownSafely();
                            });
                } else {
                    cleanupAfterNettyServerShutdownSafely();
                }
            } catch (Throwable e) {
                cleanupAfterNettyServerShutdownSafely();
                log.error("Error shutting down netty server", e);
                throw new RuntimeException(e);
            }
        } else {
            log.warn("Netty server is already shutting down, ignoring");
        }
    }

    @Override
    public void close() {
        // Delegates to beginShutdown(), so close and beginShutdown share the single-shot `closed`
        // guard.
        beginShutdown();
    }

    // Ensure that listener cleanup doesn't block or cancel shutdown of other listeners while ensuring that the error
    // is recorded.
    private void cleanupAfterNettyServerShutdownSafely() {
        // Any Throwable from cleanup is only logged, so a completion callback or a shutdown caller
        // never fails because of it.
        try {
            cleanupAfterNettyServerShutdown();
        } catch (Throwable t) {
            log.error("Error cleaning up Netty listener after server shutdown", t);
        }

    }

    /**
     * Releases resources in a set order. The eviction manager goes first, inside its own try, so a
     * failure there does not skip the rest. Then the channel builder and SSL context are closed
     * quietly and nulled, the per-thread metrics are closed and both thread maps cleared, and
     * finally the listener metrics, server metrics and the Metrics registry passed to the
     * constructor are closed.
     */
    private void cleanupAfterNettyServerShutdown() {
        try {
            if (connectionEvictionManager != null) {
                connectionEvictionManager.close();
                connectionEvictionManager = null;
            }
        } catch (Throwable t) {
            log.error("Error closing connection eviction manager", t);
        }
        if (channelBuilder != null) {
            Utils.closeQuietly(channelBuilder, "channelBuilder");
            channelBuilder = null;
        }
        if (sslContext != null) {
            Utils.closeQuietly(sslContext, "sslContext");
            sslContext = null;
        }
        selectorMetrics.values().stream().filter(Objects::nonNull).forEach(Selector.SelectorMetrics::close);
        selectorMetrics.clear();
        eventLoopConnectionCount.clear();
        Utils.closeQuietly(listenerMetrics, "listenerMetrics");
        if (nettyServerMetrics != null) {
            Utils.closeQuietly(nettyServerMetrics, "nettyServerMetrics");
            nettyServerMetrics = null;
        }
        Utils.closeQuietly(metrics, "metrics");
    }

    public PolicyCache policyCache() {
        return policyCache;
    }

    @Override
    public void closeConnectionsWithCredential(PublicCredential credential) {
        // A null credential only logs a warning. Otherwise nettyServer must already be configured.
        if (credential == null) {
            log.warn("Received null matching credential to close connections, ignoring");
            return;
        }
        // The event is fired into the pipeline of every tracked HTTP/2 stream channel; the
        // handlers in each pipeline decide whether their stream matches the credential.
        CloseStreamWithPublicCredentialEvent userEvent = new CloseStreamWithPublicCredentialEvent(credential);
        nettyServer.trackedChannels().stream()
                .filter(Http2StreamChannel.class::isInstance)
                .forEach(channel -> channel.pipeline().fireUserEventTriggered(userEvent));
    }

    @Override
    protected int localPort() {
        // Before a successful bind, asking for the port triggers start(); afterwards the bound
        // port is returned directly.
        if (boundPort <= 0) {
            this.start();
        }
        return boundPort;
    }

    @Override
    protected void reverseAndAdd(ReverseChannel reverseChannel) {
        throw new UnsupportedOperationException("NettyKafkaListener does not support reverse connections");
    }

    @Override
    protected List<KafkaListener.ProcessorMetrics> processorMetrics() {
        return List.of(this);
    }

    Optional<BrokerLoad> getBrokerLoad() {
        return brokerLoad;
    }

    ConcurrentScheduledOperationLimiter getScheduledOperationLimiter() {
        return scheduledOperationLimiter;
    }

    boolean getShouldParseSNIHostName() {
        return shouldParseSNIHostName;
    }

    boolean getShouldParseLkcId() {
        return shouldParseLkcId;
    }

    @Override
    public ListenerName listenerName() {
        // Rebuilt from the endpoint on each call; the result equals the normalised name stored in
        // the `listenerName` field.
        return ListenerName.normalised(endpoint.listener());
    }

    @Override
    public Set<String> reconfigurableConfigs() {
        // The union of the SSL context's keys (SSL listeners only), the three pipelining keys and
        // the two CRP keys.
        Set<String> configs = new HashSet<>();
        if (sslContext != null) {
            configs.addAll(sslContext.reconfigurableConfigs());
        }
        configs.addAll(PIPELINING_INFLIGHT_LIMITS_CONFIGS);
        configs.add("confluent.broker.to.edge.crp.lkc.denylist");
        configs.add("confluent.broker.crp.enabled");
        return configs;
    }

    /**
     * reconfigure() rebuilds the limits only when all three of these keys are present in the new
     * configs.
     */
    private static final Set<String> PIPELINING_INFLIGHT_LIMITS_CONFIGS = Set.of(
        "confluent.request.pipelining.connection.produce.bytes.enable",
        "confluent.request.pipelining.connection.produce.max.bytes",
        "confluent.request.pipelining.connection.produce.max.requests");

    @Override
    public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
        // Only SSL keys are validated here; the pipelining and CRP values are not checked before
        // reconfigure() applies them.
        if (sslContext != null) {
            log.debug("Validating reconfiguration for listener {}", listenerName);
            sslContext.validateReconfiguration(configs);
        }
    }

    @Override
    public void reconfigure(Map<String, ?> configs) {
        if (sslContext != null) {
            log.debug("Reconfiguring listener {}", listenerName);
            sslContext.reconfigure(configs);
        }
        // A partial set of pipelining keys is ignored. Example: enable=false, max.bytes=1048576,
        // max.requests=5 gives limits of (-1, 5). If these limits equal the current ones, no swap
        // or log happens. The casts expect Boolean, Long and Integer values.
        if (PIPELINING_INFLIGHT_LIMITS_CONFIGS.stream().allMatch(configs::containsKey)) {
            Boolean produceBytesEnable = (Boolean) configs
                    .get("confluent.request.pipelining.connection.produce.bytes.enable");
            Long produceMaxBytes = (Long) configs
                    .get("confluent.request.pipelining.connection.produce.max.bytes");
            Integer maxRequests = (Integer) configs
                    .get("confluent.request.pipelining.connection.produce.max.requests");
            PipeliningInflightLimits newLimits = new PipeliningInflightLimits(
                    produceBytesEnable ? produceMaxBytes : -1L, maxRequests);
            if (!newLimits.equals(pipeliningInflightLimits)) {
                log.info("Updating pipelining in-flight limits from {} to {}", pipeliningInflightLimits, newLimits);
                pipeliningInflightLimits = newLimits;
            }
        }

        // The CRP values are only logged here; each new stream reads the CRP flag and denylist
        // from brokerConfig.
        logEffectiveCrpConfig(crpEnabledFromConfigs(configs),
                crpLkcDenylistFromConfigs(configs));
    }

    PipeliningInflightLimits pipeliningInflightLimits() {
        return pipeliningInflightLimits;
    }

    @Override
    public void configure(Map<String, ?> configs) {
        // The SSL context must exist before newNettyServer() below, because the server builder is
        // given sslContext.
        if (isSslListener()) {
            sslContext = NettySslContext.forServer(this.clientAuthConfigOverride());
            sslContext.configure(configs);
        }

        if (isSaslListener()) {
            // Reject sasl async auth for http/2 listener
            Boolean asyncAuthEnable = (Boolean) configs.get("sasl.server.authn.async.enable");
            if (asyncAuthEnable != null && asyncAuthEnable) {
                throw new InvalidConfigurationException("HTTP/2 listener does not support async SASL authentication");
            }

            // Only the presence of the mechanism list is checked here, not its contents.
            List<String> enabledMechanisms = (List<String>) configs.get("sasl.enabled.mechanisms");
            if (enabledMechanisms == null) {
                throw new InvalidConfigurationException("SASL enabled mechanism can not be null for SASL listener");
            }
        }

        // Cache configs for later use by interceptor builders
        this.configs = configs;

        // The version callback always passes 0 as the first argument and true as the second only
        // for versions below 4.
        channelBuilder = ChannelBuilders.serverChannelBuilder(listenerName,
                false,
                endpoint.securityProtocol(),
                brokerConfig,
                credentialProvider.credentialCache,
                credentialProvider.tokenCache,
                time,
                logContext,
                version -> apiVersionManager.apiVersionResponse(0, version.shortValue() < 4),
                requestCallback,
                metrics);
        // Applies a tenant config source that was set before configure() created this builder.
        if (channelBuilder instanceof SaslChannelBuilder) {
            tenantConfigSource.ifPresent(((SaslChannelBuilder) channelBuilder)::setTenantConfigSource);
        }

        gracefulCloseTimeoutMs = ConfluentConfigs.getIntValueOrDefault(configs,
            "confluent.protocol.netty.http2.stream.graceful.close.timeout.ms",
            ConfluentConfigs.HTTP2_STREAM_GRACEFUL_CLOSE_TIMEOUT_MS_DEFAULT);
        idleRatioSampleIntervalMs = ConfluentConfigs.getLongValueOrDefault(configs,
                "confluent.protocol.netty.idle.ratio.sample.interval.ms",
                1000L);
        // Falls back to the broker-wide connections.max.idle.ms when the listener configs lack the
        // key.
        this.connectionMaxIdleMs.set(ConfluentConfigs.getLongValueOrDefault(configs,
            "connections.max.idle.ms",
            brokerConfig.getLong("connections.max.idle.ms")));
        // The server is built after the SSL context and the graceful-close and idle settings; the
        // eviction manager and NettyServerMetrics, which takes the server, must come after it.
        this.nettyServer = newNettyServer(configs);
        setupConnectionEvictionManager(configs);
        this.nettyServerMetrics = new NettyServerMetrics(configs, metrics, metricTags, nettyServer, time, logContext);
        this.proxyTlvParser = ProxyTlvParserUtil.proxyTlvParser(configs);
        this.enableIPFilteringForLoopbackAddress = ConfluentConfigs.getBooleanValueOrDefault(
                configs,
                "confluent.k2proxy.enable.ip.filtering.on.loopback",
                false);

        // Validation defaults to mode "OFF" when the key is unset; the validator is applied to
        // each stream's network context.
        NetworkContextValidationMode spiffeValidationMode = NetworkContextValidationMode.fromString(
                ConfluentConfigs.getStringValueOrDefault(configs,
                    "confluent.spiffe.network.context.validation.mode",
                    "OFF"));
        this.networkTypeValidator = new NetworkTypeValidator(spiffeValidationMode, metrics, metricTags, logContext);
        this.shouldParseSNIHostName = ConfluentConfigs.getBooleanValueOrDefault(configs,
                "confluent.multitenant.parse.sni.host.name.enable",
                false);
        this.shouldParseLkcId = ConfluentConfigs.getBooleanValueOrDefault(configs,
                "confluent.multitenant.parse.lkc.id.enable",
                false);
    }

    /**
     * Gets the configurations that were passed to this listener.
     */
    public Map<String, ?> configs() {
        return configs;
    }

    /**
     * Creates a new BrokerInterceptor for use with a stream.
     * Each stream gets its own interceptor instance, with the request rate quota manager
     * and the tenant config source set when they are available.
     *
     * @return a new BrokerInterceptor instance for use with a single stream, or null if not configured
     */
    private BrokerInterceptor newBrokerInterceptor() {
        // Built anew for every stream from the configs cached by configure(), so configure() must
        // run first. A null interceptor gets neither the request quota manager nor the tenant
        // source.
        BrokerInterceptor brokerInterceptor =  ConfluentConfigs.buildBrokerInterceptor(ConnectionMode.SERVER, configs);
        if (quotaManagers != null && brokerInterceptor != null) {
            brokerInterceptor.setRequestRateQuotaManager(quotaManagers.request());
        }
        if (brokerInterceptor != null) {
            tenantConfigSource.ifPresent(brokerInterceptor::setTenantConfigSource);
        }
        return brokerInterceptor;
    }

    @Override
    public void setTenantConfigSource(TenantConfigSource source) {
        // A null source clears the Optional, but null is still passed on to an existing SASL
        // channel builder.
        this.tenantConfigSource = Optional.ofNullable(source);
        if (channelBuilder instanceof SaslChannelBuilder) {
            ((SaslChannelBuilder) channelBuilder).setTenantConfigSource(source);
        }
    }

    private String clientAuthConfigOverride() {
        // Resolves this listener's SSL client-auth override from the broker and listener configs,
        // for the server SSL context built in configure().
        Map<String, Object> configs = ChannelBuilders.channelBuilderConfigs(brokerConfig, listenerName);
        return ChannelBuilders.getSslClientAuthOverride(endpoint.securityProtocol(),
                brokerConfig,
                listenerName,
                configs);
    }

    private boolean isSslListener() {
        return endpoint.securityProtocol() == SecurityProtocol.SSL || endpoint.securityProtocol() == SecurityProtocol.SASL_SSL;
    }

    private boolean isSaslListener() {
        return endpoint.securityProtocol() == SecurityProtocol.SASL_PLAINTEXT || endpoint.securityProtocol() == SecurityProtocol.SASL_SSL;
    }

    private boolean isProxyProtocolNone(String proxyProtocolVersion) {
         // Matches only the exact string form of ProxyProtocol.NONE.
         return ProxyProtocol.NONE.toString().equals(proxyProtocolVersion);
    }

    NettyServer newNettyServer(Map<String, ?> configs) {
        int numBossThreads = ConfluentConfigs.getIntValueOrDefault(configs,
                "confluent.protocol.netty.num.boss.threads",
                1);

        /*
            a configured value of 0 means twice the number of available processors
         */
        int numWorkerThreads = ConfluentConfigs.getIntValueOrDefault(configs,
                "confluent.protocol.netty.num.worker.threads",
                0);
        // On an 8-processor host this yields 16 worker threads; values other than 0, including
        // negative ones, are passed through unchanged.
        if (numWorkerThreads == 0) {
            numWorkerThreads = 2 * Runtime.getRuntime().availableProcessors();
        }

        boolean threadAffinityEnabled = ConfluentConfigs.getBooleanValueOrDefault(configs,
            "confluent.protocol.netty.thread.affinity.enabled",
            false);

        boolean http2FlowControlEnabled = ConfluentConfigs.getBooleanValueOrDefault(configs,
            "confluent.protocol.netty.http2.flow.control.enabled",
            true);

        int http2ConnectionWindowSize = ConfluentConfigs.getIntValueOrDefault(configs,
            "confluent.protocol.netty.http2.connection.window.size",
            31457280);

        int fileTransferChunkSize = ConfluentConfigs.getIntValueOrDefault(configs,
                "confluent.protocol.netty.http2.stream.channel.file.transfer.chunk.size",
                8192);

        int byteBufferTransferChunkSize = ConfluentConfigs.getIntValueOrDefault(configs,
                "confluent.protocol.netty.http2.stream.channel.byte.buffer.transfer.chunk.size",
                8192);

        int maxDataTransferPerSendSize = ConfluentConfigs.getIntValueOrDefault(configs,
                "confluent.protocol.netty.http2.stream.channel.max.data.transfer.per.send.size",
                0);

        // Only the HTTP2 listener protocol gives an HTTP/2 server; every other Netty-compatible
        // protocol gives a socket server.
        NettyServer.NettyServerProtocol serverProtocol = listenerProtocol == ListenerProtocol.HTTP2
                ? NettyServer.NettyServerProtocol.HTTP2
                : NettyServer.NettyServerProtocol.SOCKET;

        log.info("Creating NettyServer for listener {} with protocol={}, numBossThreads={}, numWorkerThreads={}, " +
                "threadAffinityEnabled={}, http2FlowControlEnabled={}, " +
                "http2ConnectionWindowSize={}, fileTransferChunkSize={}, byteBufferTransferChunkSize={}, maxDataTransferPerSendSize={}",
                endpoint.listener(), serverProtocol, numBossThreads, numWorkerThreads, threadAffinityEnabled, http2FlowControlEnabled,
                http2ConnectionWindowSize, fileTransferChunkSize, byteBufferTransferChunkSize, maxDataTransferPerSendSize);

        // buildStreamHandlerCreator() runs once here; the function it returns runs for each new
        // stream. The accept backlog is fixed at 1024.
        return NettyServer.Builder.newServerBuilder(logContext, endpoint.listener(), sslContext, buildStreamHandlerCreator(), serverProtocol)
                .withBossThreads(numBossThreads)
                .withWorkerThreads(numWorkerThreads)
                .withThreadAffinityEnabled(threadAffinityEnabled)
                .withHttp2Settings(createHttp2Settings(configs))
                .withFlowControlEnabled(http2FlowControlEnabled)
                .withHttp2ConnectionWindowSize(http2ConnectionWindowSize)
                .withFileTransferChunkSize(fileTransferChunkSize)
                .withByteBufferTransferChunkSize(byteBufferTransferChunkSize)
                .withMaxDataTransferPerSendSize(maxDataTransferPerSendSize)
                .withOption(ChannelOption.SO_BACKLOG, 1024)
                .build();
    }

    static void writeStreamResponseHeaders(NettyStream stream, K2PStreamMetadata streamMetadata,
                                           boolean policyDeliveryPromised) {
        // Only HTTP/2 streams receive response headers; for other stream types this does nothing.
        // The headers carry whether policy delivery is promised, which callers set to the stream's
        // CRP decision.
        if (stream instanceof NettyHttp2Stream) {
            NettyHttp2Stream http2Stream = (NettyHttp2Stream) stream;
            Http2Headers responseHeaders = new DefaultHttp2Headers();
            new BrokerToEdgeMetadata(policyDeliveryPromised).serialize(responseHeaders);
            LOG.debug("Stream {} handshake: edge supports control-messages v{}, " +
                            "advertising policy delivery = {}",
                    http2Stream.streamId(),
                    streamMetadata.controlMessageVersion(),
                    policyDeliveryPromised);
            http2Stream.sendHeaders(responseHeaders);
        }
    }

    /**
     * Checks whether an LKC is on the CRP denylist, using the LKC ID
     * resolved from the stream metadata and multi-tenant metadata.
     */
    static boolean isLkcDenylisted(K2PStreamMetadata streamMetadata,
                                   Optional<MultiTenantMetadata> multiTenantMetadata,
                                   List<String> denylist) {
        // An empty denylist returns at once without resolving the LKC, and an LKC that resolves to
        // null is never denylisted.
        if (denylist.isEmpty()) {
            return false;
        }
        String lkc = BrokerToEdgeControlMessageManager.resolveLkcFromStream(streamMetadata,
                multiTenantMetadata);
        if (lkc != null && denylist.contains(lkc)) {
            LOG.debug("CRP CM emission suppressed by denylist for LKC {}", lkc);
            return true;
        }
        return false;
    }

    private void logEffectiveCrpConfig(boolean crpEnabled, java.util.List<String> denylist) {
        log.info("Effective CRP config: broker.crp.enabled={}, lkc.denylist={}", crpEnabled, denylist);
    }

    static boolean crpEnabledFromConfigs(Map<String, ?> configs) {
        // A missing or non-Boolean value counts as false.
        Object value = configs.get("confluent.broker.crp.enabled");
        return value instanceof Boolean ? (Boolean) value : false;
    }

    @SuppressWarnings("unchecked")
    static java.util.List<String> crpLkcDenylistFromConfigs(Map<String, ?> configs) {
        // A missing or non-List value gives an empty list; the elements are cast without a check.
        Object value = configs.get("confluent.broker.to.edge.crp.lkc.denylist");
        return value instanceof java.util.List ? (java.util.List<String>) value : java.util.List.of();
    }

    BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> buildStreamHandlerCreator() {
        // Runs for each new stream with its request headers. The ID checks and address resolution
        // come before any quota is counted, and the quota check comes before the transport,
        // handlers and eviction tracking are built.
        return (stream, headers) -> {
            K2PStreamMetadata streamMetadata = new K2PStreamMetadata(headers);
            // Both checks throw IllegalArgumentException on a mismatch, which aborts stream
            // creation.
            validatePhysicalClusterId(streamMetadata);
            validateBrokerId(streamMetadata);
            if (streamMetadata.clientAddress() == null) {
                log.warn("Client address is not provided in the stream metadata from k2proxy.");
            }
            InetAddress clientAddress;
            try {
                // A resolution failure aborts the stream, because no connection quota could be
                // charged without an address.
                clientAddress = InetAddress.getByName(streamMetadata.clientAddress());
            } catch (UnknownHostException e) {
                throw new RuntimeException("Unable to get client address. No connection quota can be " +
                        "enforced, aborting stream creation.", e);
            }

            String sniHostname = streamMetadata.sniHostname();
            PathAwareSniHostName pathAwareSniHostName = null;
            // SNI is parsed only when a non-empty host name is present; otherwise lkcId stays null
            // for the quota check and the connection ID.
            if (sniHostname != null && !sniHostname.isEmpty()) {
                pathAwareSniHostName = new PathAwareSniHostName(sniHostname, subdomainPrefix, altLkcResolver);
            }
            String lkcId = pathAwareSniHostName != null ? pathAwareSniHostName.logicalClusterId() : null;
            NettyProxyTlvProvider proxyTlvProvider = buildProxyTlvProvider(streamMetadata);
            // The network context is null when no NetworkContext TLV arrived; the validator
            // receives it as is.
            networkTypeValidator.validate(networkContextFrom(proxyTlvProvider), stream);

            // Enforce connection quota before setting up the stream handler
            NettyStream.StreamHandler quotaHandler = enforceConnectionQuota(stream, clientAddress, lkcId);
            // A non-null handler means the stream is throttled. That no-op handler is returned
            // instead, and no transport, request handler or eviction tracking is set up.
            if (quotaHandler != null) {
                return quotaHandler;
            }

            Integer clientPort = streamMetadata.clientPort();
            Runnable mtlsCredentialsIgnoredCallback =
                    () -> listenerMetrics.recordMtlsCredentialsIgnoredDueToNoS2sMtls();
            SaslNettyTransport saslNettyTransport =
                    new SaslNettyTransport(logContext, stream, clientAddress, clientPort, enableIPFilteringForLoopbackAddress,
                            mtlsCredentialsIgnoredCallback);
            // The creation time and sequence ID are shared between eviction tracking and the
            // untrack call in the close callback, so both refer to the same entry.
            long creationTimeMs = time.milliseconds();
            // Sequence id passed to the eviction manager together with the connection id
            long seqId = sequenceIdGenerator.getAndIncrement();
            // The stream handler creator runs on the stream's event-loop thread, so this is the
            // thread whose per-thread count and metrics the close callback must decrement.
            Thread eventLoopThread = Thread.currentThread();
            // Example: client connection ID "c1" and LKC "lkc-1" give "c1(lkc-1)-<remote address
            // and stream number>", and without an LKC "c1-<remote...>". With no client connection
            // ID, the plain stream ID is used.
            String composedConnectionId = stream.streamId();

            // compose connection ID <clientConnectionId>[(<lkcId>)]-<remote address and stream number>
            if (streamMetadata.clientConnectionId() != null && !streamMetadata.clientConnectionId().isEmpty()) {
                StringBuilder composedConnectionIdBuilder = new StringBuilder(streamMetadata.clientConnectionId());
                if (lkcId != null && !lkcId.isEmpty()) {
                    composedConnectionIdBuilder.append("(").append(lkcId).append(")");
                }
                composedConnectionIdBuilder.append("-").append(StreamIdUtils.remoteAddressAndStreamNumber(stream));
                composedConnectionId = composedConnectionIdBuilder.toString();
            }

            // Every "]" in the prefix is replaced, so a prefix ending "nodeId=1]" becomes
            // "nodeId=1, connectionId=c1] ".
            LogContext streamHandlerLogContext = new LogContext(logContext.logPrefix().replace("]", ", connectionId=" + composedConnectionId + "] "));

            // Pipelining limits are read through a supplier, so reconfiguration reaches this
            // stream later, while the idle timeout is captured once as the value at this moment.
            BrokerServerStreamHandler streamHandler = new BrokerServerStreamHandler(stream,
                    clientAddress,
                    brokerConfig::requestPipeliningMaxInFlightRequestsPerConnection,
                    () -> pipeliningInflightLimits,
                    gracefulCloseTimeoutMs,
                    listenerMetrics,
                    nettyServerMetrics,
                    brokerConfig.failedAuthenticationDelayMs(),
                    inetAddressToTenantContext,
                    scheduledOperationLimiter,
                    time,
                    brokerConfig.confluentConfig().tenantLatencyMetricEnabled(),
                    connectionMaxIdleMs.get(),
                    brokerConfig.idlenessIgnoredApiKeys(),
                    reverseCallback,
                    composedConnectionId,
                    streamHandlerLogContext,
                    brokerLoad);

            // Idleness checking begins before the transport and request handler are attached.
            streamHandler.initIdlenessCheck();

            // The transport must hold the stream handler before buildKafkaRequestHandler, which
            // receives this same transport.
            saslNettyTransport.sendTransport(streamHandler);
            BrokerKafkaRequestHandler kafkaRequestHandler = buildKafkaRequestHandler(stream, clientAddress, proxyTlvProvider,
                    pathAwareSniHostName, saslNettyTransport, streamHandler, streamHandlerLogContext);

            try {
            Runnable onCloseCompleteCallback = onCloseCompleteCallback(stream, eventLoopThread, clientAddress, creationTimeMs, seqId, kafkaRequestHandler, composedConnectionId);

            streamHandler.init(kafkaRequestHandler, selectorMetrics.get(eventLoopThread), onCloseCompleteCallback);
            } catch (Exception e) {
                // If the close callback or init fails, the request handler is closed before the
                // exception propagates, so the stream handler is never returned.
                kafkaRequestHandler.close();
                throw e;
            }
            // Control messages are used only when the edge supports them, the broker flag is on,
            // and the stream's LKC is not on the denylist.
            boolean isCrpEnabled =
                    streamMetadata.isControlMessageSupportedByEdge()
                    && brokerConfig.brokerCrpEnabled()
                    && !isLkcDenylisted(streamMetadata, multiTenantMetadata,
                            brokerConfig.brokerToEdgeCrpLkcDenylist());

            // Tell the stream handler whether the edge supports control messages.
            streamHandler.setEdgeSupportsControlMessages(streamMetadata.isControlMessageSupportedByEdge());

            // The response headers announcing policy delivery are written before any control
            // message is sent on the stream.
            writeStreamResponseHeaders(stream, streamMetadata, isCrpEnabled);

            if (isCrpEnabled) {
                // Tenant context is delivered before policy; the principal builder is passed as
                // null when the request handler has none.
                BrokerToEdgeControlMessageManager.deliverTenantContext(
                        stream, streamMetadata, pathAwareSniHostName,
                        clientAddress, listenerName, streamHandler,
                        saslNettyTransport, multiTenantMetadata,
                        kafkaRequestHandler.principalBuilder().orElse(null));
                BrokerToEdgeControlMessageManager.deliverPolicy(
                        stream, streamMetadata, streamHandler,
                        saslNettyTransport, multiTenantMetadata, policyCache);
            }

            // Track the connection asynchronously so the eviction manager can close it gracefully
            if (connectionEvictionManager != null) {
                // Tracking starts only after the handler is fully initialised; eviction closes the
                // stream through closeGracefully.
                connectionEvictionManager.trackConnectionAsync(
                        composedConnectionId,
                        creationTimeMs,
                        seqId,
                        streamHandler::closeGracefully);
            }

            return streamHandler;
        };
    }

    private Runnable onCloseCompleteCallback(NettyStream stream, Thread eventLoopThread,
                                             InetAddress clientAddress, long creationTimeMs, long seqId,
                                             BrokerKafkaRequestHandler kafkaRequestHandler, String composedConnectionId) {
        // Reverses the per-stream accounting: the thread's open count and close metric, the IP
        // quota, and the authenticated-tenant count if one was set. It then notifies every
        // disconnect listener, each in its own try so one failure does not skip the rest, and
        // untracks the stream from eviction.
        return () -> {
            eventLoopConnectionCount.compute(eventLoopThread, (thread, count) -> count - 1);
            selectorMetrics.get(eventLoopThread).connectionClosed.record();
            connectionQuotas.dec(listenerName, clientAddress, inetAddressToTenantContext);
            if (kafkaRequestHandler.getAuthenticatedTenantId() != null) {
                connectionQuotas.decAuthenticatedConnectionCount(kafkaRequestHandler.getAuthenticatedTenantId(), connectionQuotas.tenantConnectionQuota());
            }
            for (ConnectionDisconnectListener listener : this.connectionDisconnectListeners) {
                try {
                    listener.onDisconnect(composedConnectionId);
                } catch (Throwable t) {
                    log.error("Error while notifying connection disconnect listener {} for connection {}",
                            listener.getClass().getName(), composedConnectionId, t);
                }
            }

            // Clean up tracking from eviction manager
            if (connectionEvictionManager != null) {
                connectionEvictionManager.untrackConnectionAsync(
                        composedConnectionId,
                        creationTimeMs,
                        seqId);
            }
        };
    }

    private void validatePhysicalClusterId(K2PStreamMetadata streamMetadata) {
        Optional<String> pkc = brokerPkc();
        String k2proxyPkc = streamMetadata.pkc();
        // When either PKC is unknown or blank, the check is skipped with a warning and the stream
        // is accepted.
        if (pkc.isEmpty() || k2proxyPkc == null || k2proxyPkc.isBlank()) {
            log.warn("Pkc value is not found. broker pkc: {}, k2proxy pkc: {}",
                    pkc.orElse("null"), k2proxyPkc);
            return;
        }
        // Example: a broker PKC of "pkc-a" with a header value of "pkc-b" throws and aborts the
        // stream.
        if (!pkc.get().equals(k2proxyPkc)) {
            throw new IllegalArgumentException("Invalid physical cluster ID: expected '" +
                    pkc.get() + "' but received '" +
                    k2proxyPkc + "'");
        }
    }

    private void validateBrokerId(K2PStreamMetadata streamMetadata) {
        Integer k2proxyBrokerId = streamMetadata.brokerId();
        // A missing broker ID in the headers is accepted and only logged at debug level.
        if (k2proxyBrokerId == null) {
            log.debug("Broker ID value is not found. broker ID: {}, k2proxy broker ID: null",
                    nodeId);
            return;
        }

        // Example: nodeId 1 with a header broker ID of 2 throws and aborts the stream.
        if (!Objects.equals(nodeId, k2proxyBrokerId)) {
            throw new IllegalArgumentException("Invalid broker ID: expected '" +
                    nodeId + "' but received '" +
                    k2proxyBrokerId + "'");
        }
    }

    Optional<String> brokerPkc() {
        // Read once into a local so a concurrent update cannot change the value between the null
        // check and the return.
        Optional<String> cached = cachedBrokerPkc;
        if (cached != null) {
            return cached;
        }

        if (multiTenantMetadata.isPresent()) {
            MultiTenantMetadata mtMetadata = multiTenantMetadata.get();
            // While metadata is not up, empty is returned without caching, so a later stream
            // retries.
            if (!mtMetadata.isUp()) {
                return Optional.empty();
            }
            try {
                // The first logical cluster whose metadata is Kafka metadata supplies the physical
                // cluster ID. An empty result, when no such cluster exists, is still cached.
                Optional<String> result = mtMetadata.logicalClusterIds().stream()
                        .map(mtMetadata::metadata)
                        .filter(logicalCluster -> logicalCluster instanceof KafkaLogicalClusterMetadata)
                        .findFirst()
                        .map(logicalCluster -> (KafkaLogicalClusterMetadata) logicalCluster)
                        .map(KafkaLogicalClusterMetadata::physicalClusterId);
                cachedBrokerPkc = result;
                return result;
            } catch (Exception e) {
                // Don't cache exceptions so we retry next time
                log.error("Could not retrieve broker PKC for validation: ", e);
                return Optional.empty();
            }
        }

        // Without multi-tenant metadata the answer never changes, so empty is cached.
        Optional<String> result = Optional.empty();
        cachedBrokerPkc =  result;
        return result;
    }

    private NettyProxyTlvProvider buildProxyTlvProvider(K2PStreamMetadata streamMetadata) {
        NettyProxyTlvProvider proxyTlvProvider = new NettyProxyTlvProvider(log, proxyTlvParser);

        byte[] networkContextBytes = streamMetadata.pp2Cfltv2NetworkContext();
        // The NetworkContext bytes are stored under the network-context TLV type, followed by each
        // v1 TLV from the headers.
        proxyTlvProvider.addTlv(CloudProxyTlvParser.NETWORK_CONTEXT_TLV_TYPE, networkContextBytes);

        for (ProxyTlv tlv : streamMetadata.pp2CfltV1Tlvs()) {
            proxyTlvProvider.addTlv(tlv);
        }

        return proxyTlvProvider;
    }

    private static NetworkContext networkContextFrom(NettyProxyTlvProvider proxyTlvProvider) {
        ProxyTlv networkContextTlv = proxyTlvProvider.tlv(CloudProxyTlvParser.NETWORK_CONTEXT_TLV_TYPE);
        // Returns null when no such TLV exists; the cast relies on the parser computing a
        // NetworkContext for this type.
        return networkContextTlv != null ? (NetworkContext) networkContextTlv.computedValue() : null;
    }

    private BrokerKafkaRequestHandler buildKafkaRequestHandler(NettyStream nettyStream,
                                                               InetAddress clientAddress,
                                                               NettyProxyTlvProvider proxyTlvProvider,
                                                               PathAwareSniHostName pathAwareSniHostName,
                                                               SaslNettyTransport saslNettyTransport,
                                                               BrokerServerStreamHandler streamHandler,
                                                               LogContext streamHandlerLogContext) {
        // Gets or lazily creates the current event-loop thread's metrics, which also seeds that
        // thread's connection count.
        Selector.SelectorMetrics sensors = selectorMetrics(channelBuilder.securityMechanisms());
        ChannelMetadataRegistry metadataRegistry = new NettyMetadataRegistry(sensors);
        metadataRegistry.registerClientInformation(ClientInformation.EMPTY);
        NetworkContext networkContext = networkContextFrom(proxyTlvProvider);
        // Cipher information is registered only when the network context holds a TLS result inside
        // its connection context; otherwise only a debug line is logged.
        if (networkContext != null) {
            if (networkContext.hasConnectionContext() && networkContext.getConnectionContext().hasTlsResult()) {
                String cipherSuite = networkContext.getConnectionContext().getTlsResult().getCipherSuite();
                String tlsVersion = networkContext.getConnectionContext().getTlsResult().getTlsVersion();
                CipherInformation cipherInformation = new CipherInformation(cipherSuite, tlsVersion);
                metadataRegistry.registerCipherInformation(cipherInformation);
            } else {
                log.debug("No TLS result found in the NetworkContext TLV");
            }
        } else {
            log.debug("No NetworkContext TLV found in the proxy protocol TLVs");
        }
        // The authenticator type follows the channel builder type; each one is built only when the
        // request handler calls the supplier. Any other builder type fails the stream.
        Supplier<Authenticator> authenticatorCreator;
        if (channelBuilder instanceof SaslChannelBuilder) {

            SaslChannelBuilder saslChannelBuilder = (SaslChannelBuilder) this.channelBuilder;
            authenticatorCreator = () -> saslChannelBuilder.buildServerAuthenticator(nettyStream.streamId(), metadataRegistry, saslNettyTransport);

        } else if (channelBuilder instanceof SslChannelBuilder) {

            log.warn("Authentication isn't setup to use SASL. Defaulting to Netty ssl authenticator");

            SslChannelBuilder sslChannelBuilder = (SslChannelBuilder) this.channelBuilder;
            authenticatorCreator = () -> sslChannelBuilder.buildNettyAuthenticator(nettyStream, clientAddress);

        } else if (channelBuilder instanceof PlaintextChannelBuilder) {

            log.warn("Authentication isn't setup to use SASL. Defaulting to Netty plaintext authenticator");

            PlaintextChannelBuilder plaintextChannelBuilder = (PlaintextChannelBuilder) this.channelBuilder;
            authenticatorCreator = () -> plaintextChannelBuilder.buildNettyAuthenticator(nettyStream, clientAddress);
        } else {
            throw new IllegalStateException("Unsupported channel builder type: " + this.channelBuilder.getClass().getName());
        }

        Thread eventLoopThread = Thread.currentThread();
        // This increment relies on selectorMetrics(...) above having seeded this thread's count to
        // 0 first.
        eventLoopConnectionCount.compute(eventLoopThread, (thread, count) -> count + 1);
        selectorMetrics.get(eventLoopThread).connectionCreated.record();
        BrokerKafkaRequestHandler handler = new BrokerKafkaRequestHandler(
                nodeId,
                nettyStream,
                time,
                brokerConfig.socketRequestMaxBytes(),
                () -> uniqueIdGenerator.generate(time.milliseconds()),
                newBrokerInterceptor(),
                metrics,
                sensors,
                listenerMetrics,
                inetAddressToTenantContext,
                pathAwareSniHostName,
                shouldParseSNIHostName,
                shouldParseLkcId,
                apiVersionManager,
                new ProduceConsumeAuditLogTracker(),
                memoryPool,
                requestChannel,
                requestCallback,
                auditLogProvider,
                requestLogFilter,
                authenticatorCreator,
                saslNettyTransport,
                metadataRegistry,
                streamHandler,
                connectionQuotas,
                quotaManagers,
                proxyTlvProvider,
                confluentMetricsContextProvider,
                streamHandlerLogContext,
                brokerLoad.map(bl -> bl::recordConnectionTimeNanos));
        // Bounded request size limits are applied after construction, from the broker's bounded
        // API keys and byte limit.
        handler.setBoundedRequestSizeLimit(brokerConfig.boundedRequestApiKeys(), brokerConfig.boundedRequestMaxBytes());
        return handler;
    }

    private Selector.SelectorMetrics selectorMetrics(Set<String> securityMechanisms) {
        Thread eventLoopThread = Thread.currentThread();
        Selector.SelectorMetrics eventLoopMetrics = selectorMetrics.get(eventLoopThread);
        // Runs only on the first stream a thread handles: the count is seeded to 0, the metrics
        // are tagged with the thread name, and the metrics are registered with broker load when
        // present.
        if (eventLoopMetrics == null) {
            eventLoopConnectionCount.put(eventLoopThread, 0);
            Map<String, String> metricTags = new HashMap<>(this.metricTags);
            metricTags.put(NETWORK_PROCESSOR_METRIC_TAG, eventLoopThread.getName());

            eventLoopMetrics = new Selector.SelectorMetrics(
                    metrics,
                    LISTENER_METRIC_GROUP_PREFIX,
                    metricTags,
                    false,
                    false,
                    log,
                    time,
                    new HashSet<>(),
                    securityMechanisms,
                    () -> eventLoopConnectionCount.get(eventLoopThread),
                    () -> 0,
                    () -> Long.MAX_VALUE);
            selectorMetrics.put(eventLoopThread, eventLoopMetrics);
            if (brokerLoad.isPresent()) {
                brokerLoad.get().monitorSelectorMetrics(eventLoopMetrics);
            }
        }
        return eventLoopMetrics;
    }

    private void setupConnectionEvictionManager(Map<String, ?> configs) {
        long connectionMaxAgeMs = ConfluentConfigs.getLongValueOrDefault(
            configs,
            "connections.max.age.ms",
            ConfluentConfigs.CONNECTIONS_MAX_AGE_MS_DEFAULT);

        long connectionMinExpireIntervalMs = ConfluentConfigs.getLongValueOrDefault(
            configs,
            "connection.min.expire.interval.ms",
            ConfluentConfigs.CONNECTIONS_MIN_EXPIRE_INTERVAL_DEFAULT);

        // Created only once. On a later configure() only the maximum age is updated, and the
        // minimum expire interval keeps its first value.
        if (connectionEvictionManager == null) {
            connectionEvictionManager = new ConnectionEvictionManager(
                listenerMetrics,
                time,
                connectionMaxAgeMs,
                connectionMinExpireIntervalMs,
                () -> this.connectionQuotas.maxConnectionsReached(this.listenerName));
        } else {
            connectionEvictionManager.setConnectionMaxAgeTime(connectionMaxAgeMs);
        }
    }

    static Http2Settings createHttp2Settings(Map<String, ?> configs) {
        // Defaults: an initial window of 153600 bytes, a maximum frame of 16384 bytes, and
        // 2147483647 concurrent streams.
        int initialWindowSize = ConfluentConfigs.getIntValueOrDefault(configs,
            "confluent.protocol.netty.http2.initial.window.size",
            153600);
        int maxFrameSize = ConfluentConfigs.getIntValueOrDefault(configs,
            "confluent.protocol.netty.http2.max.frame.size",
            16384);
        long maxConcurrentStreams = ConfluentConfigs.getLongValueOrDefault(configs,
            "confluent.protocol.netty.http2.max.concurrent.streams",
            2147483647L);
        return new Http2Settings()
            .initialWindowSize(initialWindowSize)
            .maxFrameSize(maxFrameSize)
            .maxConcurrentStreams(maxConcurrentStreams);
    }

    @Override
    public Map<String, String> metricTags() {
        // Returns the listener's own tag map, not a copy.
        return metricTags;
    }

    @Override
    public int delayedThrottledNewConnectionCount() {
        return 0; // not supported yet
    }

    private NettyStream.StreamHandler enforceConnectionQuota(NettyStream stream, InetAddress clientAddress, String lkcId) {
        // Exceeding the connection count quota throws TooManyConnectionsException, and stream
        // creation fails.
        if (connectionQuotas.violateConnectionCountQuota(listenerName, clientAddress)) {
            log.debug("Stream from {} is rejected due to violating connection quota", clientAddress);
            throw new TooManyConnectionsException(clientAddress, connectionQuotas.get(clientAddress));
        }
        // This call also counts the new connection. A positive throttle time returns a throttled
        // handler, while 0 returns null so the caller continues with normal setup.
        long throttleTimeMs = connectionQuotas.incrementAndGetConnectionRateThrottleTime(
                listenerName,
                clientAddress,
                shouldEnforceIpQuota,
                lkcId,
                shouldEnforceTenantQuota,
                inetAddressToTenantContext);
        if (throttleTimeMs > 0) {
            return createThrottledStreamHandler(stream, clientAddress, throttleTimeMs,
                    "connection quota", inetAddressToTenantContext);
        }
        // Not throttling: let caller proceed to set up the StreamHandler
        return null;
    }

    // Create a no-op stream handler that closes the stream after the throttle time has passed.
    private NettyStream.StreamHandler createThrottledStreamHandler(NettyStream stream,
                                                        InetAddress clientAddress,
                                                        long throttleTimeMs,
                                                        String quotaType,
                                                        InetAddressToTenantMapping tenantMapping) {
        log.warn("Stream {} from {} throttled for {} ms due to {}",
                stream, clientAddress, throttleTimeMs, quotaType);
        // The limiter closes the stream after the throttle delay. Because the connection was
        // already counted, the no-op handler's handleClose decrements the quota.
        scheduledOperationLimiter.handleDelayedOperation(stream, throttleTimeMs, stream::closeStream);
        return new NettyStream.NoOpStreamHandler() {
            @Override
            public void handleClose() {
                connectionQuotas.dec(listenerName, clientAddress, tenantMapping);
            }
        };
    }
}
