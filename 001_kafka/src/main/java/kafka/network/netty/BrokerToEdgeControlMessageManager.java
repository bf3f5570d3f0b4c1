package kafka.network.netty;

import io.confluent.k2proxy.controlmessage.proto.BrokerToEdgeControlMessage;
import io.confluent.k2proxy.controlmessage.proto.Principal;
import io.confluent.k2proxy.controlmessage.proto.TenantContext;
import io.confluent.k2proxy.policy.PolicyBundle;
import io.confluent.k2proxy.policy.PolicyCache;
import io.confluent.k2proxy.policy.proto.TenantPolicyBundle;
import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Policy;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Optional;

import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.netty.K2PStreamMetadata;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipalBuilder;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;
import org.apache.kafka.common.security.authenticator.SaslNettyTransport;
import org.apache.kafka.server.multitenant.LogicalClusterMetadata;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers {@link BrokerToEdgeControlMessage} payloads (currently tenant context and tenant policy)
 * over a single netty stream.
 */
final class BrokerToEdgeControlMessageManager {
    private static final Logger LOG = LoggerFactory.getLogger(BrokerToEdgeControlMessageManager.class);

    private BrokerToEdgeControlMessageManager() {}

    /** Sends the matching {@link TenantPolicyBundle} up the stream, keyed by the LKC. If the LKC
     *  cannot be resolved from the stream, registers a SASL auth-resolved hook that sends it once
     *  the authenticated LKC is known. No-op when the edge does not support control messages. */
    static void deliverPolicy(NettyStream stream,
                              K2PStreamMetadata streamMetadata,
                              BrokerServerStreamHandler streamHandler,
                              SaslNettyTransport saslNettyTransport,
                              Optional<MultiTenantMetadata> multiTenantMetadata,
                              PolicyCache policyCache) {
        if (!streamMetadata.isControlMessageSupportedByEdge()) {
            return;
        }
        // The allocator is captured now so a deferred hook can still allocate from this stream's
        // allocator later.
        ByteBufAllocator alloc = stream.alloc();
        final String lkc = resolveLkcFromStream(streamMetadata, multiTenantMetadata);
        if (lkc != null) {
            sendPolicy(alloc, lkc, streamHandler, policyCache);
        } else {
            // Neither an lkc-* tenant nor a dedicated LKC: the LKC is only known after SASL
            // authentication, so defer the policy push to the auth-resolved hook.
            LOG.debug("Stream {} K2P tenant '{}' is neither lkc-… nor a dedicated LKC; "
                    + "LKC resolution deferred to SASL hook",
                    stream.streamId(), streamMetadata.tenant());
            // The hook sends nothing if authentication yields no LKC, so such a stream never gets
            // a policy.
            saslNettyTransport.addAuthResolvedHook(authResult -> {
                if (authResult.lkc() != null) {
                    sendPolicy(alloc, authResult.lkc(), streamHandler, policyCache);
                }
            });
        }
    }

    /** Sends a {@link BrokerToEdgeControlMessage} carrying a {@link TenantContext} to the stream
     *  handler.
     *
     *  <p>Two fire paths:
     *  <ul>
     *    <li>Synchronous, when a principal builder is present and a client certificate was seen:
     *        the principal is built from the client certificate and sent if the LKC is known and
     *        the principal is not ANONYMOUS.</li>
     *    <li>Asynchronous hook on SASL resolution, sending the authenticated principal for the
     *        authenticated LKC.</li>
     *  </ul>
     *  No-op when the edge does not support control messages. */
    static void deliverTenantContext(NettyStream stream,
                                     K2PStreamMetadata streamMetadata,
                                     PathAwareSniHostName pathAwareSniHostName,
                                     InetAddress clientAddress,
                                     ListenerName listenerName,
                                     BrokerServerStreamHandler streamHandler,
                                     SaslNettyTransport saslNettyTransport,
                                     Optional<MultiTenantMetadata> multiTenantMetadata,
                                     KafkaPrincipalBuilder principalBuilder) {
        if (!streamMetadata.isControlMessageSupportedByEdge()) {
            return;
        }
        ByteBufAllocator alloc = stream.alloc();

        // --- (1) Synchronous mTLS path. ---------------------------------------------
        // Only runs when a KafkaPrincipalBuilder is wired AND a client cert was observed.
        if (principalBuilder != null
                && saslNettyTransport.proxyTlvProvider() != null
                && saslNettyTransport.proxyTlvProvider().hasClientCertificate()) {
            String lkc = resolveLkcFromStream(streamMetadata, multiTenantMetadata);
            KafkaPrincipal mtlsPrincipal = buildPrincipalFromClientCert(
                stream, pathAwareSniHostName, clientAddress, listenerName,
                saslNettyTransport, principalBuilder);
            // A null or ANONYMOUS principal is dropped here. That includes the ANONYMOUS fallback
            // when the builder throws.
            if (lkc != null && mtlsPrincipal != null
                    && !KafkaPrincipal.ANONYMOUS.equals(mtlsPrincipal)) {
                sendTenantContext(alloc, lkc, mtlsPrincipal, streamHandler,
                    multiTenantMetadata);
            }
        }

        // --- (2) Asynchronous SASL hook. ---------------------------------------------
        // Only skipped when no LKC was resolved; a null principal is still sent without
        // principal fields.
        saslNettyTransport.addAuthResolvedHook(authResult -> {
            if (authResult.lkc() != null) {
                sendTenantContext(alloc, authResult.lkc(), authResult.principal(),
                    streamHandler, multiTenantMetadata);
            }
        });
    }

    /** Builds a {@link KafkaPrincipal} from the mTLS client cert using the configured
     *  {@link KafkaPrincipalBuilder}. Returns {@link KafkaPrincipal#ANONYMOUS} if building the
     *  principal throws (logged). */
    static KafkaPrincipal buildPrincipalFromClientCert(
            NettyStream stream,
            PathAwareSniHostName pathAwareSniHostName,
            InetAddress clientAddress,
            ListenerName listenerName,
            SaslNettyTransport saslNettyTransport,
            KafkaPrincipalBuilder principalBuilder) {
        try {
            // Protocol is fixed to SASL_SSL and the SSL session is taken from the stream. The
            // final predicate always answers false.
            SaslAuthenticationContext context = new SaslAuthenticationContext(
                0L,
                null,
                SecurityProtocol.SASL_SSL,
                clientAddress,
                listenerName.value(),
                stream.sslSession(),
                true,
                false,
                pathAwareSniHostName,
                saslNettyTransport.proxyTlvProvider(),
                saslNettyTransport.proxyProtocolCommand(),
                tenantConfig -> false);
            return principalBuilder.build(context);
        } catch (Exception e) {
            // Fall back to ANONYMOUS; the SASL hook can still send a tenant context if auth runs.
            LOG.warn("mTLS principal build from client cert threw; falling back to "
                + "ANONYMOUS. TC will be set by the SASL hook if SASL runs.", e);
            return KafkaPrincipal.ANONYMOUS;
        }
    }

    /** Resolves the LKC from the stream handshake: the K2P tenant if it starts with "lkc-",
     *  otherwise the non-empty dedicated logical cluster id, otherwise null. */
    static String resolveLkcFromStream(K2PStreamMetadata streamMetadata, Optional<MultiTenantMetadata> multiTenantMetadata) {
        String lkc = streamMetadata.tenant();
        // The prefix check is case-sensitive, and the tenant wins over the dedicated id. Example:
        // tenant "lkc-x" returns "lkc-x". Tenant "foo" with dedicated id "" returns null.
        if (lkc != null && lkc.startsWith("lkc-")) {
            return lkc;
        }
        // A null dedicated id empties the Optional through map, so it also ends as null.
        return multiTenantMetadata.map(MultiTenantMetadata::dedicatedLogicalClusterId)
                                  .filter(s -> !s.isEmpty())
                                  .orElse(null);
    }

    /** Writes {@code message} into a {@link ByteBuf}, hands it to the stream handler, then
     *  releases it.
     *
     *  @param alloc          allocator for the {@link ByteBuf}.
     *  @param streamHandler  handler to forward the payload up the stream.
     *  @param message        proto message to serialise.
     *  @param description    label used in error messages.
     */
    static void send(ByteBufAllocator alloc,
                     BrokerServerStreamHandler streamHandler,
                     BrokerToEdgeControlMessage message,
                     String description) {
        ByteBuf buf = serialize(alloc, message, description);
        // The buffer is released even if sending throws. A handler that keeps the buffer beyond
        // this call must retain it first.
        try {
            streamHandler.sendControlMessage(buf);
        } finally {
            buf.release();
        }
    }

    /** Serialises {@code message} into a freshly-allocated {@link ByteBuf} from {@code alloc}. The
     *  caller owns the returned buffer and MUST release it.
     *
     *  @param alloc allocator for the {@link ByteBuf}.
     *  @param message proto message to serialise.
     *  @param description label used in error messages.
     */
    static ByteBuf serialize(ByteBufAllocator alloc, BrokerToEdgeControlMessage message, String description) {
        // Initial capacity equals the serialised size, so writeTo needs no growth.
        ByteBuf buf = alloc.buffer(message.getSerializedSize());
        try {
            // Closing this stream does not release buf; only the caller's release does.
            try (ByteBufOutputStream out = new ByteBufOutputStream(buf)) {
                message.writeTo(out);
            }
            return buf;
        } catch (IOException e) {
            // On serialisation failure the buffer is freed here, so callers receive either a live
            // buffer or an exception, never both.
            buf.release();
            throw new RuntimeException("Failed to serialise " + description, e);
        }
    }

    private static void sendTenantContext(ByteBufAllocator alloc,
                                          String lkc,
                                          KafkaPrincipal principal,
                                          BrokerServerStreamHandler streamHandler,
                                          Optional<MultiTenantMetadata> multiTenantMetadata) {
        send(alloc, streamHandler, tenantContextMessage(lkc, principal, multiTenantMetadata), "tenant context for " + lkc);
    }

    /** Builds a control message carrying a {@link TenantContext} for the LKC, with the principal's
     *  type and name when a principal is given. Organization and environment ids are only set
     *  when the multi-tenant metadata is up and has both for the LKC. */
    static BrokerToEdgeControlMessage tenantContextMessage(String lkc,
                                                           KafkaPrincipal principal,
                                                           Optional<MultiTenantMetadata> multiTenantMetadata) {
        return BrokerToEdgeControlMessage.newBuilder()
            .setTenantContext(resolveTenantContext(lkc, principal, multiTenantMetadata))
            .build();
    }

    private static TenantContext resolveTenantContext(String lkc,
                                                      KafkaPrincipal principal,
                                                      Optional<MultiTenantMetadata> multiTenantMetadata) {
        TenantContext.Builder builder = TenantContext.newBuilder().setLkc(lkc);
        // The SASL hook may pass a null principal; the context is then sent without principal
        // fields.
        if (principal != null) {
            builder.setPrincipal(Principal.newBuilder()
                .setType(principal.getPrincipalType())
                .setName(principal.getName()));
        }
        // Organization and environment ids are set together or not at all. If either is null,
        // neither is set.
        if (multiTenantMetadata.isPresent() && multiTenantMetadata.get().isUp()) {
            LogicalClusterMetadata logicalClusterMetadata = multiTenantMetadata.get().metadata(lkc);
            if (logicalClusterMetadata != null
                    && logicalClusterMetadata.organizationId() != null
                    && logicalClusterMetadata.environmentId() != null) {
                return builder
                    .setOrganizationId(logicalClusterMetadata.organizationId())
                    .setEnvironmentId(logicalClusterMetadata.environmentId())
                    .build();
            }
            return builder.build();
        }
        // Multi-tenant metadata absent or not up: emit a TenantContext without organization
        // and environment ids.
        return builder.build();
    }

    private static void sendPolicy(ByteBufAllocator alloc,
                                   String lkc,
                                   BrokerServerStreamHandler streamHandler,
                                   PolicyCache policyCache) {
        send(alloc, streamHandler, policyMessage(lkc, policyCache), "client request policy for " + lkc);
    }

    static BrokerToEdgeControlMessage policyMessage(String lkc, PolicyCache policyCache) {
        // toTenantPolicyBundle dereferences its argument, so with a cache present get must not
        // return null for the LKC.
        TenantPolicyBundle bundle = policyCache == null
                // No policy cache: send the default (empty) bundle.
                ? TenantPolicyBundle.getDefaultInstance()
                : toTenantPolicyBundle(policyCache.get(lkc));
        return BrokerToEdgeControlMessage.newBuilder()
                .setTenantPolicyBundle(bundle)
                .build();
    }

    /**
     * Flattens all values of {@link PolicyBundle#policies()} into a single flat list of
     * serialised {@link Policy} bytes.
     */
    static TenantPolicyBundle toTenantPolicyBundle(PolicyBundle bundle) {
        TenantPolicyBundle.Builder builder = TenantPolicyBundle.newBuilder();
        // Map keys are discarded. Policy order follows the map's iteration order.
        bundle.policies().values().forEach(policies ->
                policies.forEach(policy -> builder.addPolicies(policy.toByteString())));
        return builder.build();
    }
}
