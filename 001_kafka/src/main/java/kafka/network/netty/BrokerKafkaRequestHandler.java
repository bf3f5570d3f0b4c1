package kafka.network.netty;

import io.confluent.kafka.multitenant.InetAddressToTenantContext;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

import kafka.network.InternalListenerAccessLogger;

import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.internals.ConfluentMetricsContextProvider;
import org.apache.kafka.common.network.Authenticator;
import org.apache.kafka.common.network.ChannelMetadataRegistry;
import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.network.DelayedResponseAuthenticationException;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.ProduceConsumeAuditLogTracker;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.network.RequestCallback;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ReadableBuf;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestLogFilter;
import org.apache.kafka.common.security.auth.AuthenticationContext;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipalBuilder;
import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;
import org.apache.kafka.common.security.authenticator.SaslNettyTransport;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.server.ApiVersionManager;
import org.apache.kafka.server.audit.AuditLogProvider;
import org.apache.kafka.server.interceptor.BrokerInterceptor;
import org.apache.kafka.server.quota.QuotaFactory;
import org.slf4j.Logger;

/**
 * Turns the complete requests of one stream into broker requests: parses each one, checks that the
 * listener serves its API and version, and submits it to the request channel with the stream as
 * the place its responses go. The stream's principal comes from its authenticator, which for
 * PLAINTEXT and SSL streams is complete from the start; a SASL stream's requests go to its SASL
 * authenticator until it completes. A SASL stream's tenant is the logical cluster its SNI host name
 * names, when the listener parses SNI host names. The other tenant arguments and the interceptor,
 * audit and quota ones belong to multi-tenant streams, which are not served here: they are accepted
 * and not used.
 */
class BrokerKafkaRequestHandler {

    private final Time time;
    private final int maxReceiveSize;
    private final ApiVersionManager apiVersionManager;
    private final MemoryPool memoryPool;
    private final RequestChannel requestChannel;
    private final Authenticator authenticator;
    private final NettySaslChannelBuilder.ServerAuthenticator saslAuthenticator;
    private final SaslNettyTransport saslNettyTransport;
    private final String logicalClusterId;
    private final ChannelMetadataRegistry metadataRegistry;
    private final BrokerServerStreamHandler streamHandler;
    private final Optional<LongConsumer> connectionTimeRecorder;
    private final Logger log;
    private Set<ApiKeys> boundedRequestApiKeys = Set.of();
    private int boundedRequestMaxBytes = Integer.MAX_VALUE;
    private KafkaPrincipal principal;

    @SuppressWarnings("checkstyle:ParameterNumber")
    BrokerKafkaRequestHandler(int nodeId, NettyStream nettyStream, Time time, int maxReceiveSize,
                              Supplier<String> uniqueIdSupplier, BrokerInterceptor brokerInterceptor, Metrics metrics,
                              Selector.SelectorMetrics sensors, NettyKafkaListenerMetrics listenerMetrics,
                              InetAddressToTenantContext inetAddressToTenantContext,
                              PathAwareSniHostName pathAwareSniHostName, boolean parseSniHostName, boolean parseLkcId,
                              ApiVersionManager apiVersionManager, ProduceConsumeAuditLogTracker auditLogTracker,
                              MemoryPool memoryPool, RequestChannel requestChannel, RequestCallback requestCallback,
                              AuditLogProvider auditLogProvider, RequestLogFilter requestLogFilter,
                              Supplier<Authenticator> authenticatorCreator, SaslNettyTransport saslNettyTransport,
                              ChannelMetadataRegistry metadataRegistry, BrokerServerStreamHandler streamHandler,
                              ConnectionQuotas connectionQuotas, QuotaFactory.QuotaManagers quotaManagers,
                              NettyProxyTlvProvider proxyTlvProvider,
                              ConfluentMetricsContextProvider metricsContextProvider, LogContext logContext,
                              Optional<LongConsumer> connectionTimeRecorder) {
        this.time = time;
        this.maxReceiveSize = maxReceiveSize;
        this.apiVersionManager = apiVersionManager;
        this.memoryPool = memoryPool;
        this.requestChannel = requestChannel;
        this.metadataRegistry = metadataRegistry;
        this.streamHandler = streamHandler;
        this.connectionTimeRecorder = connectionTimeRecorder;
        this.log = logContext.logger(BrokerKafkaRequestHandler.class);
        // Authenticators that exchange messages read this stream's TLVs through the transport.
        saslNettyTransport.proxyTlvProvider(proxyTlvProvider);
        this.authenticator = authenticatorCreator.get();
        this.saslAuthenticator = authenticator instanceof NettySaslChannelBuilder.ServerAuthenticator sasl ? sasl : null;
        this.saslNettyTransport = saslNettyTransport;
        this.logicalClusterId = parseSniHostName && pathAwareSniHostName != null ? pathAwareSniHostName.logicalClusterId() : null;
    }

    void setBoundedRequestSizeLimit(Set<ApiKeys> boundedRequestApiKeys, int boundedRequestMaxBytes) {
        this.boundedRequestApiKeys = boundedRequestApiKeys;
        this.boundedRequestMaxBytes = boundedRequestMaxBytes;
    }

    Set<ApiKeys> boundedRequestApiKeys() {
        return boundedRequestApiKeys;
    }

    int boundedRequestMaxBytes() {
        return boundedRequestMaxBytes;
    }

    int maxReceiveSize() {
        return maxReceiveSize;
    }

    Optional<KafkaPrincipalBuilder> principalBuilder() {
        return authenticator instanceof NettyAuthenticator netty ? Optional.of(netty.principalBuilder()) : Optional.empty();
    }

    boolean isAuthenticationComplete() {
        return authenticator.complete();
    }

    /** The tenant an authenticated SASL stream belongs to, if it names one; none for PLAINTEXT and SSL streams. */
    String getAuthenticatedTenantId() {
        return saslAuthenticator != null && saslAuthenticator.complete() ? logicalClusterId : null;
    }

    /** The credential the stream authenticated with: none for PLAINTEXT and SSL streams. */
    Optional<PublicCredential> publicCredential() {
        return saslAuthenticator != null ? saslAuthenticator.publicCredential() : Optional.empty();
    }

    /**
     * Parses one request and hands it to the request channel, or to the SASL authenticator before the
     * stream has authenticated; returns its header.
     *
     * @throws InvalidRequestException if the request can't be parsed or the listener doesn't serve it
     * @throws DelayedResponseAuthenticationException if the stream's SASL authentication fails
     */
    RequestHeader parseAndSubmitKafkaRequest(ReadableBuf payload, String connectionId, long sequenceId,
                                             Consumer<RequestHeader> markActive) {
        long startNanos = time.nanoseconds();
        ByteBuffer buffer = memoryPool.tryAllocate(payload.remaining());
        if (buffer == null) {
            throw new IllegalStateException("No memory for a request of " + payload.remaining() + " bytes");
        }
        RequestChannel.Request request;
        RequestHeader header;
        try {
            payload.readInto(buffer);
            buffer.flip();
            header = RequestHeader.parse(buffer);
            markActive.accept(header);
            if (!apiVersionManager.isApiEnabled(header.apiKey(), header.apiVersion())) {
                throw new InvalidRequestException("Received request api key " + header.apiKey() + " with version "
                        + header.apiVersion() + " which is not enabled");
            }
            if (principal == null && authenticator.complete()) {
                principal = authenticator.principal();
            }
            AuthenticationContext authentication = saslAuthenticator != null ? saslAuthenticator.context()
                    : ((NettyAuthenticator) authenticator).context();
            RequestContext context = new RequestContext(header, connectionId, authentication.clientAddress(),
                    Optional.empty(), principal != null ? principal : KafkaPrincipal.ANONYMOUS,
                    new ListenerName(authentication.listenerName()),
                    authentication.securityProtocol(), metadataRegistry.clientInformation(), false,
                    authenticator.principalSerde());
            if (principal != null) {
                InternalListenerAccessLogger.maybeLog(context, time);
            }
            request = new RequestChannel.Request(streamHandler, sequenceId, context, memoryPool, buffer);
        } catch (RuntimeException e) {
            memoryPool.release(buffer);
            throw e;
        }
        if (request.body() instanceof ApiVersionsRequest apiVersionsRequest && apiVersionsRequest.isValid()) {
            metadataRegistry.registerClientInformation(new ClientInformation(
                    apiVersionsRequest.data().clientSoftwareName(), apiVersionsRequest.data().clientSoftwareVersion()));
        }
        connectionTimeRecorder.ifPresent(recorder -> recorder.accept(time.nanoseconds() - startNanos));
        if (principal == null) {
            // Only a SASL stream is not authenticated from the start.
            saslAuthenticator.authenticate(request);
            if (saslAuthenticator.complete()) {
                principal = saslAuthenticator.principal();
                saslNettyTransport.authResolved(new SaslNettyTransport.AuthResult(logicalClusterId, principal));
            }
            return header;
        }
        requestChannel.sendRequest(request);
        return header;
    }

    void logAuthenticationFailureMetrics(String connectionId, DelayedResponseAuthenticationException e) {
        log.info("Failed authentication of stream {}", connectionId, e);
    }

    /**
     * A SASL stream first gets the error response of its failed exchange, if it has one, and closes
     * after it; PLAINTEXT and SSL streams have no exchange to answer and only close.
     */
    void sendAuthenticationFailureResponseAndClose(String connectionId) {
        log.debug("Closing stream {} after its failed authentication", connectionId);
        if (saslAuthenticator != null) {
            saslAuthenticator.handleAuthenticationFailure();
            saslNettyTransport.stream().runOnEventLoop(streamHandler::closeImmediately, false);
        } else {
            streamHandler.closeImmediately();
        }
    }

    /** Nothing counts authenticated streams without tenant authentication. */
    void notifyAuthenticatedDisconnection(String connectionId) {
    }

    void close() {
        Utils.closeQuietly(authenticator, "authenticator");
        Utils.closeQuietly(metadataRegistry, "metadataRegistry");
    }
}
