/*
 * Sends per-operation status conditions for switchover pairs back to RM through an
 * RmStatusReporter, and counts the outcomes in five cumulative sensors. write guards against a
 * spec generation older than the recorded observedGeneration. It skips the RM call when an
 * identical condition is already present at the same generation. Otherwise it stamps
 * observedGeneration and reports the new condition. Every result, including a synchronous throw,
 * is returned through a CompletableFuture rather than thrown. The constructor registers the
 * sensors, and close must receive the same Metrics instance to remove them. The writer also
 * forwards getLatest and the add and remove finalizer calls to the reporter, using one fixed
 * finalizer key.
 */
package kafka.rm;

import com.google.protobuf.util.Timestamps;
import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;

import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.Condition;
import io.confluent.rm.api.RmClient;
import io.confluent.rm.kafka.v1.RmIspStatusReporter;
import io.confluent.rm.kafka.v1.RmStatusReporter;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.CumulativeCount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Status I/O for the switchover metadata publisher: writes operator-visible
 * {@link Condition}s back to RM via {@link RmStatusReporter} and observed-generation
 * high-water-mark management.
 */
class SwitchoverStatusWriter {

  private static final Logger log = LoggerFactory.getLogger(SwitchoverStatusWriter.class);

  /**
   * The finalizer key this writer adds to and removes from switchover pairs.
   */
  private static final String ISP_FINALIZER_KEY = "kafka.confluent.io/isp";

  /**
   * Wire-type names of the per-operation status conditions RM's operator
   * understands.
   */
  enum ConditionType {
    /**
     * Each wire string becomes Condition.type, and conditionUnchanged looks up existing conditions
     * by this string.
     */
    VALIDATION_COMPLETE("ResourceValidationComplete"),
    UNCLEAN_FAILOVER_COMPLETE("ResourceUncleanFailoverComplete"),
    CLEAN_FAILOVER_COMPLETE("ResourceCleanFailoverComplete"),
    RESTORE_COMPLETE("ResourceRestoreComplete");

    private final String wireValue;

    ConditionType(String wireValue) {
      this.wireValue = wireValue;
    }

    public String wireValue() {
      return wireValue;
    }

    /**
     * Maps a {@link ClusterLinkSwitchoverMetadata.SwitchoverType} to the completion condition CC
     * reports when that operation's topics have been linked.
     *
     * <p>Mapping:
     * <ul>
     *   <li>{@code FAILOVER} (UNCLEAN) → {@code UNCLEAN_FAILOVER_COMPLETE}</li>
     *   <li>{@code REVERSE}  (CLEAN)   → {@code CLEAN_FAILOVER_COMPLETE}</li>
     *   <li>{@code RESTORE} → {@code RESTORE_COMPLETE}</li>
     *   <li>{@code UNKNOWN} → {@code VALIDATION_COMPLETE}</li>
     * </ul>
     *
     * @param switchoverType the proposed operation, or {@code null}
     * @return the condition that corresponds to the operation, or empty when
     *         the type is {@code null}
     */
    static Optional<ConditionType> forOperation(
        ClusterLinkSwitchoverMetadata.SwitchoverType switchoverType) {
      // A null type gives an empty result instead of a NullPointerException from the switch.
      if (switchoverType == null) {
        return Optional.empty();
      }
      // The switch expression has no default, so it must name every SwitchoverType constant.
      // Adding a constant means adding a case here.
      return switch (switchoverType) {
        case FAILOVER -> Optional.of(UNCLEAN_FAILOVER_COMPLETE);
        case REVERSE -> Optional.of(CLEAN_FAILOVER_COMPLETE);
        case RESTORE -> Optional.of(RESTORE_COMPLETE);
        case UNKNOWN -> Optional.of(VALIDATION_COMPLETE);
      };
    }
  }

  /**
   * Every RM call, whether status, latest fetch or finalizers, goes through this reporter.
   */
  private final RmStatusReporter<InternalSwitchoverPair> reporter;
  private final Sensor statusWriteSuccessSensor;
  private final Sensor statusWriteErrorSensor;
  private final Sensor statusWriteRetryExhaustedSensor;
  private final Sensor switchoverCompletedSensor;
  private final Sensor switchoverProcessingFailedSensor;
  private final MetricName statusWriteSuccessMetricName;
  private final MetricName statusWriteErrorMetricName;
  private final MetricName statusWriteRetryExhaustedMetricName;
  private final MetricName switchoverCompletedMetricName;
  private final MetricName switchoverProcessingFailedMetricName;

  SwitchoverStatusWriter(RmClient rmClient, Metrics metrics) {
    this(new RmIspStatusReporter(rmClient), metrics);
  }

  SwitchoverStatusWriter(RmStatusReporter<InternalSwitchoverPair> reporter, Metrics metrics) {
    this.reporter = reporter;

    // Each sensor counts events with a CumulativeCount in the "rm-switchover-metadata-publisher"
    // group. The sensor names are reused in close to remove them.
    statusWriteSuccessSensor = metrics.sensor("status-write-success");
    statusWriteSuccessMetricName = metrics.metricName(
        "status-write-total",
        "rm-switchover-metadata-publisher",
        "Total number of successful status writes back to RM");
    statusWriteSuccessSensor.add(statusWriteSuccessMetricName, new CumulativeCount());

    statusWriteErrorSensor = metrics.sensor("status-write-error");
    statusWriteErrorMetricName = metrics.metricName(
        "status-write-error-total",
        "rm-switchover-metadata-publisher",
        "Total number of failed status writes back to RM");
    statusWriteErrorSensor.add(statusWriteErrorMetricName, new CumulativeCount());

    statusWriteRetryExhaustedSensor = metrics.sensor("status-write-retry-exhausted");
    statusWriteRetryExhaustedMetricName = metrics.metricName(
        "status-write-retry-exhausted-total",
        "rm-switchover-metadata-publisher",
        "Total number of status writes given up on after exhausting retriable-error retries");
    statusWriteRetryExhaustedSensor.add(statusWriteRetryExhaustedMetricName, new CumulativeCount());

    switchoverCompletedSensor = metrics.sensor("switchover-completed");
    switchoverCompletedMetricName = metrics.metricName(
        "switchover-completed-total",
        "rm-switchover-metadata-publisher",
        "Total number of switchover operations reported complete (AllTopicsTransitioned)");
    switchoverCompletedSensor.add(switchoverCompletedMetricName, new CumulativeCount());

    switchoverProcessingFailedSensor = metrics.sensor("switchover-processing-failed");
    switchoverProcessingFailedMetricName = metrics.metricName(
        "switchover-processing-failed-total",
        "rm-switchover-metadata-publisher",
        "Total number of switchover operations reported as ProcessingFailed");
    switchoverProcessingFailedSensor.add(switchoverProcessingFailedMetricName, new CumulativeCount());
  }

  /**
   * These three counters are recorded only when a caller invokes them. write itself records only
   * the success and error sensors.
   */
  void recordRetryExhausted() {
    statusWriteRetryExhaustedSensor.record();
  }

  void recordSwitchoverCompleted() {
    switchoverCompletedSensor.record();
  }

  void recordProcessingFailed() {
    switchoverProcessingFailedSensor.record();
  }

  /**
   * Writes a status condition to RM for a switchover pair proto.
   *
   * <p>Skips the write and returns the local proto unchanged when the latest condition
   * already matches the input.
   */
  CompletableFuture<InternalSwitchoverPair> write(
      InternalSwitchoverPair pair,
      ConditionType conditionType,
      Condition.Status conditionStatus,
      String reason,
      String message) {
    // Every path below completes this future instead of throwing.
    final CompletableFuture<InternalSwitchoverPair> future = new CompletableFuture<>();

    final long specGeneration = pair.getSpec().getGeneration();
    final long observedGeneration = pair.getStatus().getObservedGeneration();
    // For example, spec generation 3 with observed 5 fails with IllegalStateException.
    // SwitchoverUtils.isWriteRetriable classes that exception as not retriable.
    if (specGeneration < observedGeneration) {
      log.warn("Skipping status write for switchover pair '{}': " +
              "spec.generation {} is older than observedGeneration {}",
          pair.getMetadata().getName(), specGeneration, observedGeneration);
      future.completeExceptionally(new IllegalStateException(String.format("Skipping status write for switchover pair '%s': "
              + "spec.generation %d is older than observedGeneration %d",
          pair.getMetadata().getName(), specGeneration, observedGeneration)));
      return future;
    }

    // Same generation and an identical condition already present: nothing to write.
    if (specGeneration == observedGeneration
        && conditionUnchanged(pair, conditionType, conditionStatus, reason, message)) {
      log.debug("Status condition '{}' for switchover pair '{}' is unchanged; skipping write",
          conditionType.wireValue(), pair.getMetadata().getName());
      future.complete(pair);
      return future;
    }

    // A null reason or message is stored as an empty string, the same form conditionUnchanged
    // compares against. The transition time is always the time of this write.
    final Condition condition = Condition.newBuilder()
        .setType(conditionType.wireValue())
        .setStatus(conditionStatus)
        .setReason(reason != null ? reason : "")
        .setMessage(message != null ? message : "")
        .setLastTransitionTime(Timestamps.fromMillis(System.currentTimeMillis()))
        .build();

    // The reported proto is the copy with observedGeneration set, so a later call at the same
    // generation can take the unchanged-skip path.
    final InternalSwitchoverPair updated = reporter.setObservedGeneration(pair);
    try {
      log.info("Writing status condition '{}' for switchover pair '{}' (gen={})",
          condition, pair.getMetadata().getName(), pair.getSpec().getGeneration());
      // The callback completes the outer future with the reporter's result or error and bumps the
      // matching sensor.
      reporter.reportStatus(updated, condition).whenComplete((result, error) -> {
        if (error != null) {
          log.warn("Failed to write status condition '{}' for switchover pair '{}' (gen={})",
              condition.getType(), pair.getMetadata().getName(), pair.getSpec().getGeneration(), error);
          statusWriteErrorSensor.record();
          future.completeExceptionally(error);
        } else {
          statusWriteSuccessSensor.record();
          future.complete(result);
        }
      });
    } catch (Exception e) {
      // A throw from reportStatus before it returns a future is treated like an asynchronous
      // failure. It is counted as an error and delivered through the returned future.
      log.warn("Synchronous error reporting status condition '{}' for switchover pair '{}'",
          condition.getType(), pair.getMetadata().getName(), e);
      statusWriteErrorSensor.record();
      future.completeExceptionally(e);
    }
    return future;
  }

  /**
   * Returns true if the most recent condition with {@code conditionType} already
   * matches the input — same {@code status}, {@code reason}, and {@code message}.
   */
  private static boolean conditionUnchanged(
      InternalSwitchoverPair pair,
      ConditionType conditionType,
      Condition.Status conditionStatus,
      String reason,
      String message) {
    final String wantReason = reason != null ? reason : "";
    final String wantMessage = message != null ? message : "";
    // Only the first condition whose type matches is examined. If no condition has that type, the
    // result is false and the write goes ahead.
    for (Condition c : pair.getStatus().getConditionsList()) {
      if (!c.getType().equals(conditionType.wireValue())) {
        continue;
      }
      // For example, an existing True condition with reason "Linked" matches only a request for
      // True, "Linked" and an equal message. A null reason matches only an empty stored reason.
      return c.getStatus() == conditionStatus
          && c.getReason().equals(wantReason)
          && c.getMessage().equals(wantMessage);
    }
    return false;
  }

  CompletableFuture<InternalSwitchoverPair> getLatest(InternalSwitchoverPair isp) {
    return reporter.getLatest(isp);
  }

  /**
   * The same key is used here and in removeFinalizer, so this writer removes only the finalizer it
   * added.
   */
  CompletableFuture<InternalSwitchoverPair> addFinalizer(InternalSwitchoverPair isp) {
    return reporter.addFinalizer(isp, ISP_FINALIZER_KEY);
  }

  CompletableFuture<InternalSwitchoverPair> removeFinalizer(InternalSwitchoverPair isp) {
    return reporter.deleteFinalizer(isp, ISP_FINALIZER_KEY);
  }

  /**
   * The sensors are removed by name from the given registry, which must be the one passed to the
   * constructor.
   */
  void close(Metrics metrics) {
    metrics.removeSensor(statusWriteSuccessSensor.name());
    metrics.removeSensor(statusWriteErrorSensor.name());
    metrics.removeSensor(statusWriteRetryExhaustedSensor.name());
    metrics.removeSensor(switchoverCompletedSensor.name());
    metrics.removeSensor(switchoverProcessingFailedSensor.name());
  }

  /**
   * For example, (3, 5, 2, "timeout") gives "3/5 topics completed, 2 in progress — timeout". With
   * pending 0 and a null or empty error, it gives "3/5 topics completed".
   */
  static String progressMessage(int completed, int total, int pending, String error) {
    final StringBuilder sb = new StringBuilder();
    sb.append(completed).append('/').append(total).append(" topics completed");
    if (pending > 0) {
      sb.append(", ").append(pending).append(" in progress");
    }
    if (error != null && !error.isEmpty()) {
      sb.append(" — ").append(error);
    }
    return sb.toString();
  }
}
