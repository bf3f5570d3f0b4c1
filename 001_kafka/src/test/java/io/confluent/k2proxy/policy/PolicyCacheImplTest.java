/*
 * Drives the policy cache against an in-memory RM watch, with one hosted tenant, lkc-1 in org o1,
 * taken from multi-tenant metadata. The test checks which VERSION policies bind to lkc-1, and the
 * cache's metrics, as a policy is deleted, the watch fails and an expired resume falls back to a
 * full reload.
 */
package io.confluent.k2proxy.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.confluent.kafka.multitenant.KafkaLogicalClusterMetadata;
import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Policy;
import io.confluent.resourcemanager.api.model.scope.ScopingAttribute;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ScopeAttribute;
import io.confluent.rm.api.InMemoryRm;
import io.grpc.Status;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The policy cache fed by the in-memory RM, with the hosted clusters from multi-tenant metadata. */
public class PolicyCacheImplTest {

  private final InMemoryRm rm = new InMemoryRm(1);
  private final Metrics metrics = new Metrics();
  private final MultiTenantMetadata mtm = new MultiTenantMetadata(null);
  /** Watch restarts wait here for the test to run them, instead of after the real back-off. */
  private final BlockingQueue<Runnable> restarts = new LinkedBlockingQueue<>();
  private PolicyCacheImpl cache;

  @Before
  public void setUp() {
    mtm.setUp(true);
    mtm.putTenant("lkc-1", new KafkaLogicalClusterMetadata("o1", "e1", "pkc-1"));
    // This scheduler's schedule only queues the task and returns null, so retries never run on
    // their own; the test takes them from restarts and runs them in order.
    cache = new PolicyCacheImpl(mtm, () -> rm.watch(Policy.class), new PolicyBinderImpl(), metrics, Time.SYSTEM,
        new ScheduledThreadPoolExecutor(1) {
          @Override
          public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
            restarts.add(task);
            return null;
          }
        });
  }

  @After
  public void tearDown() {
    cache.close();
    rm.close();
    metrics.close();
  }

  @Test
  public void snapshotLiveDeleteAndExpiredTokenReload() throws Exception {
    // Both policies carry org o1, but only p1's condition names the hosted cluster, which is why
    // the counts below show one bound cluster and one unique policy.
    Policy p1 = rm.apply(policy("p1", "cluster.id == 'lkc-1'"));
    rm.apply(policy("p2", "cluster.id == 'lkc-2'"));
    cache.start().get(10, TimeUnit.SECONDS);
    assertEquals(List.of("p1"), names("lkc-1"));
    assertEquals(1.0, metric("watch-starts-total"), 0);
    assertEquals(1.0, metric("bound-lkc-count"), 0);
    assertEquals(1.0, metric("unique-policy-count"), 0);

    rm.delete(p1);
    // The deletion reaches the cache through the live watch, so the test waits for it instead of
    // checking at once.
    await(() -> cache.get("lkc-1").isEmpty());
    assertEquals(0.0, metric("bound-lkc-count"), 0);

    // The RM goes away; while the cache waits to resume, two writes push its token out of the
    // one-change history, so the resume is refused as expired and a fresh snapshot follows.
    rm.failWatches(Status.UNAVAILABLE.asRuntimeException());
    Runnable resume = restarts.poll(10, TimeUnit.SECONDS);
    assertNotNull(resume);
    Policy p3 = rm.apply(policy("p3", "cluster.id == 'lkc-1'"));
    rm.apply(p3);
    resume.run();
    // The refused resume queues a second task, the reload, which brings in a fresh snapshot with
    // only p3 bound to lkc-1.
    Runnable reload = restarts.poll(10, TimeUnit.SECONDS);
    assertNotNull(reload);
    reload.run();
    await(() -> names("lkc-1").equals(List.of("p3")));
    assertEquals(3.0, metric("watch-starts-total"), 0);
    assertEquals(1.0, metric("watch-resumes-total"), 0);
    assertEquals(1.0, metric("policies-per-tenant"), 0);
  }

  /**
   * Lists the names of the given cluster's VERSION policies in the cache's order, or an empty list
   * when it has none.
   */
  private List<String> names(String lkc) {
    return cache.get(lkc).policies().getOrDefault(PolicyTypes.VERSION, List.of()).stream()
        .map(p -> p.getMetadata().getName()).toList();
  }

  /**
   * Reads the first registered metric with that name, whatever its group or tags, as a double, or
   * NaN when its value isn't a number.
   */
  private double metric(String name) {
    return metrics.metrics().entrySet().stream()
        .filter(e -> e.getKey().name().equals(name)).findFirst().orElseThrow()
        .getValue().metricValue() instanceof Number n ? n.doubleValue() : Double.NaN;
  }

  /**
   * Also used by CrpEvaluatorTest: builds a VERSION policy scoped to org o1, with the given scope
   * condition and a rule that matches only librdkafka 2.3.0.
   */
  static Policy policy(String name, String condition) {
    return Policy.newBuilder()
        .setMetadata(ObjectMeta.newBuilder().setName(name)
            .addScope(ScopeAttribute.newBuilder().setName(ScopingAttribute.ORG.scopeName()).setValue("o1")))
        .setSpec(Policy.Spec.newBuilder().setType(PolicyTypes.VERSION)
            .setScope(Policy.Scope.newBuilder().addConditions(condition))
            .addRules("version.name == 'librdkafka' && version.version == '2.3.0'"))
        .build();
  }

  /**
   * Polls every 10 ms and fails with "timed out" once 10 s pass without the condition holding.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.nanoTime() < deadline);
      Thread.sleep(10);
    }
  }
}
