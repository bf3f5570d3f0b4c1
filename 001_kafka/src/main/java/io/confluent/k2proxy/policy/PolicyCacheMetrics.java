/*
 * Publishes policy-cache health on a shared Kafka Metrics registry that it uses but does not own.
 * The cache owner calls the record methods to feed cumulative counters for watch starts, resumes
 * and terminations, a last-value snapshot load time, and a percentile histogram of bind latency.
 * Aggregate gauges pull from suppliers or an AtomicLong only when metrics are read. Per-tenant
 * gauges are added and removed by logical-cluster id. close() removes every sensor and metric by
 * name, and a closed flag shared under the instance lock stops tenant gauges from being added
 * after that sweep.
 */
package io.confluent.k2proxy.policy;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.CumulativeSum;
import org.apache.kafka.common.metrics.stats.Percentile;
import org.apache.kafka.common.metrics.stats.Percentiles;

/**
 * Kafka-metrics view of PolicyCache state: watch-termination, snapshot-load, and
 * per-tenant policy-count signals.
 *
 * <p>Lifecycle: constructed with the cache owner's {@link Metrics} instance (never
 * owned here). Per-tenant gauges are added/removed as LKCs are bound or unbound;
 * shared sensors and aggregate gauges are removed in {@link #close()}.
 */
final class PolicyCacheMetrics implements AutoCloseable {

  static final String GROUP = "crp-policy-cache";
  static final String TERMINATION_TYPE_TAG = "termination_type";
  static final String TENANT_TAG = "tenant";

  static final String BIND_TIME_SENSOR = "policy-bind-time";

  static final String WATCH_TERMINATIONS_ERROR_SENSOR = "watch-terminations-error";
  static final String WATCH_TERMINATIONS_GRACEFUL_SENSOR = "watch-terminations-graceful";
  static final String WATCH_STARTS_SENSOR = "watch-starts";
  static final String WATCH_RESUMES_SENSOR = "watch-resumes";

  /**
   * 100 ms is 100,000,000 ns, the upper end of the bind-time histogram range.
   */
  private static final double BIND_TIME_MAX_NS =
      java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(100);
  /**
   * Kafka's Percentiles turns this byte size into 4096 / 4 = 1024 buckets across 0 to
   * BIND_TIME_MAX_NS.
   */
  private static final int BIND_TIME_BUFFER_BYTES = 4096;

  private final Metrics metrics;
  /**
   * Ids of the logical clusters that currently have a per-tenant gauge; a concurrent set, so
   * removeTenantPolicyCount can use it without taking the lock.
   */
  private final Set<String> tenantGauges = ConcurrentHashMap.newKeySet();
  /**
   * Set only inside synchronized close(); read under the same lock by registerTenantPolicyCount.
   */
  private volatile boolean closed;

  private final Sensor watchTerminationsError;
  private final Sensor watchTerminationsGraceful;
  private final Sensor watchStarts;
  private final Sensor watchResumes;
  /**
   * Holds only the latest load duration; the gauge reports the last value, not an average.
   */
  private final AtomicLong snapshotLoadTimeMs = new AtomicLong();

  private final Sensor policyBindTime;

  private final MetricName snapshotLoadTimeMsName;
  private final MetricName boundLkcCountName;
  private final MetricName uniquePolicyCountName;
  private final MetricName uniquePolicySerializedBytesName;
  private final MetricName activeSnapshotStalenessMsName;

  /**
   * The suppliers are not called here; each is called every time its gauge is read.
   */
  PolicyCacheMetrics(
      Metrics metrics,
      Supplier<Integer> boundLkcCount,
      Supplier<Integer> uniquePolicyCount,
      Supplier<Long> uniquePolicySerializedBytes,
      Supplier<Long> activeSnapshotStalenessMs) {
    this.metrics = metrics;

    // Sensors per watch-termination type, plus totals for watch subscriptions.
    watchTerminationsError = metrics.sensor(WATCH_TERMINATIONS_ERROR_SENSOR);
    // Both termination sensors use the metric name "watch-terminations-total" and differ only in
    // the termination_type tag, giving one metric with "error" and "graceful" series.
    watchTerminationsError.add(
        metrics.metricName(
            "watch-terminations-total", GROUP,
            "Total RM policy watch terminations that ended in error. Excludes self-inflicted"
                + " terminations (supersede, close()), so totals need not match watch-starts-total.",
            Map.of(TERMINATION_TYPE_TAG, "error")),
        new CumulativeSum());
    watchTerminationsGraceful = metrics.sensor(WATCH_TERMINATIONS_GRACEFUL_SENSOR);
    watchTerminationsGraceful.add(
        metrics.metricName(
            "watch-terminations-total", GROUP,
            "Total RM policy watch terminations closed gracefully by the server. Excludes"
                + " self-inflicted terminations (supersede, close()), so totals need not match"
                + " watch-starts-total.",
            Map.of(TERMINATION_TYPE_TAG, "graceful")),
        new CumulativeSum());
    // Counts every subscription, resumes included. For example, 5 starts and 2 resumes mean 3
    // fresh-snapshot loads.
    watchStarts = metrics.sensor(WATCH_STARTS_SENSOR);
    watchStarts.add(
        metrics.metricName(
            "watch-starts-total", GROUP,
            "Total RM policy watch subscriptions started, fresh-snapshot loads and continue-token"
                + " resumes alike; fresh-snapshot load attempts = watch-starts-total -"
                + " watch-resumes-total."),
        new CumulativeSum());
    // Counts resumes only, so a resume must be recorded through both recordWatchStart and
    // recordWatchResume for the documented subtraction to hold.
    watchResumes = metrics.sensor(WATCH_RESUMES_SENSOR);
    watchResumes.add(
        metrics.metricName(
            "watch-resumes-total", GROUP,
            "Total RM policy watch subscriptions started as continue-token resumes; fresh-snapshot"
                + " load attempts = watch-starts-total - watch-resumes-total."),
        new CumulativeSum());

    // Aggregate gauge for snapshot load time.
    snapshotLoadTimeMsName = metrics.metricName(
        "snapshot-load-time-ms", GROUP,
        "Time to load and publish the most recent policy snapshot"
            + " (subscribe to end-of-snapshot).");
    // Reads the AtomicLong on each sample and widens the milliseconds to double.
    Gauge<Double> snapshotGauge =
        (config, now) -> (double) snapshotLoadTimeMs.get();
    metrics.addMetric(snapshotLoadTimeMsName, snapshotGauge);

    boundLkcCountName = metrics.metricName(
        "bound-lkc-count", GROUP,
        "Logical clusters with at least one bound CRP policy.");
    Gauge<Integer> boundLkcGauge = (config, now) -> boundLkcCount.get();
    metrics.addMetric(boundLkcCountName, boundLkcGauge);

    uniquePolicyCountName = metrics.metricName(
        "unique-policy-count", GROUP,
        "Distinct CRP policies currently enforced across hosted logical clusters.");
    Gauge<Integer> uniquePolicyGauge = (config, now) -> uniquePolicyCount.get();
    metrics.addMetric(uniquePolicyCountName, uniquePolicyGauge);

    uniquePolicySerializedBytesName = metrics.metricName(
        "unique-policy-serialized-bytes", GROUP,
        "Total serialized (proto) size of distinct cached policies; a relative proxy for policy"
            + " memory footprint, not absolute heap.");
    Gauge<Long> serializedBytesGauge =
        (config, now) -> uniquePolicySerializedBytes.get();
    metrics.addMetric(uniquePolicySerializedBytesName, serializedBytesGauge);

    activeSnapshotStalenessMsName = metrics.metricName(
        "active-snapshot-staleness-ms", GROUP,
        "Time the served snapshot has been stale while a newer one loads; 0 when not reloading.");
    Gauge<Double> stalenessGauge =
        (config, now) -> (double) activeSnapshotStalenessMs.get();
    metrics.addMetric(activeSnapshotStalenessMsName, stalenessGauge);

    // Percentile sensor for CEL policy bind (evaluation) latency, nanoseconds.
    policyBindTime = metrics.sensor(BIND_TIME_SENSOR);
    // One shared histogram serves all three percentiles; recorded values are nanoseconds.
    policyBindTime.add(
        new Percentiles(
            BIND_TIME_BUFFER_BYTES, 0.0, BIND_TIME_MAX_NS,
            Percentiles.BucketSizing.LINEAR,
            new Percentile(
                metrics.metricName("policy-bind-time-ns-p50", GROUP,
                    "50th percentile latency (ns) of a policy bind (CEL) evaluation."), 50),
            new Percentile(
                metrics.metricName("policy-bind-time-ns-p99", GROUP,
                    "99th percentile latency (ns) of a policy bind (CEL) evaluation."), 99),
            new Percentile(
                metrics.metricName("policy-bind-time-ns-p999", GROUP,
                    "99.9th percentile latency (ns) of a policy bind (CEL) evaluation."), 99.9)));
  }

  /**
   * Picks the sensor by flag, so each call adds 1 to exactly one of the two tagged series.
   */
  void recordWatchTermination(boolean graceful) {
    (graceful ? watchTerminationsGraceful : watchTerminationsError).record();
  }

  void recordWatchStart() {
    watchStarts.record();
  }

  void recordWatchResume() {
    watchResumes.record();
  }

  /**
   * Overwrites the previous value, so a slow load is no longer visible once the next load is
   * recorded.
   */
  void recordSnapshotLoad(long durationMs) {
    snapshotLoadTimeMs.set(durationMs);
  }

  /**
   * The caller must pass nanoseconds to match the histogram's 0 to 100 ms range.
   */
  void recordPolicyBindTime(long nanos) {
    policyBindTime.record(nanos);
  }

  /**
   * A repeat call for an lkc that already has a gauge does nothing, so the first supplier stays
   * and the new one is dropped.
   */
  synchronized void registerTenantPolicyCount(String lkc, Supplier<Integer> count) {
    if (closed) {
      return; // no new gauges after close()
    }
    if (tenantGauges.add(lkc)) {
      Gauge<Integer> gauge = (config, now) -> count.get();
      metrics.addMetric(tenantPolicyCountName(lkc), gauge);
    }
  }

  /**
   * Does nothing for an lkc without a gauge, which includes every lkc after close() has cleared
   * the set.
   */
  void removeTenantPolicyCount(String lkc) {
    if (tenantGauges.remove(lkc)) {
      metrics.removeMetric(tenantPolicyCountName(lkc));
    }
  }

  /**
   * A new MetricName is built per call; it matches the registered one because Kafka compares name,
   * group and tags, so add and remove line up.
   */
  private MetricName tenantPolicyCountName(String lkc) {
    return metrics.metricName(
        "policies-per-tenant", GROUP,
        "Number of CRP policies bound to this tenant (logical cluster).",
        Map.of(TENANT_TAG, lkc));
  }

  @Override
  public synchronized void close() {
    // Set before removal starts, so a register call waiting on the lock sees it and adds nothing.
    closed = true;
    metrics.removeSensor(WATCH_TERMINATIONS_ERROR_SENSOR);
    metrics.removeSensor(WATCH_TERMINATIONS_GRACEFUL_SENSOR);
    metrics.removeSensor(WATCH_STARTS_SENSOR);
    metrics.removeSensor(WATCH_RESUMES_SENSOR);
    metrics.removeMetric(snapshotLoadTimeMsName);
    metrics.removeMetric(boundLkcCountName);
    metrics.removeMetric(uniquePolicyCountName);
    metrics.removeMetric(uniquePolicySerializedBytesName);
    metrics.removeMetric(activeSnapshotStalenessMsName);
    metrics.removeSensor(BIND_TIME_SENSOR);
    // Tenant gauge names are rebuilt from the stored ids, because only the ids are kept.
    for (String lkc : tenantGauges) {
      metrics.removeMetric(tenantPolicyCountName(lkc));
    }
    tenantGauges.clear();
  }
}
