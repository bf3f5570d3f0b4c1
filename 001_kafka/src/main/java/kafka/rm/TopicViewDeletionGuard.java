/*
 * Decides which topics in a delete-topics request are blocked because a Topic View materialized
 * table still depends on them. The principal overload lets every topic through when the guard is
 * disabled, the principal is not a tenant principal or tenant metadata is incomplete. Otherwise
 * the id-based overload sends each topic with view SQL configured to the resource manager as its
 * own asynchronous MaterializedTable lookup. It then gathers the answers into a Result of allowed
 * and blocked topics, with failed lookups counted as blocked. buildIfConfigured creates the guard
 * with its own client factory, which close() releases.
 */
package kafka.rm;

import io.confluent.kafka.multitenant.MultiTenantConfigDynamicState;
import io.confluent.kafka.multitenant.MultiTenantPrincipal;
import io.confluent.kafka.multitenant.TenantMetadata;
import io.confluent.kafka.multitenant.TenantUtils;
import io.confluent.resourcemanager.api.model.identifier.ObjectIdentifier;
import io.confluent.resourcemanager.api.model.location.Location;
import io.confluent.resourcemanager.api.model.scope.ScopingAttribute;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ScopeAttribute;
import io.confluent.rm.api.RmClient;
import io.confluent.rm.api.RmClientFactory;
import io.confluent.rm.api.RmClientFactoryProvider;
import io.confluent.rm.api.RmConfig;
import io.confluent.rm.sql.v1.RmMaterializedTableClient;
import io.confluent.rm.sql.v1.RmMaterializedTableClientImpl;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.DeleteTopicsResponseData;
import org.apache.kafka.common.network.ConnectionMode;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.ssl.SslFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sql.v1.MaterializedTable;
import sql.v1.MaterializedTableSpec;

public final class TopicViewDeletionGuard implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(TopicViewDeletionGuard.class);

    // Per-lookup deadline enforced with CompletableFuture.orTimeout. On timeout the
    // guard fails closed (treats the topic as blocked).
    private static final long MATERIALIZED_TABLE_REQUEST_TIMEOUT_SECONDS = 30L;

    private final RmMaterializedTableClient client;
    // Closed together with this guard. Null when the client is supplied directly.
    private final RmClientFactory factory;
    /**
     * Read on every filter call, so turning the guard on or off takes effect for the next delete
     * request without rebuilding the guard.
     */
    private final BooleanSupplier deletionGuardEnabledSupplier;

    /**
     * Guards built here have no factory, so close() releases nothing and the client's lifetime
     * stays with the caller.
     */
    public TopicViewDeletionGuard(RmMaterializedTableClient client) {
        this(client, null);
    }

    TopicViewDeletionGuard(RmMaterializedTableClient client, RmClientFactory factory) {
        this(client, factory, MultiTenantConfigDynamicState::isTopicViewsDeletionGuardEnabled);
    }

    TopicViewDeletionGuard(RmMaterializedTableClient client, RmClientFactory factory, BooleanSupplier deletionGuardEnabledSupplier) {
        this.client = client;
        this.factory = factory;
        this.deletionGuardEnabledSupplier = deletionGuardEnabledSupplier;
    }

    @Override
    public void close() {
        if (factory != null) {
            factory.close();
        }
    }

    public CompletableFuture<Result> filterBlockedTopics(final KafkaPrincipal principal,
                                                         final Map<Uuid, String> idToName,
                                                         final Function<String, String> topicConfigLookup) {
        final boolean deletionGuardEnabled = deletionGuardEnabledSupplier.getAsBoolean();

        // When skipped, the caller's map itself becomes the allowed map and nothing is blocked, so
        // no lookup is made.
        if (!(deletionGuardEnabled && principal instanceof MultiTenantPrincipal)) {
            LOG.debug("Topic View deletion guard: skipping {} topic(s) (deletionGuardEnabled={}, principal={})",
                    idToName.size(), deletionGuardEnabled, principal);
            return CompletableFuture.completedFuture(new Result(idToName, new LinkedHashMap<>()));
        }
        final TenantMetadata tenantMetadata = ((MultiTenantPrincipal) principal).tenantMetadata();
        // All three ids are needed to build the resource-manager identifier; if any is missing,
        // every topic is allowed rather than blocked.
        if (tenantMetadata.organizationId == null || tenantMetadata.environmentId == null || tenantMetadata.clusterId == null) {
            LOG.info("Topic View deletion guard: skipping {} topic(s) (org or env or clusterId is null for principalClass={})",
                    idToName.size(), principal.getClass().getSimpleName());
            return CompletableFuture.completedFuture(new Result(idToName, new LinkedHashMap<>()));
        }

        LOG.debug("Topic View deletion guard: checking topics {} for org={}, env={}, lkcId={}",
                idToName.values(), tenantMetadata.organizationId, tenantMetadata.environmentId, tenantMetadata.clusterId);

        return filterBlockedTopics(tenantMetadata.organizationId, tenantMetadata.environmentId, tenantMetadata.clusterId, idToName, topicConfigLookup);
    }

    // Topics split into those that may be deleted and those blocked by a Topic View.
    // RM lookup failures (including timeouts) land in `blocked` (fail-closed).
    public static final class Result {
        private final Map<Uuid, String> allowed;
        private final Map<Uuid, String> blocked;

        Result(final Map<Uuid, String> allowed, final Map<Uuid, String> blocked) {
            this.allowed = allowed;
            this.blocked = blocked;
        }

        // Topics that may be deleted, keyed by topic id.
        public Map<Uuid, String> allowed() {
            return allowed;
        }

        // Topics blocked from deletion, keyed by topic id.
        public Map<Uuid, String> blocked() {
            return blocked;
        }

        // One POLICY_VIOLATION result per blocked topic.
        public List<DeleteTopicsResponseData.DeletableTopicResult> blockedResponses() {
            // Builds the responses in blocked-map order, each with the topic's name and id and the
            // code and message from blockedError.
            final List<DeleteTopicsResponseData.DeletableTopicResult> responses = new ArrayList<>(blocked.size());
            blocked.forEach((id, name) -> {
                final ApiError error = blockedError(name);
                responses.add(new DeleteTopicsResponseData.DeletableTopicResult()
                        .setName(name)
                        .setTopicId(id)
                        .setErrorCode(error.error().code())
                        .setErrorMessage(error.message()));
            });
            return responses;
        }
    }

    // The error reported for a topic that is blocked from deletion.
    public static ApiError blockedError(final String topicName) {
        // Uses the topic name exactly as given, both in the message and inside the backticks of
        // the suggested DROP statement.
        return new ApiError(
                Errors.POLICY_VIOLATION,
                "Topic '" + topicName + "' cannot be deleted: it has an associated MaterializedTable. "
                        + "Please drop it on Flink with: DROP MATERIALIZED TABLE `" + topicName + "`"
        );
    }

    /**
     * Topics whose config lookup returns null or empty go straight to allowed without a request;
     * the rest are looked up concurrently. The result keeps insertion order: config-less topics
     * first, then allowed candidates in input order. Example: A with no view SQL, B whose table is
     * a live TopicView and C whose lookup times out give allowed {A} and blocked {B, C}.
     */
    public CompletableFuture<Result> filterBlockedTopics(final String orgId,
                                                         final String env,
                                                         final String lkcId,
                                                         final Map<Uuid, String> idToName,
                                                         final Function<String, String> topicConfigLookup) {
        final Map<Uuid, String> allowed = new LinkedHashMap<>();
        final List<Map.Entry<Uuid, String>> candidates = new ArrayList<>();
        for (final Map.Entry<Uuid, String> entry : idToName.entrySet()) {
            final String viewSql = topicConfigLookup.apply(entry.getValue());
            if (viewSql == null || viewSql.isEmpty()) {
                LOG.debug("Topic View deletion guard: skipping RM check for topic={} ({} not set)",
                        entry.getValue(), "confluent.view.sql");
                allowed.put(entry.getKey(), entry.getValue());
            } else {
                candidates.add(entry);
            }
        }

        // Returns an already completed future when there is nothing to look up.
        if (candidates.isEmpty()) {
            return CompletableFuture.completedFuture(new Result(allowed, new LinkedHashMap<>()));
        }

        final List<CompletableFuture<Boolean>> checks = new ArrayList<>(candidates.size());
        for (final Map.Entry<Uuid, String> entry : candidates) {
            checks.add(isBlockedByTopicView(orgId, env, lkcId, entry.getValue()));
        }

        // Each check handles its own failure, so allOf completes normally and join() in the
        // callback returns at once. Index i pairs each answer with its candidate because both
        // lists were filled in the same order.
        return CompletableFuture.allOf(checks.toArray(new CompletableFuture[0])).thenApply(ignored -> {
            final Map<Uuid, String> blocked = new LinkedHashMap<>();
            for (int i = 0; i < candidates.size(); i++) {
                final Map.Entry<Uuid, String> candidate = candidates.get(i);
                if (checks.get(i).join()) {
                    blocked.put(candidate.getKey(), candidate.getValue());
                } else {
                    allowed.put(candidate.getKey(), candidate.getValue());
                }
            }
            return new Result(allowed, blocked);
        });
    }

    private CompletableFuture<Boolean> isBlockedByTopicView(final String orgId,
                                                            final String env,
                                                            final String lkcId,
                                                            final String topicName) {
        // The topic name carries the lkcId_ tenant prefix. Remove it.
        final String logicalTopicName = TenantUtils.removeTenantPrefix(lkcId + "_", topicName);
        // The table is named lkcId$logicalTopicName within the org and environment scope, e.g.
        // cluster lkc-1 and topic lkc-1_orders give lkc-1$orders.
        final ObjectIdentifier<MaterializedTable> id = new ObjectIdentifier<>(
                Location.Default(),
                List.of(
                        scopeAttribute(ScopingAttribute.ORG, orgId),
                        scopeAttribute(ScopingAttribute.ENVIRONMENT, env)
                ),
                lkcId + "$" + logicalTopicName,
                MaterializedTable.class
        );
        LOG.debug("Topic View deletion guard: querying MaterializedTable name={} (org={}, env={}, topicName={})",
                id.getName(), orgId, env, topicName);
        // A topic is blocked only when the table exists, originated as a TopicView and has no
        // deletion timestamp; an absent table, any other origin or a table already being deleted
        // lets deletion proceed.
        return client.getMaterializedTable(id)
                .orTimeout(MATERIALIZED_TABLE_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .thenApply(maybeTable -> {
                    final boolean blocked = maybeTable.map(table ->
                                    table.getSpec().getOriginated() == MaterializedTableSpec.MaterializedTableOrigin.TopicView
                                            && !isBeingDeleted(table))
                            .orElse(false);
                    LOG.info("Topic View deletion guard: MaterializedTable name={} present={}, beingDeleted={}, blocked={}",
                            id.getName(), maybeTable.isPresent(), maybeTable.map(TopicViewDeletionGuard::isBeingDeleted).orElse(false), blocked);
                    return blocked;
                })
                .exceptionally(throwable -> {
                    LOG.error("Topic View deletion guard: RM lookup failed or timed out for MaterializedTable name={} (org={}, env={}, topicName={}); treating as blocked",
                            id.getName(), orgId, env, topicName, throwable);
                    return true;
                });
    }

    /**
     * A present deletion timestamp means the table is already being removed, so it no longer holds
     * back the topic.
     */
    private static boolean isBeingDeleted(final MaterializedTable table) {
        return table.hasMetadata() && table.getMetadata().hasDeletionTimestamp();
    }

    /**
     * Builds one scope entry from the attribute's scope name and the given value; used for the org
     * and environment scopes.
     */
    private static ScopeAttribute scopeAttribute(final ScopingAttribute attribute, final String value) {
        return ScopeAttribute.newBuilder()
                .setName(attribute.scopeName())
                .setValue(value)
                .build();
    }

    /**
     * Builds a {@link TopicViewDeletionGuard} against the regional Resource Manager. Disabled (empty) when
     * no RM endpoint URL is configured or client construction fails.
     *
     * <p>Honors {@link KafkaConfig#rmClientSpireEnable()}: when enabled and
     * {@link KafkaConfig#regionalResourceManagerSpireEndpointUrl()} is set, that endpoint is used;
     * otherwise {@link KafkaConfig#regionalResourceManagerEndpointUrl()} is used.
     */
    public static Optional<TopicViewDeletionGuard> buildIfConfigured(final KafkaConfig config) {
        // The spire endpoint is chosen only when spire is enabled and its URL is non-null; a
        // non-null empty spire URL is still chosen and then disables the guard at the check below
        // instead of falling back to the regular endpoint.
        final String endpointUrl = config.rmClientSpireEnable()
                && config.regionalResourceManagerSpireEndpointUrl() != null
                ? config.regionalResourceManagerSpireEndpointUrl()
                : config.regionalResourceManagerEndpointUrl();
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            LOG.warn("Topic View deletion guard disabled because endpointUrl is: {}", endpointUrl);
            return Optional.empty();
        }
        // Stays null until the factory exists, which is how the catch block tells whether there is
        // anything to close.
        RmClientFactory factory = null;
        try {
            // Broker settings are passed through unchanged, including the same spire flag that
            // picked the endpoint above.
            final RmConfig rmConfig = new RmConfig(
                    endpointUrl,
                    config.regionalResourceManagerGrpcEndpointUrl(),
                    config.regionalResourceManagerClientSchedulerThreads(),
                    config.regionalResourceManagerSpiffeIds(),
                    config.spireAgentUrl(),
                    config.rmClientSpireEnable(),
                    config.brokerServiceAccountId(),
                    config.brokerNamespace()
            );
            // The factory is kept so close() can release it.
            factory = RmClientFactoryProvider.newDefaultRmClientFactory().get(
                    rmConfig,
                    () -> {
                        // Each call of this supplier builds a new client-mode SslFactory
                        // configured from the broker's RM mTLS settings.
                        final SslFactory sslFactory = new SslFactory(ConnectionMode.CLIENT);
                        sslFactory.configure(RmMTls.getSslClientConfig(config));
                        return sslFactory;
                    }
            );
            final RmClient rmClient = factory.buildClient();
            // The guard takes ownership of the factory, so closing the guard closes the factory.
            return Optional.of(new TopicViewDeletionGuard(new RmMaterializedTableClientImpl(rmClient), factory));
        } catch (Exception e) {
            // Any construction error disables the guard rather than propagating, and the caller
            // receives an empty Optional.
            LOG.warn("Topic View deletion guard disabled due to initialization error", e);
            if (factory != null) {
                // Don't leak a factory built before the failure.
                factory.close();
            }
            return Optional.empty();
        }
    }

}
