/*
 * Tests which topics a TopicViewDeletionGuard lets through GuardedDeleteTopics.resolve and which
 * it blocks with POLICY_VIOLATION. A topic counts as made from a view when the viewSql function
 * returns SQL for it, which is every name except the one ending in _plain. Tables in RM are named
 * with $ after the tenant, where topics use _. A live TopicView table blocks its topic. A table
 * that is being deleted, or a missing table, does not. When the lookup fails, every view topic is
 * blocked. A non-tenant principal or a disabled guard gets the input map back as is.
 */
package kafka.rm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.confluent.kafka.multitenant.MultiTenantConfigDynamicState;
import io.confluent.kafka.multitenant.MultiTenantPrincipal;
import io.confluent.kafka.multitenant.TenantMetadata;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ScopeAttribute;
import io.confluent.rm.api.InMemoryRm;
import io.confluent.rm.api.RmClientFactoryProvider;
import io.confluent.rm.sql.v1.RmMaterializedTableClient;
import io.confluent.rm.sql.v1.RmMaterializedTableClientImpl;
import io.grpc.Status;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kafka.server.GuardedDeleteTopics;
import kafka.server.link.LinkTestSupport;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.DeleteTopicsResponseData.DeletableTopicResult;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.After;
import org.junit.Test;

import scala.Option;
import scala.Tuple2;
import scala.jdk.javaapi.CollectionConverters;
import scala.runtime.BoxedUnit;

import sql.v1.MaterializedTable;
import sql.v1.MaterializedTableSpec;
import sql.v1.MaterializedTableSpec.MaterializedTableOrigin;

/**
 * Runs delete requests through GuardedDeleteTopics, as the DeleteTopics handler does, against the
 * in-memory RM. Tenant lkc-1 (org o1, env e1) has topics made from a view ("orders", "dropped",
 * "view") and a plain one; RM holds a TopicView table for orders and one being deleted for dropped.
 */
public class TopicViewDeletionGuardTest {

    private final InMemoryRm rm = new InMemoryRm(100);
    private final Uuid orders = Uuid.randomUuid();
    private final Uuid dropped = Uuid.randomUuid();
    private final Uuid view = Uuid.randomUuid();
    private final Uuid plain = Uuid.randomUuid();
    /**
     * A single instance, so assertSame can prove that the guard returned the input map itself.
     */
    private final Map<Uuid, String> idToName = new LinkedHashMap<>(Map.of(orders, "lkc-1_orders",
        dropped, "lkc-1_dropped", view, "lkc-1_view", plain, "lkc-1_plain"));
    /**
     * Same organization and environment as the scope on the seeded tables.
     */
    private final KafkaPrincipal tenantPrincipal = new MultiTenantPrincipal("sa-1", new TenantMetadata("o1", "e1", "lkc-1"));

    public TopicViewDeletionGuardTest() {
        rm.apply(table("lkc-1$orders"));
        // Given the flink finalizer, the dropped table stays in RM after delete but is marked as
        // being deleted; lkc-1$view has no table at all.
        rm.delete(rm.apply(table("lkc-1$dropped", "flink")));
    }

    @After
    public void tearDown() {
        rm.close();
    }

    @Test
    public void blocksTopicsWithLiveTopicViewTable() throws Exception {
        GuardedDeleteTopics result = resolve(guard(new RmMaterializedTableClientImpl(rm), true), tenantPrincipal);

        // dropped and view pass because they have no live table, and plain passes because it is
        // not a view topic.
        assertEquals(Map.of(dropped, "lkc-1_dropped", view, "lkc-1_view", plain, "lkc-1_plain"), result.allowed());
        DeletableTopicResult blocked = result.blockedResponses().get(0);
        assertEquals(1, result.blockedResponses().size());
        // The message names the topic and gives the Flink DROP statement with its back-quoted
        // name.
        assertEquals(List.of("lkc-1_orders", orders, Errors.POLICY_VIOLATION.code(), "Topic 'lkc-1_orders' cannot be "
                + "deleted: it has an associated MaterializedTable. Please drop it on Flink with: DROP MATERIALIZED TABLE `lkc-1_orders`"),
            List.of(blocked.name(), blocked.topicId(), blocked.errorCode(), blocked.errorMessage()));
    }

    @Test
    public void blocksViewTopicsWhenLookupFails() throws Exception {
        // Every lookup fails with UNAVAILABLE.
        RmMaterializedTableClient failing = id -> CompletableFuture.failedFuture(Status.UNAVAILABLE.asRuntimeException());
        GuardedDeleteTopics result = resolve(guard(failing, true), tenantPrincipal);

        // plain, the only topic whose viewSql is null, is the only one allowed; the other three
        // are blocked rather than let through.
        assertEquals(Map.of(plain, "lkc-1_plain"), result.allowed());
        assertEquals(Map.of(orders, Errors.POLICY_VIOLATION.code(), dropped, Errors.POLICY_VIOLATION.code(),
                view, Errors.POLICY_VIOLATION.code()),
            result.blockedResponses().stream().collect(Collectors.toMap(DeletableTopicResult::topicId,
                DeletableTopicResult::errorCode)));
    }

    @Test
    public void allowsAllForPlainPrincipalOrDisabledGuard() throws Exception {
        TopicViewDeletionGuard enabled = guard(new RmMaterializedTableClientImpl(rm), true);
        // A plain KafkaPrincipal is not a tenant principal and gets the same map back.
        assertSame(idToName, resolve(enabled, new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "sa-1")).allowed());
        TopicViewDeletionGuard disabled = guard(new RmMaterializedTableClientImpl(rm), false);
        assertSame(idToName, resolve(disabled, tenantPrincipal).allowed());
    }

    @Test
    public void buildsGuardOnlyForConfiguredResourceManager() throws Exception {
        // A broker config with no RM endpoint builds no guard.
        Map<Object, Object> props = new HashMap<>(LinkTestSupport.brokerConfig(
            CollectionConverters.asScala(List.<Tuple2<String, String>>of()).toList()).originals());
        assertTrue(TopicViewDeletionGuard.buildIfConfigured(new KafkaConfig(props)).isEmpty());

        props.put("confluent.regional.resource.manager.endpoint.url", "inmem://rm-1");
        // A static, process-wide flag, so it is reset in finally even when the test fails.
        MultiTenantConfigDynamicState.setTopicViewsDeletionGuardEnabled(true);
        // Resources close in reverse order: the guard first, then the served RM.
        try (AutoCloseable served = RmClientFactoryProvider.serve("inmem://rm-1", rm);
             TopicViewDeletionGuard guard = TopicViewDeletionGuard.buildIfConfigured(new KafkaConfig(props)).orElseThrow()) {
            // Against the served RM, only orders is blocked, just as with the directly built
            // client.
            assertEquals(List.of(orders), resolve(guard, tenantPrincipal).blockedResponses().stream()
                .map(DeletableTopicResult::topicId).collect(Collectors.toList()));
        } finally {
            MultiTenantConfigDynamicState.setTopicViewsDeletionGuardEnabled(false);
        }
    }

    private static MaterializedTable table(String name, String... finalizers) {
        // Every table gets scope organization o1 and environment e1 and the TopicView origin;
        // finalizers are optional.
        return MaterializedTable.newBuilder()
            .setMetadata(ObjectMeta.newBuilder().setName(name).addAllFinalizers(List.of(finalizers))
                .addScope(ScopeAttribute.newBuilder().setName("organization").setValue("o1"))
                .addScope(ScopeAttribute.newBuilder().setName("environment").setValue("e1")))
            .setSpec(MaterializedTableSpec.newBuilder().setOriginated(MaterializedTableOrigin.TopicView))
            .build();
    }

    private static TopicViewDeletionGuard guard(RmMaterializedTableClient client, boolean enabled) {
        // The enabled supplier is read at resolve time.
        return new TopicViewDeletionGuard(client, null, () -> enabled);
    }

    private GuardedDeleteTopics resolve(TopicViewDeletionGuard guard, KafkaPrincipal principal) throws Exception {
        Function<String, String> viewSql = name -> name.endsWith("_plain") ? null : "SELECT * FROM `lkc-1`.`src`";
        // Waits up to 10 seconds; the error callback ignores its message and error.
        return GuardedDeleteTopics.resolve(Option.apply(guard), principal, idToName, viewSql,
            (message, error) -> BoxedUnit.UNIT).get(10, TimeUnit.SECONDS);
    }
}
