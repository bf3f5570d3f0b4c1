/*
 * Drives the switchover watch subscription end to end against the in-memory RM. A pair applied to
 * RM reaches the subscription's watch, and its handler validates it, writes switchover metadata
 * and endpoint aliases through the metadata manager, and passes tracking to the result reporter.
 * Each reporter pass then writes conditions back onto the stored pair. The subscription, the
 * reporter and every check in the test share one single-thread executor. The coordinator flag is
 * read by both the subscription and the reporter, so turning it off silences both.
 */
package kafka.rm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;

import io.confluent.kafka.multitenant.KafkaLogicalClusterMetadata;
import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkConfig;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverState;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverType;
import io.confluent.link.api.MirrorTopic;
import io.confluent.resourcemanager.api.model.identifier.ObjectIdentifier;
import io.confluent.resourcemanager.api.model.location.Location;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.Condition;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.rm.api.InMemoryRm;
import io.confluent.rm.api.RmSubscription;
import io.grpc.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kafka.server.link.K1ClusterLinkMetadataManager;
import kafka.server.link.LinkTestSupport;
import kafka.server.link.MirrorTopicsImage;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.clients.admin.ClusterLinkDescription.LinkState;
import org.apache.kafka.common.MirrorTopicError;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metadata.EndpointAliasRecord;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.KRaftImageMetadataCache;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import scala.Tuple2;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Plays the coordinator broker: builds the watch subscription and the result reporter over the
 * in-memory RM, the metadata manager with its stand-in controller, and one tenant, lkc-a, whose two
 * topics mirror over link-a (to lkc-b). The reporter's polls are run here instead of every minute.
 */
public class SwitchoverWatchSubscriptionTest {

    /**
     * The finalizer a pair gains once validated; the tests treat its presence, together with the
     * observed generation, as the sign that validation finished.
     */
    private static final String FINALIZER = "kafka.confluent.io/isp";

    private final InMemoryRm rm = new InMemoryRm(1000);
    private final Metrics metrics = new Metrics();
    /**
     * A single thread: the test submits each check as its own task, so a check sees state between
     * whole tasks and never in the middle of one.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Starts true; the subscription and the reporter both read it through coordinator::get, so one
     * set(false) switches off both.
     */
    private final AtomicBoolean coordinator = new AtomicBoolean(true);
    private final Uuid linkId = Uuid.randomUuid();
    private final Uuid topic1 = Uuid.randomUuid();
    private final Uuid topic2 = Uuid.randomUuid();
    private KRaftImageMetadataCache cache;
    private K1ClusterLinkMetadataManager manager;
    private SwitchoverResultReporter reporter;
    private SwitchoverWatchSubscription subscription;

    @Before
    public void setUp() {
        // The third value, pkc-1, matches the workload_id label that pair() puts on every pair.
        MultiTenantMetadata tenants = new MultiTenantMetadata(null);
        tenants.putTenant("lkc-a", new KafkaLogicalClusterMetadata("o1", "e1", "pkc-1"));
        tenants.setUp(true);
        // Both topic names carry the lkc-a_ prefix that the link below is given.
        cache = LinkTestSupport.metadataCache(seq(new Tuple2<>("lkc-a_t1", topic1), new Tuple2<>("lkc-a_t2", topic2)));
        Properties linkConfig = new Properties();
        linkConfig.put("auto.create.mirror.topics.enable", "true");
        // A literal "*" include filter, the only filter set on the link.
        linkConfig.put("auto.create.mirror.topics.filters",
            "{\"topicFilters\": [{\"name\": \"*\", \"patternType\": \"LITERAL\", \"filterType\": \"INCLUDE\"}]}");
        // The remote cluster here, lkc-b, is also the remote member id that pair() writes.
        cache.setClusterLinks(cache.clusterLinks().with(new ClusterLink(linkId, "link-a", Optional.of("lkc-a_"),
            ClusterLinkConfig.LinkMode.BIDIRECTIONAL, "lkc-b", Optional.empty()), linkConfig));
        // Both topics start as MIRROR; the failover progress message counts them as in progress
        // until they are set to STOPPED.
        setMirrorStates(MirrorTopic.State.MIRROR);
        manager = LinkTestSupport.metadataManager(LinkTestSupport.brokerConfig(seq()), cache);

        // One applier is shared by the reporter and the handler, so both write through the same
        // manager.
        SwitchoverMetadataApplier applier = new SwitchoverMetadataApplier(manager);
        reporter = new SwitchoverResultReporter(rm, manager, applier, metrics, executor, Time.SYSTEM, coordinator::get);
        // The availability function ignores its link and always reports ACTIVE locally and UNKNOWN
        // remotely.
        SwitchoverEventHandler handler = new SwitchoverEventHandler(new SwitchoverPairTranslator(manager, tenants),
            manager, applier, reporter, link -> new ClusterLinkAvailability(LinkState.ACTIVE, LinkState.UNKNOWN, null),
            metrics);
        subscription = new SwitchoverWatchSubscription(rm, tenants, executor, metrics, handler, coordinator::get, () -> true);
    }

    @After
    public void tearDown() {
        // Closes the subscription and the reporter before the executor, RM and metrics that they
        // were built on.
        subscription.close();
        reporter.close(metrics);
        executor.shutdownNow();
        rm.close();
        metrics.close();
    }

    @Test
    public void drivesSwitchoverFromCreationToDeletion() throws Exception {
        start();
        // Generation 1, with no failover type and an inactive member.
        rm.apply(pair(1, "", false));
        waitUntil("the pair is validated", () -> stored().getStatus().getObservedGeneration() == 1
            && stored().getMetadata().getFinalizersList().contains(FINALIZER));
        assertCondition("ResourceValidationComplete", Condition.Status.True, "ValidationPassed", "All validations passed");
        // Generation 1 with no failover type yields type UNKNOWN and state PASSIVE.
        assertEquals(new ClusterLinkSwitchoverMetadata("swp-1", 1, SwitchoverType.UNKNOWN, SwitchoverState.PASSIVE,
            (short) 0, ""), switchoverMetadata().get());
        assertEquals(new EndpointAliasRecord("swp-1", 1, "lkc-a", Map.of("lkc-a.example", "lkc-b.example")),
            cache.endpointAliases().endpointAliasesById().get("swp-1"));

        // Keeps the stored metadata, including the finalizer, and replaces only the spec, with
        // generation 2, an UNCLEAN failover and an active member.
        rm.apply(stored().toBuilder().setSpec(pair(2, "UNCLEAN", true).getSpec()).build());
        waitUntil("the link is altered", () -> switchoverMetadata().get().equals(new ClusterLinkSwitchoverMetadata(
            "swp-1", 2, SwitchoverType.FAILOVER, SwitchoverState.PENDING_ACTIVE, (short) 0, "")));
        // The InProgress condition comes from a reporter pass, not from the event, so the pass is
        // run here; both topics are still MIRROR, giving 0/2 completed and 2 in progress.
        poll();
        assertEquals(2, stored().getStatus().getObservedGeneration());
        assertCondition("ResourceUncleanFailoverComplete", Condition.Status.False, "InProgress",
            "Stopping mirror topics: 0/2 topics completed, 2 in progress");

        // Stopping both topics and moving the link to ACTIVE lets the next pass report 2/2.
        setMirrorStates(MirrorTopic.State.STOPPED);
        manager.alterClusterLink(linkId, AlterClusterLinkOp.UPDATE, SwitchoverType.FAILOVER, -1L, SwitchoverState.ACTIVE,
            (short) -1, "unchanged", -1L, "", -1L).get();
        poll();
        assertCondition("ResourceUncleanFailoverComplete", Condition.Status.True, "AllTopicsTransitioned",
            "2/2 topics completed");

        rm.delete(stored());
        waitUntil("the pair's switchover metadata is deleted", () -> switchoverMetadata().isEmpty());
        // Each check first runs a reporter pass and waits up to 10 seconds for it, so the pair's
        // disappearance is tested after that pass.
        waitUntil("the pair is gone", () -> {
            reporter.pollIfCoordinator().get(10, TimeUnit.SECONDS);
            return rm.get(id()).get().isEmpty();
        });
        // Deleting the pair also removed its endpoint aliases.
        assertTrue(cache.endpointAliases().endpointAliasesById().isEmpty());
    }

    @Test
    public void cleansUpOrphanedPairAfterFreshSnapshot() throws Exception {
        // The metadata and aliases for swp-old are written before start, and RM holds no pair for
        // them.
        manager.createSwitchoverMetadata(linkId, 0L, SwitchoverState.PASSIVE, "swp-old", 3L).get();
        manager.addEndpointAliases("swp-old", 3L, "lkc-a", Map.of("lkc-a.example", "lkc-b.example")).get();
        start();
        // Polls on every check, since the cleanup is expected from a reporter pass after the first
        // snapshot.
        waitUntil("the orphan is cleaned up", () -> {
            reporter.pollIfCoordinator().get(10, TimeUnit.SECONDS);
            return switchoverMetadata().isEmpty() && cache.endpointAliases().endpointAliasesById().isEmpty();
        });
    }

    @Test
    public void resumesEndedWatchFromItsToken() throws Exception {
        start();
        // Waits until the publisher's metric has counted at least two watch events.
        waitUntil("the snapshot is absorbed", () -> metric("watch-event-total") >= 2);
        // A snapshot would find this set orphaned and the next poll would remove it.
        manager.addEndpointAliases("swp-old", 3L, "lkc-a", Map.of("lkc-a.example", "lkc-b.example")).get();

        // Breaks the watch with UNAVAILABLE; the pair applied right after is still validated,
        // which only happens if the subscription watches again.
        rm.failWatches(Status.UNAVAILABLE.withDescription("stream reset").asRuntimeException());
        rm.apply(pair(1, "", false));
        waitUntil("the pair made while the watch was broken is validated",
            () -> stored().getMetadata().getFinalizersList().contains(FINALIZER));

        // Ends the watches normally this time; the next spec change must still arrive.
        rm.completeWatches();
        rm.apply(stored().toBuilder().setSpec(stored().getSpec().toBuilder()
            .putDrEndpoints("lkc-a.example", "lkc-c.example")).build());
        waitUntil("the aliases changed while the watch was ended are sent", () -> "lkc-c.example".equals(
            cache.endpointAliases().endpointAliasesById().get("swp-1").aliases().get("lkc-a.example")));
        poll();
        // swp-old surviving a pass shows that neither restart brought a fresh snapshot.
        assertTrue(cache.endpointAliases().endpointAliasesById().containsKey("swp-old"));
        // Neither the error nor the normal end was counted as a retry.
        assertEquals(0.0, metric("watcher-retry-count"), 0.0);
    }

    @Test
    public void writesNothingWhenNotCoordinator() throws Exception {
        start();
        waitUntil("the watch is set up", () -> metric("subscription-count") == 1.0);
        List<String> seen = new CopyOnWriteArrayList<>();
        // Registered after the subscription's watch, so it hears of each change after it.
        RmSubscription probe = rm.watch(InternalSwitchoverPair.class).eventHandler(event -> seen.add(event.continueToken()))
            .errorHandler(error -> { }).subscribe();
        // Turned off before the pair exists, so the handler sees the pair only while not
        // coordinator.
        coordinator.set(false);
        // The probe's tokens are compared against this resource version.
        String version = rm.apply(pair(1, "", false)).getMetadata().getResourceVersion();
        waitUntil("the pair is delivered", () -> seen.contains(version));
        // Gives the reporter a pass while not coordinator, so it too had its chance to write.
        poll();
        probe.close();

        assertTrue(switchoverMetadata().isEmpty());
        assertTrue(cache.endpointAliases().endpointAliasesById().isEmpty());
        // No status, finalizer, RM write or tracked switchover: nothing was written.
        assertFalse(stored().hasStatus());
        assertTrue(stored().getMetadata().getFinalizersList().isEmpty());
        assertTrue(reporter.trackedSwitchovers().isEmpty());
    }

    /**
     * Starts watching before polling.
     */
    private void start() {
        subscription.start();
        reporter.startPolling();
    }

    /**
     * The name swp-1-lkc-a is the same one id() looks up.
     */
    private static InternalSwitchoverPair pair(long generation, String failoverType, boolean active) {
        return InternalSwitchoverPair.newBuilder()
            .setMetadata(ObjectMeta.newBuilder().setName("swp-1-lkc-a").putLabels("workload_id", "pkc-1"))
            .setSpec(InternalSwitchoverPair.Spec.newBuilder().setSwitchoverPairId("swp-1")
                .setMember(InternalSwitchoverPair.Member.newBuilder().setMemberId("lkc-a").setIsActive(active))
                .setRemoteMemberId("lkc-b").setFailoverType(failoverType).setGeneration(generation)
                .putDrEndpoints("lkc-a.example", "lkc-b.example"))
            .build();
    }

    private static ObjectIdentifier<InternalSwitchoverPair> id() {
        return new ObjectIdentifier<>(Location.Default(), List.of(), "swp-1-lkc-a", InternalSwitchoverPair.class);
    }

    /**
     * Throws NoSuchElementException if RM no longer holds the pair.
     */
    private InternalSwitchoverPair stored() throws Exception {
        return rm.get(id()).get().orElseThrow();
    }

    /**
     * Takes the first condition of the type and fails if there is none; the three fields are
     * compared as one list, so a mismatch shows all of them.
     */
    private void assertCondition(String type, Condition.Status status, String reason, String message) throws Exception {
        Condition condition = stored().getStatus().getConditionsList().stream()
            .filter(c -> c.getType().equals(type)).findFirst().orElseThrow();
        assertEquals(List.of(status, reason, message),
            List.of(condition.getStatus(), condition.getReason(), condition.getMessage()));
    }

    private Optional<ClusterLinkSwitchoverMetadata> switchoverMetadata() {
        // Assumes link-a is still in the cache; only its switchover metadata may be empty.
        return cache.clusterLinks().linksById().get(linkId).switchoverMetadata();
    }

    private void setMirrorStates(MirrorTopic.State state) {
        for (Tuple2<String, Uuid> topic : List.of(new Tuple2<>("lkc-a_t1", topic1), new Tuple2<>("lkc-a_t2", topic2))) {
            // Writes the same state for both topics, each with no error.
            MirrorTopicsImage.update(new MirrorTopic(topic._1(), topic._2(), linkId, "link-a", state, false, false,
                MirrorTopicError.NO_ERROR, false, List.of(), List.of(), Uuid.ZERO_UUID, "", 0L, List.of()));
        }
    }

    private double metric(String name) {
        // The metric is looked up in the rm-switchover-metadata-publisher group, and its value is
        // cast to Double.
        return (Double) metrics.metric(metrics.metricName(name, "rm-switchover-metadata-publisher")).metricValue();
    }

    /** A reporter pass, run on the executor that handles the watch events. */
    private void poll() throws Exception {
        onExecutor(() -> reporter.pollIfCoordinator()).get(10, TimeUnit.SECONDS);
    }

    private <T> T onExecutor(Callable<T> task) throws Exception {
        // Waits at most 10 seconds for the task and throws TimeoutException after that.
        return executor.submit(task).get(10, TimeUnit.SECONDS);
    }

    /** Checks the condition between the executor's tasks until it holds, for at most 15 seconds. */
    private void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Each check is its own executor task, and the 20 ms sleep happens on the test thread
        // between checks.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!onExecutor(condition)) {
            assertTrue("Timed out waiting until " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @SafeVarargs
    private static <T> scala.collection.immutable.Seq<T> seq(T... items) {
        // The varargs are copied into an ArrayList and turned into an immutable Scala List for the
        // Scala helpers.
        return CollectionConverters.asScala(new ArrayList<>(List.of(items))).toList();
    }
}
