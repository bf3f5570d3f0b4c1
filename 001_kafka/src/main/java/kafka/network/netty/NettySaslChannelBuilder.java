/*
 * Authenticates the streams of a SASL Netty listener with PLAIN or SCRAM. The constructor builds
 * and configures one callback handler for each enabled mechanism, keyed by mechanism name in the
 * configured order. Each stream then gets its own ServerAuthenticator, which is fed the stream's
 * requests one at a time. It answers ApiVersions, then a SaslHandshake that picks a mechanism and
 * creates a SaslServer, then SaslAuthenticate rounds until that server completes and a principal
 * is built. Responses go out through the stream's transport, and a failure's error response is
 * held until handleAuthenticationFailure sends it.
 */
package kafka.network.netty;

import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.kafka.common.config.internals.BrokerSecurityConfigs;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.IllegalSaslStateException;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.errors.UnsupportedSaslMechanismException;
import org.apache.kafka.common.message.SaslAuthenticateResponseData;
import org.apache.kafka.common.message.SaslHandshakeResponseData;
import org.apache.kafka.common.network.Authenticator;
import org.apache.kafka.common.network.ChannelMetadataRegistry;
import org.apache.kafka.common.network.DelayedResponseAuthenticationException;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.SaslAuthenticateRequest;
import org.apache.kafka.common.requests.SaslAuthenticateResponse;
import org.apache.kafka.common.requests.SaslHandshakeRequest;
import org.apache.kafka.common.requests.SaslHandshakeResponse;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipalBuilder;
import org.apache.kafka.common.security.auth.KafkaPrincipalSerde;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.authenticator.CredentialCache;
import org.apache.kafka.common.security.authenticator.SaslNettyTransport;
import org.apache.kafka.common.security.plain.internals.PlainSaslServer;
import org.apache.kafka.common.security.plain.internals.PlainServerCallbackHandler;
import org.apache.kafka.common.security.scram.ScramCredential;
import org.apache.kafka.common.security.scram.internals.ScramMechanism;
import org.apache.kafka.common.security.scram.internals.ScramSaslServer;
import org.apache.kafka.common.security.scram.internals.ScramServerCallbackHandler;
import org.apache.kafka.common.security.token.delegation.internals.DelegationTokenCache;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.multitenant.TenantConfigSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * The channel builder of a SASL_PLAINTEXT or SASL_SSL Netty listener. Its streams authenticate with
 * the listener's {@code sasl.enabled.mechanisms}, served by Apache Kafka's own SASL servers and
 * callback handlers: PLAIN (users from the mechanism's JAAS config of the listener) and
 * SCRAM-SHA-256/512 (credentials from the listener's credential cache).
 */
class NettySaslChannelBuilder implements SaslChannelBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(NettySaslChannelBuilder.class);

    private final ListenerName listenerName;
    private final SecurityProtocol securityProtocol;
    /**
     * Broker configs, passed again to each SCRAM server that saslServer creates.
     */
    private final Map<String, Object> configs;
    /**
     * Gives the ApiVersions response for the API version a request carries; it is called for each
     * ApiVersions request that arrives before the handshake.
     */
    private final Function<Short, ApiVersionsResponse> apiVersionSupplier;
    /**
     * Builds each stream's principal once SASL completes. It also serves as every authenticator's
     * principal serde, and close releases it when it is AutoCloseable.
     */
    private final KafkaPrincipalBuilder principalBuilder;
    /**
     * One configured handler per enabled mechanism. The map is linked so that securityMechanisms
     * and the handshake's mechanism list keep the configured order. Its key set also decides which
     * handshake mechanisms are accepted, and a mechanism listed twice keeps the handler built
     * last.
     */
    private final Map<String, AuthenticateCallbackHandler> callbackHandlers = new LinkedHashMap<>();

    /**
     * The enabled-mechanisms config is cast to List<String> without a check. If that config is
     * absent, the loop fails with NullPointerException.
     */
    @SuppressWarnings("unchecked")
    NettySaslChannelBuilder(ListenerName listenerName, SecurityProtocol securityProtocol, Map<String, Object> configs,
                            CredentialCache credentialCache, DelegationTokenCache tokenCache,
                            Function<Short, ApiVersionsResponse> apiVersionSupplier, KafkaPrincipalBuilder principalBuilder) {
        this.listenerName = listenerName;
        this.securityProtocol = securityProtocol;
        this.configs = configs;
        this.apiVersionSupplier = apiVersionSupplier;
        this.principalBuilder = principalBuilder;
        // Any mechanism other than PLAIN or SCRAM fails the whole construction, so no builder
        // exists for a listener that enables one.
        for (String mechanism : (List<String>) configs.get(BrokerSecurityConfigs.SASL_ENABLED_MECHANISMS_CONFIG)) {
            AuthenticateCallbackHandler handler;
            if (mechanism.equals(PlainSaslServer.PLAIN_MECHANISM)) {
                handler = new PlainServerCallbackHandler();
            } else if (ScramMechanism.isScram(mechanism)) {
                // A SCRAM handler looks up credentials only in the cache for its own mechanism;
                // for example, SCRAM-SHA-256 reads the SCRAM-SHA-256 cache. It also receives the
                // delegation-token cache.
                handler = new ScramServerCallbackHandler(credentialCache.cache(mechanism, ScramCredential.class), tokenCache);
            } else {
                throw new IllegalArgumentException("The Netty listener " + listenerName
                        + " authenticates PLAIN, SCRAM-SHA-256 and SCRAM-SHA-512 only, not " + mechanism);
            }
            // Each handler is configured before it is stored, so every handler in the map is ready
            // when a handshake selects it.
            handler.configure(configs, mechanism,
                    JaasContext.loadServerContext(listenerName, mechanism, configs).configurationEntries());
            callbackHandlers.put(mechanism, handler);
        }
    }

    @Override
    public Set<String> securityMechanisms() {
        // Returns a view of the handler map's keys in configured order, which is the same set the
        // handshake checks.
        return callbackHandlers.keySet();
    }

    /** Kafka's PLAIN and SCRAM servers read no tenant settings, so the source is not kept. */
    @Override
    public void setTenantConfigSource(TenantConfigSource tenantConfigSource) {
        LOG.debug("SASL authentication of listener {} reads no tenant settings from {}", listenerName, tenantConfigSource);
    }

    @Override
    public Authenticator buildServerAuthenticator(String connectionId, ChannelMetadataRegistry metadataRegistry,
                                                  SaslNettyTransport transport) {
        // Each call creates a fresh authenticator with its own SASL server and state, so each
        // stream needs its own.
        return new ServerAuthenticator(connectionId, transport);
    }

    /**
     * Creates a new SaslServer for a mechanism the handshake has already found in the map, using
     * that mechanism's handler. Every name that is not SCRAM gets a PLAIN server, which holds only
     * because the constructor admits nothing but PLAIN and SCRAM.
     */
    private SaslServer saslServer(String mechanism) {
        AuthenticateCallbackHandler handler = callbackHandlers.get(mechanism);
        try {
            return ScramMechanism.isScram(mechanism)
                    ? new ScramSaslServer(ScramMechanism.forMechanismName(mechanism), configs, handler)
                    : new PlainSaslServer(handler);
        } catch (NoSuchAlgorithmException e) {
            // A SCRAM hash algorithm that the JVM lacks escapes authenticate(request) as an
            // unchecked IllegalStateException rather than as an authentication failure, and no
            // response is sent.
            throw new IllegalStateException("No hash algorithm for SASL mechanism " + mechanism, e);
        }
    }

    @Override
    public void close() {
        // Each handler is closed quietly, so one that fails to close does not stop the others or
        // the principal builder from closing.
        callbackHandlers.values().forEach(handler -> Utils.closeQuietly(handler::close, "callback handler"));
        if (principalBuilder instanceof AutoCloseable closeable) {
            Utils.closeQuietly(closeable, "principal builder");
        }
    }

    /**
     * Authenticates one stream: answers its ApiVersions and SaslHandshake requests and then its
     * SaslAuthenticate requests until the SASL server is done, each answer going back through the
     * stream's transport. Requests come from the stream one at a time through
     * {@link #authenticate(RequestChannel.Request)}.
     */
    class ServerAuthenticator implements Authenticator {

        private final String connectionId;
        private final SaslNettyTransport transport;
        /**
         * Null until a handshake succeeds; whether it is set decides if SaslAuthenticate or the
         * pre-handshake requests are accepted.
         */
        private SaslServer saslServer;
        /**
         * Set only when the SASL server reports completion, and complete() is derived from it.
         */
        private KafkaPrincipal principal;
        /**
         * The error response of the latest failure. It is held until handleAuthenticationFailure
         * sends it, or until close releases its request's buffer.
         */
        private RequestChannel.SendResponse failureResponse;

        ServerAuthenticator(String connectionId, SaslNettyTransport transport) {
            this.connectionId = connectionId;
            this.transport = transport;
        }

        /** The exchange has no reads of its own: each request of the stream comes through authenticate(request). */
        @Override
        public void authenticate() {
            throw new UnsupportedOperationException("A Netty stream hands each request to authenticate(request)");
        }

        /**
         * Answers a request that came before authentication completed.
         *
         * @throws DelayedResponseAuthenticationException if authentication fails; its error response,
         *         if it has one, is sent by {@link #handleAuthenticationFailure()}
         */
        void authenticate(RequestChannel.Request request) {
            // Which requests are accepted depends on state: ApiVersions and SaslHandshake only
            // before a handshake, and SaslAuthenticate only after one. For example, a second
            // SaslHandshake after a successful one falls to the last branch and fails without a
            // response.
            ApiKeys apiKey = request.header().apiKey();
            if (apiKey == ApiKeys.API_VERSIONS && saslServer == null) {
                // May repeat any number of times before the handshake, each time answered at the
                // API version the client asked for.
                send(request, apiVersionSupplier.apply(request.header().apiVersion()));
            } else if (apiKey == ApiKeys.SASL_HANDSHAKE && saslServer == null) {
                String mechanism = ((SaslHandshakeRequest) request.body()).data().mechanism();
                // Every handshake response, success or failure, lists the enabled mechanisms, so a
                // client that asked for an unsupported one learns which are available.
                SaslHandshakeResponseData response = new SaslHandshakeResponseData()
                        .setMechanisms(List.copyOf(callbackHandlers.keySet()));
                if (!callbackHandlers.containsKey(mechanism)) {
                    // The UNSUPPORTED_SASL_MECHANISM response is stored, not sent, and saslServer
                    // stays null.
                    throw fail(request, new SaslHandshakeResponse(response.setErrorCode(Errors.UNSUPPORTED_SASL_MECHANISM.code())),
                            new UnsupportedSaslMechanismException("Unsupported SASL mechanism " + mechanism));
                }
                // The server is created before the success response is sent, so if creation fails
                // the client gets no handshake response.
                saslServer = saslServer(mechanism);
                send(request, new SaslHandshakeResponse(response));
            } else if (apiKey == ApiKeys.SASL_AUTHENTICATE && saslServer != null) {
                byte[] challenge;
                try {
                    // Each round feeds the client's bytes to the server, and the server's
                    // challenge is returned in this round's response.
                    challenge = saslServer.evaluateResponse(((SaslAuthenticateRequest) request.body()).data().authBytes());
                } catch (SaslException | SaslAuthenticationException e) {
                    // A SaslAuthenticationException from the server keeps its own message. A plain
                    // SaslException is wrapped in a generic invalid-credentials message that names
                    // the mechanism, and that message goes into the client's error response.
                    AuthenticationException failure = e instanceof SaslAuthenticationException refused ? refused
                            : new SaslAuthenticationException("Authentication failed: invalid credentials with SASL mechanism "
                                    + saslServer.getMechanismName(), e);
                    throw fail(request, new SaslAuthenticateResponse(new SaslAuthenticateResponseData()
                            .setErrorCode(Errors.SASL_AUTHENTICATION_FAILED.code()).setErrorMessage(failure.getMessage())), failure);
                }
                // The principal is built after the final round but before its response is sent, so
                // complete() is already true when the client receives the last challenge.
                if (saslServer.isComplete()) {
                    principal = principalBuilder.build(context());
                }
                // Every successful round gets a response, including the one that completes
                // authentication.
                send(request, new SaslAuthenticateResponse(new SaslAuthenticateResponseData().setAuthBytes(challenge)));
            } else {
                // Any other request fails without a response and has its buffer released in fail;
                // an example is SaslAuthenticate before a handshake, or a request of another API.
                throw fail(request, null, new IllegalSaslStateException("Unexpected " + apiKey
                        + " request during SASL authentication of " + connectionId));
            }
        }

        /**
         * Serializes the response with the request's own context and pairs it with that request.
         */
        private RequestChannel.SendResponse response(RequestChannel.Request request, AbstractResponse response) {
            return new RequestChannel.SendResponse(request,
                    new RequestChannel.Send(request, request.context().buildResponseSend(response)), Option.empty());
        }

        private void send(RequestChannel.Request request, AbstractResponse response) {
            transport.sendResponse(response(request, response));
        }

        /**
         * Turns a failure into the exception to throw. Without a response, the request's buffer is
         * released at once. With a response, it is kept for handleAuthenticationFailure, and its
         * buffer is released in close if it is never sent.
         */
        private DelayedResponseAuthenticationException fail(RequestChannel.Request request, AbstractResponse response,
                                                            AuthenticationException e) {
            if (response == null) {
                request.releaseBuffer();
            } else {
                failureResponse = response(request, response);
            }
            return new DelayedResponseAuthenticationException(e);
        }

        /** Sends the error response of the failed exchange, if it has one. */
        @Override
        public void handleAuthenticationFailure() {
            // The field is cleared after sending, so that close does not also release the buffer
            // of a request whose response is already with the transport.
            if (failureResponse != null) {
                transport.sendResponse(failureResponse);
                failureResponse = null;
            }
        }

        /** What principal builders read of the stream: its SASL server (none before the handshake), client, TLS session. */
        org.apache.kafka.common.security.auth.SaslAuthenticationContext context() {
            // Called by authenticate once the server completes, so the principal builder sees the
            // server that has just finished.
            return new org.apache.kafka.common.security.auth.SaslAuthenticationContext(saslServer, securityProtocol,
                    transport.clientAddress(), listenerName.value(), transport.stream().sslSession());
        }

        Optional<PublicCredential> publicCredential() {
            // Empty until a principal exists; after that it holds the mechanism name and the
            // authorization ID the SASL server settled on.
            return complete() ? Optional.of(new SaslNettyTransport.SaslCredential(saslServer.getMechanismName(),
                    saslServer.getAuthorizationID())) : Optional.empty();
        }

        @Override
        public KafkaPrincipal principal() {
            return principal;
        }

        @Override
        public Optional<KafkaPrincipalSerde> principalSerde() {
            return Optional.of(principalBuilder);
        }

        @Override
        public boolean complete() {
            // Completion follows the principal rather than saslServer.isComplete(), though both
            // become true in the same authenticate call.
            return principal != null;
        }

        @Override
        public void close() throws SaslException {
            // A failure response that was never handed to the transport still holds its request's
            // buffer, so that buffer is released here.
            if (failureResponse != null) {
                failureResponse.request().releaseBuffer();
            }
            if (saslServer != null) {
                // A SaslException from dispose propagates out of close.
                saslServer.dispose();
            }
        }
    }
}
