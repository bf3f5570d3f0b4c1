package kafka.rm;

import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;

import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.api.MirrorTopic;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.Condition;
import io.confluent.rm.api.RmClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kafka.server.link.ClusterLinkMetadataManager;
import kafka.server.link.MirrorTopicsImage;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.ExponentialBackoff;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.metadata.KRaftImageMetadataCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports switchover progress and completion as status conditions on SwitchoverPair resources.
 *
 * <p>Tracks all in-progress switchovers across all cluster links. The polling task sweeps all tracked
 * switchovers and writes per-operation progress (how many of the switchover's topics have reached the
 * per-state expected mirror state, see {@link #expectedFinalState}) and completion conditions.
 * Progress and completion for a switchover are reported in the condition family that matches its
 * {@link ClusterLinkSwitchoverMetadata.SwitchoverType}; the validation condition is reported only
 * through {@link #onValidationPassed} / {@link #onValidationFailed}.</p>
 *
 * <p>The polling task also re-issues controller writes that failed with a retriable error, deferred
 * endpoint-alias removals and orphan cleanups.</p>
 *
 * <p>All writes are gated on coordinator status. {@link #pollIfCoordinator()} clears all
 * in-memory state when coordinatorship is lost.</p>
 */
class SwitchoverResultReporter {

    private static final Logger log = LoggerFactory.getLogger(SwitchoverResultReporter.class);

    static final int MAX_WRITE_ATTEMPTS = 3;
    /**
     * Also the per-pass timeout in pollAndReschedule, so one slow pass delays the next by at most
     * this much.
     */
    static final long POLL_INTERVAL_MS = 60_000;

    /**
     * Maximum time an in-flight {@link PendingOp#CREATE} or {@link PendingOp#UPDATE} controller write is
     * retried before giving up. {@link PendingOp#DELETE} and {@link PendingOp#ENDPOINT_ALIASES} do not use
     * this window and keep retrying while their failures are retriable.
     */
    static final long PENDING_APPLY_MAX_RETRY_MS = TimeUnit.MINUTES.toMillis(5);

    // Condition reasons.
    static final String REASON_VALIDATION_PASSED = "ValidationPassed";
    static final String REASON_VALIDATION_FAILED = "ValidationFailed";
    static final String REASON_IN_PROGRESS = "InProgress";
    static final String REASON_PROCESSING_FAILED = "ProcessingFailed";
    static final String REASON_ALL_TOPICS_TRANSITIONED = "AllTopicsTransitioned";
    static final String MESSAGE_VALIDATION_PASSED = "All validations passed";

    /** Fallback in-progress message when no per-type verb applies. */
    static final String GENERIC_IN_PROGRESS = "Switchover in progress";

    private final SwitchoverStatusWriter statusWriter;
    private final ClusterLinkMetadataManager metadataManager;
    private final SwitchoverMetadataApplier applier;
    private final ScheduledExecutorService scheduler;
    private final Time time;
    private final BooleanSupplier isCoordinator;
    /**
     * Used only for status and finalizer write retries in handleWriteFailure. Controller re-issues
     * are paced by the poll interval instead.
     */
    private final ExponentialBackoff retryBackoff =
            new ExponentialBackoff(200, 2, 2000, 0.2);

    // In-flight switchovers, one entry per cluster, keyed by clusterId.
    private final Map<String, TrackedSwitchover> trackedSwitchovers = new ConcurrentHashMap<>();

    // Target-side endpoint-alias removals re-issued on every poll until the removal applies or
    // is rejected as already applied. Keyed by switchoverPairId.
    private final Map<String, PendingAliasRemoval> pendingAliasRemovals = new ConcurrentHashMap<>();

    // The deletion sub-operations (cluster-link delete + alias removal) confirmed applied per
    // switchover, keyed by clusterId. Once all sub-operations have landed, the finalizer is removed
    // and the entry is dropped (see onDeletionPartApplied). Cleared on coordinator loss. An EnumSet
    // makes a duplicate landing of the same sub-operation a no-op.
    private final Map<String, EnumSet<DeleteType>> landedDeletionParts = new ConcurrentHashMap<>();

    // Cluster-link deletes re-issued on every poll until they apply or hit a non-retriable error.
    private record OrphanDelete(Uuid linkId, String pairId, long generation) {}
    /**
     * Cleanups queued here are not tied to any tracked switchover and drive no finalizer or status
     * condition.
     */
    private final Set<OrphanDelete> pendingOrphanDeletes = ConcurrentHashMap.newKeySet();
    // Endpoint-alias removals re-issued on every poll, kept separate from cluster-link-delete orphans.
    private record OrphanAliasRemoval(String pairId, long generation) {}
    private final Set<OrphanAliasRemoval> pendingOrphanAliasRemovals = ConcurrentHashMap.newKeySet();

    // Per-pair in-flight age gauges, keyed by clusterId. Registered when a pair is tracked and removed
    // when it is untracked. The Measurable closes over the time.milliseconds() captured at registration.
    private final Map<String, PerPairGauge> perPairAgeMetrics = new ConcurrentHashMap<>();

    // Cumulative count of DELETE / ENDPOINT_ALIASES controller writes abandoned on a non-retriable
    // failure. These ops have no RM status condition to report against, so this metric is the only
    // signal of such a give-up.
    private final AtomicLong unreportableGiveUpCount = new AtomicLong();

    private final Metrics metrics;

    // Kept to support idempotent registering and removing of the per-pair gauge.
    private record PerPairGauge(MetricName name, String pairId) {}

    // Metric names (registered in the constructor).
    private volatile MetricName trackedSwitchoversMetricName;
    private volatile MetricName pendingAppliesMetricName;
    private volatile MetricName oldestPendingApplyAgeMetricName;
    private volatile MetricName unreportableGiveUpMetricName;

    // Lifecycle.
    private volatile ScheduledFuture<?> pollTask;
    private volatile boolean closed;

    /**
     * Per-switchover tracking phase.
     *
     * <ul>
     *   <li>{@link #PENDING_APPLY} — a controller write failed with a retriable error and is
     *       awaiting poll-driven re-issue.</li>
     *   <li>{@link #APPLIED} — the controller write landed; poll-driven status reporting is active.</li>
     * </ul>
     */
    enum Phase {
        PENDING_APPLY,
        APPLIED
    }

    /**
     * The controller write that registered a pending-apply entry, recorded so the next poll can
     * re-issue it and advance or give up once the re-issue settles.
     */
    enum PendingOp {
        CREATE,
        UPDATE,
        DELETE,
        /** A write to the target's endpoint-alias set. */
        ENDPOINT_ALIASES
    }

    /**
     * A deletion sub-operation registered in {@link #landedDeletionParts} as it lands; the
     * finalizer is removed only once both are confirmed applied.
     */
    enum DeleteType { CLUSTER_LINK_DELETE, ALIASES_REMOVAL }

    /**
     * Per-switchover tracking entry, keyed by {@link SwitchoverPairTranslator.SwitchoverInfo#clusterId}.
     *
     * <p>For {@link Phase#APPLIED} entries the {@code op} and {@code pendingSinceMs} fields are
     * unused (set to {@code null} and {@code 0L} respectively).</p>
     */
    record TrackedSwitchover(
            SwitchoverPairTranslator.SwitchoverInfo info,
            InternalSwitchoverPair pair, // for status write-back
            Phase phase,
            // controller write to retry for a PENDING_APPLY entry; null for APPLIED
            PendingOp op,
            // time in ms when the entry became pending; 0 for APPLIED
            long pendingSinceMs
    ) {
        boolean isPendingApply() {
            return phase == Phase.PENDING_APPLY;
        }
    }

    /** Deferred target-side endpoint-alias removal, re-issued on each poll. */
    private record PendingAliasRemoval(
            SwitchoverPairTranslator.SwitchoverInfo info,
            InternalSwitchoverPair pair
    ) {}

    SwitchoverResultReporter(
            RmClient client,
            ClusterLinkMetadataManager metadataManager,
            SwitchoverMetadataApplier applier,
            Metrics metrics,
            ScheduledExecutorService scheduler,
            Time time,
            BooleanSupplier isCoordinator
    ) {
        this(new SwitchoverStatusWriter(client, metrics), metadataManager, applier,
                metrics, scheduler, time, isCoordinator);
    }

    /**
     * Registers the observability metrics for the tracking state.
     */
    private void registerMetrics(Metrics metrics) {
        this.trackedSwitchoversMetricName = metrics.metricName(
                "switchovers-in-progress", "rm-switchover-metadata-publisher",
                "Number of in-progress switchovers currently tracked for status write-back");
        metrics.addMetric(this.trackedSwitchoversMetricName,
                (Measurable) (config, now) -> trackedSwitchovers.size());

        this.pendingAppliesMetricName = metrics.metricName(
                "switchover-pending-applies", "rm-switchover-metadata-publisher",
                "Number of switchover controller writes that failed and are awaiting poll-driven retry");
        metrics.addMetric(this.pendingAppliesMetricName,
                (Measurable) (config, now) -> pendingApplyCount());

        // Age of the oldest pending write, so a wedged DELETE/ENDPOINT_ALIASES (which never give up)
        // is alertable on how long it has been stuck.
        this.oldestPendingApplyAgeMetricName = metrics.metricName(
                "switchover-oldest-pending-apply-age-ms", "rm-switchover-metadata-publisher",
                "Age in milliseconds of the oldest controller write awaiting poll-driven retry (0 if none), "
                        + "so a wedged delete/endpoint-alias write that retries for the whole term is alertable");
        metrics.addMetric(this.oldestPendingApplyAgeMetricName,
                (Measurable) (config, now) -> oldestPendingApplyAgeMs());

        // Cumulative give-ups on writes that have no RM status condition to report.
        this.unreportableGiveUpMetricName = metrics.metricName(
                "switchover-unreportable-give-up-total", "rm-switchover-metadata-publisher",
                "Cumulative count of DELETE/ENDPOINT_ALIASES switchover writes abandoned after a non-retriable "
                        + "failure that isn't an already-applied race (e.g. an invalid generation); these have no "
                        + "RM status condition to report, so this metric is the only alertable signal");
        metrics.addMetric(this.unreportableGiveUpMetricName,
                (Measurable) (config, now) -> unreportableGiveUpCount.get());
    }

    /**
     * Idempotently register or update the age gauge for {@code clusterId}. An existing gauge for the
     * same pair is kept, so its age is not reset; a gauge for a different pair is replaced.
     */
    private void registerOrUpdateGauge(String clusterId, String pairId) {
        // Runs atomically per clusterId. A gauge for another pair is unregistered first. With a
        // null or empty pairId the function then returns the possibly cleared existing value, so
        // the mapping can end up removed. Stored gauges always carry a non-empty pairId, so
        // existing.pairId() is never null here.
        perPairAgeMetrics.compute(clusterId, (lkc, existing) -> {
            if (existing != null && !existing.pairId().equals(pairId)) {
                metrics.removeMetric(existing.name());
                existing = null;
            }
            if (pairId == null || pairId.isEmpty()) {
                return existing;
            }
            if (existing != null) {
                return existing;
            }

            MetricName name = metrics.metricName(
                    "switchover-in-progress-age-ms", "rm-switchover-metadata-publisher",
                    "Age in ms of the in-flight switchover for this pair; present only while a "
                            + "switchover is in progress, tagged to join broker metrics to the SwitchoverPair",
                    Map.of("swp-id", pairId, "lkc", lkc));
            long sinceMs = time.milliseconds();
            // The age is the metrics clock time passed to measure minus the registration time
            // captured here. For example, a gauge registered at 1_000 and read at 61_000 reports
            // 60_000. Keeping the existing gauge above is what stops this from resetting.
            metrics.addMetric(name, (Measurable) (config, now) -> now - sinceMs);
            return new PerPairGauge(name, pairId);
        });
    }

    private void removeGauge(String clusterId) {
        // Only unregister if the entry is still absent from trackedSwitchovers: a concurrent
        // registration may have re-tracked the cluster, and its gauge must not be orphaned.
        perPairAgeMetrics.computeIfPresent(clusterId, (k, gauge) -> {
            // Removal is skipped while the cluster is tracked again. The gauge is then kept for
            // the new entry, whose registerOrUpdateGauge call keeps or replaces it by pairId.
            if (trackedSwitchovers.containsKey(k)) {
                return gauge;
            }
            metrics.removeMetric(gauge.name());
            return null;
        });
    }

    private void clearPerPairMetrics() {
        for (String key : perPairAgeMetrics.keySet()) {
            perPairAgeMetrics.computeIfPresent(key, (k, gauge) -> {
                metrics.removeMetric(gauge.name());
                return null;
            });
        }
    }

    /**
     * Package-private constructor for testing with a mock writer.
     */
    SwitchoverResultReporter(
            SwitchoverStatusWriter statusWriter,
            ClusterLinkMetadataManager metadataManager,
            SwitchoverMetadataApplier applier,
            Metrics metrics,
            ScheduledExecutorService scheduler,
            Time time,
            BooleanSupplier isCoordinator
    ) {
        this.statusWriter = statusWriter;
        this.metadataManager = metadataManager;
        this.applier = applier;
        this.metrics = metrics;
        this.scheduler = scheduler;
        this.time = time;
        this.isCoordinator = isCoordinator;

        this.registerMetrics(metrics);
    }

    // --- Validation gate ---

    /**
     * Report that validation passed for a SwitchoverPair.
     * Writes the VALIDATION_COMPLETE condition (status True, "All validations passed")
     * and then adds the cleanup finalizer.
     */
    void onValidationPassed(InternalSwitchoverPair pair) {
        // The finalizer is added only after the validation condition has been written.
        attemptWrite("validation write for switchover pair " + pair.getMetadata().getName(),
                () -> statusWriter.write(pair, SwitchoverStatusWriter.ConditionType.VALIDATION_COMPLETE,
                        Condition.Status.True, REASON_VALIDATION_PASSED, MESSAGE_VALIDATION_PASSED),
                updatedPair -> attemptFinalizerOp(updatedPair, true), 1);
    }

    /**
     * Report that validation failed for a SwitchoverPair.
     * Writes the VALIDATION_COMPLETE condition (status False, validation error message).
     */
    void onValidationFailed(InternalSwitchoverPair pair, String message) {
        reportValidation(pair, false, message);
    }

    /**
     * The pair's teardown is complete; remove the cleanup finalizer.
     */
    void onIspPendingDelete(InternalSwitchoverPair pair) {
        attemptFinalizerOp(pair, false);
    }

    /**
     * Register the landing of one deletion sub-operation for this pair; the finalizer is removed once
     * every {@link DeleteType} has landed. A duplicate registration of the same sub-operation is a no-op.
     */
    void onDeletionPartApplied(SwitchoverPairTranslator.SwitchoverInfo info, InternalSwitchoverPair pair, DeleteType part) {
        // Without coordinatorship the landing is not recorded. Any partial set for this cluster
        // stays until the next poll clears it.
        if (!isCoordinator.getAsBoolean()) {
            log.info("No longer coordinator; not registering a landed delete sub-operation for cluster {}", info.clusterId);
            return;
        }
        // compute() applies the update atomically per clusterId. Returning null (remove) signals
        // that all sub-operations have landed.
        EnumSet<DeleteType> remaining = landedDeletionParts.compute(info.clusterId, (clusterId, existing) -> {
            EnumSet<DeleteType> updated = existing == null ? EnumSet.noneOf(DeleteType.class) : existing;
            updated.add(part);
            // Returning null removes the entry, so the map holds only partial landings. For
            // example, CLUSTER_LINK_DELETE alone leaves a set of size 1 of 2 and the entry stays.
            // ALIASES_REMOVAL then brings it to 2, the entry is dropped, and the finalizer removal
            // runs once. A repeated add of a part already present leaves the size unchanged and
            // triggers nothing.
            return updated.size() == DeleteType.values().length ? null : updated;
        });
        // Only the call that completes the set sees null, so the finalizer removal is issued once
        // per deletion.
        if (remaining == null) {
            onIspPendingDelete(pair);
        }
    }

    /**
     * Register a pending target-side endpoint-alias removal for re-issue on every poll.
     */
    void trackAliasRemoval(SwitchoverPairTranslator.SwitchoverInfo info, InternalSwitchoverPair pair) {
        if (!isCoordinator.getAsBoolean()) {
            log.info("No longer coordinator; not registering pending alias removal for cluster {}", info.clusterId);
            return;
        }
        pendingAliasRemovals.put(info.switchoverPairId, new PendingAliasRemoval(info, pair));
    }

    /**
     * Re-issues every pending alias removal. A removal completes when it applies or is rejected as
     * already applied, and then registers the {@link DeleteType#ALIASES_REMOVAL} landing.
     */
    private CompletableFuture<Void> reissueAliasRemovals() {
        List<CompletableFuture<Void>> writes = new ArrayList<>();
        // Snapshot so concurrent modification of the map does not affect this pass.
        for (Map.Entry<String, PendingAliasRemoval> entry : new ArrayList<>(pendingAliasRemovals.entrySet())) {
            String pairId = entry.getKey();
            PendingAliasRemoval pending = entry.getValue();
            // The evict uses remove(key, value), so a newer registration for the same pairId that
            // replaced this one while the write was in flight survives a give-up.
            Runnable evict = () -> pendingAliasRemovals.remove(pairId, pending);
            // Contain a synchronous throw and classify it like an asynchronous failure.
            final CompletableFuture<Void> future;
            try {
                future = applier.removeEndpointAliases(pairId,
                        pending.info().generation);
            } catch (RuntimeException e) {
                deleteReissueFailed("endpoint-alias removal", pairId, e, evict);
                continue;
            }
            writes.add(future.whenComplete((ignored, ex) -> {
                Throwable cause = ex == null ? null : SwitchoverUtils.unwrap(ex);
                // A removal rejected as already applied is treated as landed, since the alias set
                // is already gone.
                if (ex == null || SwitchoverUtils.isRemovalAlreadyApplied(cause)) {
                    if (cause != null) {
                        log.info("Retry of endpoint-alias removal for switchoverPairId={} was already applied "
                                + "(alias set already gone); registering as applied", pairId, cause);
                    }
                    // The removal is dequeued before its landing is registered.
                    // landedDeletionParts is keyed by clusterId while this map is keyed by
                    // switchoverPairId.
                    pendingAliasRemovals.remove(pairId, pending);
                    onDeletionPartApplied(pending.info(), pending.pair(), DeleteType.ALIASES_REMOVAL);
                    return;
                }
                deleteReissueFailed("endpoint-alias removal", pairId, ex, evict);
            }));
        }
        // The returned future completes only after every completion callback above has run. It
        // fails if any removal failed.
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    /**
     * A re-issued delete sub-operation failed: stay queued on a retriable failure, drop it and count
     * the give-up on a non-retriable one.
     */
    private void deleteReissueFailed(String description, String pairId, Throwable error, Runnable evict) {
        Throwable cause = SwitchoverUtils.unwrap(error);
        // A retriable failure leaves the removal queued for the next poll. A non-retriable one
        // removes it and increments the give-up counter, because no status condition exists to
        // report it.
        if (SwitchoverUtils.isApplyRetriable(cause)) {
            log.info("Retry of {} failed with a retriable error for switchoverPairId={}; will retry on "
                    + "the next poll", description, pairId, cause);
        } else {
            log.error("Non-retriable error on retry of {} for switchoverPairId={}; giving up", description, pairId, cause);
            evict.run();
            unreportableGiveUpCount.incrementAndGet();
        }
    }

    /**
     * Register a cluster-link delete for re-issue on every poll (see {@link #reissueOrphanCleanups}).
     */
    void trackOrphanDelete(Uuid linkId, String pairId, long generation) {
        pendingOrphanDeletes.add(new OrphanDelete(linkId, pairId, generation));
    }

    /**
     * Register an endpoint-alias removal for re-issue on every poll (see {@link #reissueOrphanCleanups}).
     */
    void trackOrphanAliasRemoval(String pairId, long generation) {
        pendingOrphanAliasRemovals.add(new OrphanAliasRemoval(pairId, generation));
    }

    /**
     * Re-issue every registered orphan cleanup; drop it on success. A retriable failure stays queued;
     * a non-retriable one is dropped.
     */
    private CompletableFuture<Void> reissueOrphanCleanups() {
        List<CompletableFuture<Void>> writes = new ArrayList<>();
        // Snapshot so concurrent modification of the set does not affect this pass.
        for (OrphanDelete orphan : new ArrayList<>(pendingOrphanDeletes)) {
            // Entries are records held in a set, so re-registering the same linkId, pairId and
            // generation is a no-op. The same pair at another generation is tracked as a separate
            // cleanup.
            Runnable evict = () -> pendingOrphanDeletes.remove(orphan);
            // An empty Optional (no write to issue) counts as success; a synchronous throw is
            // classified like an asynchronous failure.
            final CompletableFuture<Void> future;
            try {
                // An empty Optional means there was nothing to delete and completes at once, which
                // dequeues the cleanup.
                future = applier.delete(orphan.linkId(), orphan.pairId(), orphan.generation())
                        .orElseGet(() -> CompletableFuture.completedFuture(null));
            } catch (RuntimeException e) {
                deleteReissueFailed("orphan cluster-link delete", orphan.pairId(), e, evict);
                continue;
            }
            writes.add(future.whenComplete((ignored, ex) -> {
                if (ex == null) {
                    pendingOrphanDeletes.remove(orphan);
                } else {
                    deleteReissueFailed("orphan cluster-link delete", orphan.pairId(), ex, evict);
                }
            }));
        }
        for (OrphanAliasRemoval orphan : new ArrayList<>(pendingOrphanAliasRemovals)) {
            String pairId = orphan.pairId();
            Runnable evict = () -> pendingOrphanAliasRemovals.remove(orphan);
            final CompletableFuture<Void> future;
            try {
                future = applier.removeEndpointAliases(pairId, orphan.generation());
            } catch (RuntimeException e) {
                deleteReissueFailed("orphan endpoint-alias removal", pairId, e, evict);
                continue;
            }
            writes.add(future
                    .whenComplete((ignored, ex) -> {
                        Throwable cause = ex == null ? null : SwitchoverUtils.unwrap(ex);
                        // As with tracked alias removals, an already-applied rejection counts as
                        // success. An orphan removal registers no deletion landing and so never
                        // affects the finalizer.
                        if (ex == null || SwitchoverUtils.isRemovalAlreadyApplied(cause)) {
                            if (cause != null) {
                                log.info("Orphan endpoint-alias removal for switchoverPairId={} was already applied "
                                        + "(alias set already gone); registering as applied", pairId, cause);
                            }
                            pendingOrphanAliasRemovals.remove(orphan);
                            return;
                        }
                        deleteReissueFailed("orphan endpoint-alias removal", pairId, ex, evict);
                    }));
        }
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    /**
     * Coordinator-gated add or removal of the cleanup finalizer, retried on transient failure.
     */
    private void attemptFinalizerOp(
            InternalSwitchoverPair pair,
            boolean add
    ) {
        attemptWrite(
                "finalizer " + (add ? "add" : "remove") + " for switchover pair "
                        + pair.getMetadata().getName(), () -> add
                        ? statusWriter.addFinalizer(pair)
                        : statusWriter.removeFinalizer(pair), null, 1
        );
    }

    // --- Translation failure ---

    /**
     * Report that translation failed for a SwitchoverPair.
     *
     * <p>Dispatches along {@code spec.failoverType}:
     * <ul>
     *   <li>Known failover type → {@link #reportProcessingFailed}: writes the type-specific
     *       status condition (status False, reason "ProcessingFailed").</li>
     *   <li>{@link ClusterLinkSwitchoverMetadata.SwitchoverType#UNKNOWN} → {@link #onValidationFailed}.</li>
     * </ul>
     */
    void onTranslationFailed(InternalSwitchoverPair pair, String reason) {
        if (pair == null) {
            return;
        }
        // A failover type that cannot be concluded is reported as a validation failure, because
        // VALIDATION_COMPLETE is the only condition with no per-type mapping.
        var type = SwitchoverPairTranslator.concludeSwitchoverType(pair.getSpec().getFailoverType())
                .orElse(ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN);
        if (type == ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN) {
            onValidationFailed(pair, reason);
        } else {
            reportProcessingFailed(pair, type, reason);
        }
    }

    // --- Reporting helpers ---

    private void reportValidation(InternalSwitchoverPair pair, boolean passed, String message) {
        write(pair, SwitchoverStatusWriter.ConditionType.VALIDATION_COMPLETE,
                passed ? Condition.Status.True : Condition.Status.False,
                passed ? REASON_VALIDATION_PASSED : REASON_VALIDATION_FAILED,
                message);
    }

    // --- Switchover lifecycle hooks ---

    /**
     * Called after switchover metadata was successfully applied; starts (or refreshes) tracking of
     * the switchover for poll-driven progress and completion reporting. Keyed by clusterId.
     *
     * @param info         the SwitchoverInfo that was applied
     * @param pair         the InternalSwitchoverPair resource for status write-back
     */
    void onMetadataApplied(
            SwitchoverPairTranslator.SwitchoverInfo info,
            InternalSwitchoverPair pair
    ) {
        if (!isCoordinator.getAsBoolean()) {
            log.info("No longer coordinator; not registering applied switchover for cluster {}", info.clusterId);
            return;
        }
        // Merge with generation gate: an equal or newer generation wins; an older one must not
        // replace a newer entry.
        TrackedSwitchover applied = new TrackedSwitchover(info, pair, Phase.APPLIED, null, 0L);
        // An incoming entry wins on an equal or higher generation, so an APPLIED entry replaces a
        // PENDING_APPLY entry at the same generation. For example, an existing gen 6 entry keeps
        // its place against an incoming gen 5. The gauge below is then keyed to the surviving
        // entry's pairId, not necessarily to this call's pair.
        TrackedSwitchover result = trackedSwitchovers.merge(
                info.clusterId,
                applied,
                (existing, incoming) ->
                        incoming.info().generation >= existing.info().generation ? incoming : existing);
        registerOrUpdateGauge(info.clusterId, result.info().switchoverPairId);
    }

    /**
     * Register a controller write that failed with a retriable error for poll-driven re-issue.
     * The {@code op} records which write failed so {@link #reissuePendingApply} re-issues the
     * matching {@link SwitchoverMetadataApplier} call. Keyed by clusterId.
     *
     * @param info the SwitchoverInfo carrying the generation
     * @param pair InternalSwitchoverPair for status write-back
     * @param op   the controller write to re-issue
     */
    void trackPendingApply(
            SwitchoverPairTranslator.SwitchoverInfo info,
            InternalSwitchoverPair pair,
            PendingOp op
    ) {
        if (!isCoordinator.getAsBoolean()) {
            log.info("No longer coordinator; not registering pending {} for cluster {}", op, info.clusterId);
            return;
        }
        // Older generation never accepted; APPLIED entry at equal generation kept.
        // PENDING_APPLY at equal generation with the same op is kept; otherwise overwritten.
        TrackedSwitchover result = trackedSwitchovers.compute(
                info.clusterId,
                (lkc, existing) -> {
                    // pendingSinceMs is taken from the current time only for a new or replacing
                    // entry. A kept entry retains its own value.
                    var incoming = new TrackedSwitchover(info, pair, Phase.PENDING_APPLY, op, time.milliseconds());
                    if (existing != null) {
                        long existingGen = existing.info().generation;
                        long candidateGen = incoming.info().generation;
                        // Rules, by example with existing gen 4: an incoming gen 3 is dropped; an
                        // incoming gen 4 is dropped when the existing entry is APPLIED; an
                        // incoming gen 5 always replaces. The incoming entry and its timestamp are
                        // built on every call, even when they are then discarded.
                        if (existingGen > candidateGen
                                || (existingGen == candidateGen && !existing.isPendingApply())) {
                            log.info(
                                    "Not registering pending {} for cluster {}: a newer or applied entry already exists",
                                    op,
                                    lkc
                            );
                            return existing;
                        }
                        // Keeping the original entry keeps pendingSinceMs, so repeated failures do
                        // not stretch the retry window. For example, an UPDATE first pending at
                        // 10_000 ms still expires at 310_000 ms however often it is re-registered.
                        // A different op at the same generation replaces the entry and starts a
                        // new window.
                        if (existing.isPendingApply() && existing.op() == op && existingGen == candidateGen) {
                            // Same op, same generation: keep the original entry so its pendingSinceMs
                            // is not reset.
                            log.info(
                                    "Controller write {} for cluster {} still failing; remains registered for retry",
                                    op,
                                    lkc
                            );
                            return existing;
                        }
                    }
                    log.warn(
                            "Controller write {} for cluster {} failed with a retriable error; registered for "
                                    + "poll-driven retry",
                            op,
                            lkc
                    );
                    return incoming;
                }
        );
        registerOrUpdateGauge(info.clusterId, result.info().switchoverPairId);
    }

    /**
     * Count of controller writes currently awaiting poll-driven retry.
     */
    private long pendingApplyCount() {
        return trackedSwitchovers
                .values()
                .stream()
                .filter(TrackedSwitchover::isPendingApply)
                .count();
    }

    /**
     * Age in ms of the oldest pending write (0 when none).
     */
    private long oldestPendingApplyAgeMs() {
        long now = time.milliseconds();
        return trackedSwitchovers
                .values()
                .stream()
                .filter(TrackedSwitchover::isPendingApply)
                .mapToLong(t -> now - t.pendingSinceMs())
                .max()
                .orElse(0L);
    }

    /**
     * Writes the operation-level in-progress condition for the switchover type, with status
     * {@link Condition.Status#False} and reason {@value #REASON_IN_PROGRESS}. The message is the
     * phase-specific action (see {@link #inProgressAction}) followed by
     * {@link SwitchoverStatusWriter#progressMessage}.
     */
    private CompletableFuture<Void> reportInProgress(
            InternalSwitchoverPair pair,
            ClusterLinkSwitchoverMetadata.SwitchoverType type,
            boolean isActive,
            int completed,
            int total,
            int inProgress,
            String errorMessage
    ) {
        // The message is the side-specific action, a colon, then the progress text. The condition
        // stays False until the terminal write sets it True.
        var message = inProgressAction(type, isActive) + ": "
                + SwitchoverStatusWriter.progressMessage(completed, total, inProgress, errorMessage);
        return writeOnce(pair, operationConditionType(type), Condition.Status.False,
                REASON_IN_PROGRESS, message);
    }

    /**
     * Per-type in-progress action verb, selected by whether this side is the active one.
     */
    static String inProgressAction(
            ClusterLinkSwitchoverMetadata.SwitchoverType type,
            boolean isActive
    ) {
        return switch (type) {
            // The inactive side of a failover, the active side of a restore and any unlisted type
            // fall back to the generic text.
            case FAILOVER -> isActive
                    ? "Stopping mirror topics"
                    : GENERIC_IN_PROGRESS;
            case REVERSE -> isActive
                    ? "Synchronizing and stopping mirror topics"
                    : "Re-establishing mirror topics";
            case RESTORE -> isActive
                    ? GENERIC_IN_PROGRESS
                    : "Restoring mirror topics";
            default -> GENERIC_IN_PROGRESS;
        };
    }

    /**
     * Report that a per-type operation failed. Records the failure and writes the type-specific
     * operation condition, status False, reason {@value #REASON_PROCESSING_FAILED}.
     */
    void reportProcessingFailed(
            InternalSwitchoverPair pair,
            ClusterLinkSwitchoverMetadata.SwitchoverType type,
            String message
    ) {
        statusWriter.recordProcessingFailed();
        write(pair, operationConditionType(type), Condition.Status.False,
                REASON_PROCESSING_FAILED, message);
    }

    private static String completedMessage(int total) {
        return SwitchoverStatusWriter.progressMessage(total, total, 0, null);
    }

    // --- Tracking removal ---

    private void untrack(TrackedSwitchover tracked) {
        // Drop the gauge only if this exact entry was still mapped; a newer replacement for the
        // same clusterId makes remove(K,V) a no-op and keeps its gauge alive.
        if (trackedSwitchovers.remove(tracked.info().clusterId, tracked)) {
            // remove(K, V) matched by record equality across all components, so a re-registration
            // with a different phase, op or pendingSinceMs is left in place together with its
            // gauge.
            removeGauge(tracked.info().clusterId);
        }
    }

    /**
     * Returns the in-memory tracked switchovers.
     */
    Map<String, TrackedSwitchover> trackedSwitchovers() {
        return trackedSwitchovers;
    }

    long unreportableGiveUpCount() {
        return unreportableGiveUpCount.get();
    }

    // --- Polling loop ---

    /**
     * Schedules the next poll pass.
     */
    void startPolling() {
        if (closed) {
            return;
        }
        // A stopped scheduler rejects the submit; the polling loop then ends.
        try {
            // pollTask always holds the most recently scheduled pass, which is the one close()
            // cancels.
            pollTask = scheduler.schedule(
                    this::pollAndReschedule,
                    POLL_INTERVAL_MS,
                    TimeUnit.MILLISECONDS
            );
            if (closed) {
                pollTask.cancel(false);
            }
        } catch (RejectedExecutionException e) {
            log.info("Scheduler rejected the poll task. Stopping the next switchover polling loop.", e);
        }
    }

    /**
     * Runs one poll pass and schedules the next once the pass completes or times out. A synchronous
     * throw from the pass is logged and does not stop the loop.
     */
    private void pollAndReschedule() {
        CompletableFuture<Void> pass;
        try {
            pass = pollIfCoordinator();
        } catch (RuntimeException e) {
            log.error("Error while polling switchover progress", e);
            pass = CompletableFuture.completedFuture(null);
        }
        // The pass future is bounded by one poll interval, so a hung write cannot stall the loop.
        // The next pass is scheduled POLL_INTERVAL_MS after this one settles or times out. Passes
        // therefore start at least 60 s apart and at most about 120 s apart. The timed-out writes
        // themselves are not cancelled.
        pass.orTimeout(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .whenComplete((ignored, error) -> {
                // The error is either the TimeoutException from orTimeout or the failure of any
                // write in the pass, because allOf fails when any part fails. The loop is
                // rescheduled in both cases.
                if (error != null) {
                    log.error("Switchover progress poll did not complete within {} ms", POLL_INTERVAL_MS, error);
                }
                startPolling();
            });
    }

    /**
     * Runs a single pass and returns a future that completes once every asynchronous write it
     * issued has finished. If this instance is not the coordinator, clears all in-memory tracking
     * state and returns an already-complete future.
     */
    CompletableFuture<Void> pollIfCoordinator() {
        // Losing coordinatorship drops every map and set. Nothing here rebuilds them; they fill
        // again only through the tracking hooks once this instance is coordinator again.
        if (!isCoordinator.getAsBoolean()) {
            if (!trackedSwitchovers.isEmpty()) {
                log.info("No longer coordinator; clearing {} tracked switchover(s)", trackedSwitchovers.size());
                trackedSwitchovers.clear();
                clearPerPairMetrics();
            }
            landedDeletionParts.clear();
            pendingAliasRemovals.clear();
            pendingOrphanDeletes.clear();
            pendingOrphanAliasRemovals.clear();
            return CompletableFuture.completedFuture(null);
        }
        // Snapshot, since entries may be removed from the live map during the pass.
        List<CompletableFuture<Void>> writes = new ArrayList<>();
        // Entries are polled in parallel and each returns its own write future. The pass waits for
        // all of them and for both teardown re-issues.
        for (TrackedSwitchover tracked : new ArrayList<>(trackedSwitchovers.values())) {
            writes.add(pollOne(tracked));
        }
        // Also drive deferred teardown work (alias removals + orphan cleanups).
        writes.add(reissueAliasRemovals());
        writes.add(reissueOrphanCleanups());
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    // phase-aware dispatch for one tracked switchover
    private CompletableFuture<Void> pollOne(TrackedSwitchover tracked) {
        // PENDING_APPLY: the controller write has not landed; re-issue it.
        if (tracked.isPendingApply()) {
            return reissuePendingApply(tracked);
        }

        SwitchoverPairTranslator.SwitchoverInfo info = tracked.info();

        var linkData = metadataManager.getClusterLinkData(info.clusterLinkName);
        // A missing link or missing switchover metadata ends tracking without any status write.
        // untrack leaves a concurrently re-registered entry in place.
        if (linkData.isEmpty()) {
            log.info("Cluster link {} no longer exists; stopping switchover tracking for cluster {}",
                    info.clusterLinkName, info.clusterId);
            untrack(tracked);
            return CompletableFuture.completedFuture(null);
        }

        var metadataOpt = metadataManager.clusterLinkSwitchoverMetadata(linkData.get().linkId());
        if (metadataOpt.isEmpty()) {
            log.info("Switchover metadata for cluster {} no longer present; stopping tracking", info.clusterId);
            untrack(tracked);
            return CompletableFuture.completedFuture(null);
        }

        var metadata = metadataOpt.get();
        var state = metadata.switchoverState();

        switch (state) {
            case PENDING_ACTIVE, PENDING_PASSIVE, PENDING_INACTIVE -> {
                // In-progress status write.
                Progress progress = computeProgress(info, state);
                // A zero error code means no error. Only a non-zero code puts the metadata's error
                // message into the progress text.
                String errorMessage = metadata.errorCode() != 0 ? metadata.errorMessage() : null;
                return reportInProgress(tracked.pair(), info.switchoverType, info.isActive,
                        progress.completed(), progress.total(), progress.inProgress(), errorMessage)
                        .whenComplete((ignored, error) -> onPollWriteSettled(tracked, false, error));
            }
            case ACTIVE, PASSIVE, INACTIVE -> {
                // Terminal completion — issued through writeOnce so a coordinator-filtered or failed
                // write is handled by onPollWriteSettled rather than untracking unconditionally.
                int total = computeProgress(info, state).total();
                // The completion condition is True with the topic total as both completed and
                // total counts. For example, 12 topics give progressMessage(12, 12, 0, null).
                return writeOnce(tracked.pair(), operationConditionType(info.switchoverType), Condition.Status.True, REASON_ALL_TOPICS_TRANSITIONED,
                        completedMessage(total))
                        .whenComplete((ignored, error) -> onPollWriteSettled(tracked, true, error));
            }
            // Any other state writes nothing and keeps the entry tracked for the next poll.
            default -> {
                log.info("Switchover for cluster {} is in state {}; re-checking on the next poll",
                        info.clusterId, state);
                return CompletableFuture.completedFuture(null);
            }
        }
    }

    /**
     * Completion callback for a poll-driven progress / completion status write.
     *
     * <p>On success, untracks a terminal (completion) report. On failure, a retriable cause leaves
     * the entry tracked so the next poll re-issues the write; a non-retriable cause untracks it.</p>
     */
    private void onPollWriteSettled(TrackedSwitchover tracked, boolean terminal, Throwable error) {
        String clusterId = tracked.info().clusterId;
        if (error == null) {
            // A completion write skipped because this instance is no longer coordinator also
            // arrives here with no error. The coordinator check keeps that case from being counted
            // as completed and from untracking; the next poll clears the state instead.
            if (terminal && isCoordinator.getAsBoolean()) {
                statusWriter.recordSwitchoverCompleted();
                untrack(tracked);
            }
            return;
        }
        Throwable cause = SwitchoverUtils.unwrap(error);
        String kind = terminal ? "completion" : "progress";
        // A retriable failure leaves the entry tracked unchanged. The next poll therefore re-reads
        // the switchover state and writes whatever progress or completion applies then, not
        // necessarily the same message.
        if (SwitchoverUtils.isWriteRetriable(cause)) {
            log.info("Retriable error on {} write for cluster {}; re-issuing on the next poll", kind, clusterId, cause);
        } else {
            log.warn("Non-retriable error on {} write for cluster {}; giving up and untracking switchover", kind, clusterId, cause);
            untrack(tracked);
        }
    }

    /**
     * Re-issues a controller write that previously failed with a retriable error.
     *
     * <p>The {@link PendingOp} selects which {@link SwitchoverMetadataApplier} call to re-run.
     * Success takes {@link #applyReissueSucceeded}; failure (or an UPDATE with no write to issue)
     * takes {@link #applyReissueFailed}.</p>
     */
    private CompletableFuture<Void> reissuePendingApply(TrackedSwitchover tracked) {
        // The coordinator may have changed since the poll snapshot was taken.
        if (!isCoordinator.getAsBoolean()) {
            log.info("No longer coordinator; skipping re-issue of pending {} for cluster {}",
                    tracked.op(), tracked.info().clusterId);
            return CompletableFuture.completedFuture(null);
        }

        SwitchoverPairTranslator.SwitchoverInfo info = tracked.info();
        // Contain a synchronous throw and classify it like an asynchronous failure.
        java.util.Optional<CompletableFuture<Void>> future;
        try {
            future = switch (tracked.op()) {
                case CREATE -> applier.create(info);
                case UPDATE -> applier.update(info);
                case DELETE -> applier.delete(info);
                case ENDPOINT_ALIASES -> applier.sendEndpointAliases(info);
            };
        } catch (RuntimeException e) {
            applyReissueFailed(tracked, e);
            return CompletableFuture.completedFuture(null);
        }
        // An empty Optional means the applier issued nothing. CREATE, DELETE and ENDPOINT_ALIASES
        // count that as landed. UPDATE goes to applyReissueFailed with a null cause, which is
        // treated as retriable and bounded by the retry window.
        if (future.isEmpty()) {
            // No write to issue: an UPDATE takes the failure path, any other op is treated as landed.
            if (tracked.op() == PendingOp.UPDATE) {
                applyReissueFailed(tracked, null);
            } else {
                applyReissueSucceeded(tracked);
            }
            return CompletableFuture.completedFuture(null);
        }
        return future.get().whenComplete((ignored, error) -> {
            if (error == null) {
                applyReissueSucceeded(tracked);
            } else {
                applyReissueFailed(tracked, error);
            }
        });
    }

    /** Landing path for a re-issued controller write (see {@link #reissuePendingApply}). */
    private void applyReissueSucceeded(TrackedSwitchover tracked) {
        switch (tracked.op()) {
            case CREATE -> {
                // A landed CREATE writes the validation-passed condition and adds the finalizer,
                // then drops the entry. It does not move to APPLIED; progress tracking starts only
                // through onMetadataApplied.
                onValidationPassed(tracked.pair());
                untrack(tracked);
            }
            case UPDATE -> transitionPendingApplyToApplied(tracked);
            case DELETE -> {
                // Register the landing; the finalizer is removed only once the alias removal has
                // landed too.
                onDeletionPartApplied(tracked.info(), tracked.pair(), DeleteType.CLUSTER_LINK_DELETE);
                untrack(tracked);
            }
            case ENDPOINT_ALIASES -> untrack(tracked);
        }
    }

    /**
     * Failure path for a re-issued controller write: an already-applied refusal means the write
     * landed, so it takes the applied path; a retriable cause stays pending while
     * {@link #shouldKeepRetrying} allows it; anything else gives up via {@link #failPendingApply}.
     * A {@code null} cause (no write to issue for an UPDATE) is treated as retriable.
     */
    private void applyReissueFailed(TrackedSwitchover tracked, Throwable error) {
        String clusterId = tracked.info().clusterId;
        Throwable cause = error == null ? null : SwitchoverUtils.unwrap(error);
        // Already-applied refusals are checked before retriability and take the success path. The
        // stale-generation check applies to every op; the other two apply only to their own op.
        if (cause != null && SwitchoverUtils.isStaleGenerationUpdate(cause)) {
            log.info("Re-applying {} for cluster {} at generation {} was already applied (redelivered "
                    + "watch event or a race with an earlier apply); registering as applied",
                    tracked.op(), clusterId, tracked.info().generation, cause);
            applyReissueSucceeded(tracked);
            return;
        }
        if (cause != null && tracked.op() == PendingOp.DELETE
                && SwitchoverUtils.isDeleteAlreadyApplied(cause)) {
            log.info("Re-applying DELETE for cluster {} was already applied (metadata already gone, or a "
                    + "stale/regressed generation reissue); registering as applied", clusterId, cause);
            applyReissueSucceeded(tracked);
            return;
        }
        if (cause != null && tracked.op() == PendingOp.ENDPOINT_ALIASES
                && SwitchoverUtils.isAliasAddAlreadyApplied(cause)) {
            log.info("Re-applying ENDPOINT_ALIASES for cluster {} was already applied (existing generation "
                    + "is already current); registering as applied", clusterId, cause);
            applyReissueSucceeded(tracked);
            return;
        }
        // A transition-not-allowed refusal is treated as retriable for a failover to ACTIVE.
        boolean retriable = cause == null
                || SwitchoverUtils.isApplyRetriable(cause)
                || (SwitchoverUtils.isTransitionNotAllowed(cause)
                        && SwitchoverMetadataApplier.isFailoverToActive(tracked.info()));
        // The elapsed time is measured from the first registration of this pending entry. For
        // example, pending since 10_000 and now 310_000 gives 300_000, which equals
        // PENDING_APPLY_MAX_RETRY_MS and counts as expired.
        long elapsedMs = time.milliseconds() - tracked.pendingSinceMs();
        if (retriable && shouldKeepRetrying(tracked)) {
            log.info("Re-applying {} for cluster {} did not land after {} ms; re-issuing on the next poll",
                    tracked.op(), clusterId, elapsedMs, cause);
            return;
        }
        if (retriable) {
            log.error("Giving up re-applying {} for cluster {} after retriable failures for {} ms; untracking",
                    tracked.op(), clusterId, elapsedMs, cause);
        } else {
            log.error("Non-retriable failure re-applying {} for cluster {}; giving up and untracking",
                    tracked.op(), clusterId, cause);
        }
        failPendingApply(tracked, cause == null
                ? "Switchover write could not be applied within the retry window"
                : SwitchoverUtils.describeError(cause));
    }

    /**
     * Whether a failed pending write keeps retrying. DELETE and ENDPOINT_ALIASES always keep
     * retrying; CREATE and UPDATE keep retrying only inside {@link #PENDING_APPLY_MAX_RETRY_MS}.
     */
    private boolean shouldKeepRetrying(TrackedSwitchover tracked)
    {
        // DELETE and ENDPOINT_ALIASES ignore the window and retry for as long as failures stay
        // retriable. Only a non-retriable cause ends them, and the oldest-pending-age metric is
        // their only signal meanwhile.
        return tracked.op() == PendingOp.DELETE || tracked.op() == PendingOp.ENDPOINT_ALIASES
                || !pendingApplyExpired(tracked);
    }

    // --- Phase transitions ---

    /**
     * Moves a {@link Phase#PENDING_APPLY} entry to {@link Phase#APPLIED} once its update has been
     * re-issued and applied. Atomic per clusterId via {@link ConcurrentHashMap#replace}: if a newer
     * entry replaced this one while its re-issue was in flight, the replace no-ops and the newer
     * entry is left intact.
     */
    private void transitionPendingApplyToApplied(TrackedSwitchover tracked) {
        if (!isCoordinator.getAsBoolean()) {
            log.info("No longer coordinator; skipping transition of pending UPDATE to APPLIED for cluster {}",
                    tracked.info().clusterId);
            return;
        }
        // The replacement keeps info and pair and changes only phase, op and pendingSinceMs.
        // replace(K, old, new) compares with equals, and a record's equals compares every
        // component, so any newer or re-registered entry makes it a no-op.
        var applied = new TrackedSwitchover(tracked.info(), tracked.pair(), Phase.APPLIED, null, 0L);
        // Only register the age gauge when this pair is still the live entry; otherwise the newer
        // entry owns the gauge.
        if (trackedSwitchovers.replace(tracked.info().clusterId, tracked, applied)) {
            registerOrUpdateGauge(tracked.info().clusterId, tracked.info().switchoverPairId);
        } else {
            log.info("Pending apply for cluster {} was superseded before its re-issue completed; leaving the "
                    + "newer tracked entry and its gauge in place", tracked.info().clusterId);
        }
    }

    // --- Phase transition helpers ---

    /**
     * Returns {@code true} if the {@link Phase#PENDING_APPLY} entry has exceeded
     * {@link #PENDING_APPLY_MAX_RETRY_MS}.
     */
    private boolean pendingApplyExpired(TrackedSwitchover tracked) {
        // The boundary is inclusive: exactly PENDING_APPLY_MAX_RETRY_MS after pendingSinceMs
        // already counts as expired.
        return time.milliseconds() - tracked.pendingSinceMs() >= PENDING_APPLY_MAX_RETRY_MS;
    }

    /**
     * Gives up on a {@link Phase#PENDING_APPLY} entry. CREATE is reported through the validation path,
     * UPDATE through the processing-failed path; DELETE/ENDPOINT_ALIASES have no status condition and
     * are counted via {@link #unreportableGiveUpCount}. The entry is then untracked.
     */
    private void failPendingApply(TrackedSwitchover tracked, String message) {
        switch (tracked.op()) {
            // A CREATE that gives up is reported as a failed validation, and an UPDATE under its
            // type's operation condition. DELETE and ENDPOINT_ALIASES are only counted.
            case CREATE -> onValidationFailed(tracked.pair(), message);
            case UPDATE -> reportProcessingFailed(tracked.pair(), tracked.info().switchoverType, message);
            // These ops have no resource condition, so this counter is their only trace of a
            // give-up.
            case DELETE, ENDPOINT_ALIASES -> unreportableGiveUpCount.incrementAndGet();
        }
        untrack(tracked);
    }

    /** Running progress: {@code completed} of {@code total} topics settled, {@code inProgress} pending. */
    private record Progress(int completed, int total) {
        int inProgress() {
            // Everything not yet at the expected state counts as in progress. For example, 7 of 10
            // complete gives 3.
            return total - completed;
        }
    }

    /**
     * Progress of a switchover's topics. The total is the number of the switchover's topics; the
     * completed count is the number of topics whose mirror state has reached the expected state
     * ({@link #expectedFinalState}). A topic with no mirror state counts as complete only when
     * {@code allowNonMirrorState} is set. With no expected state, the completed count is 0.
     */
    private Progress computeProgress(
            SwitchoverPairTranslator.SwitchoverInfo info,
            ClusterLinkSwitchoverMetadata.SwitchoverState state
    ) {
        Map<String, Optional<MirrorTopic.State>> topicStates = topicStatesForLink(info);
        int total = topicStates.size();
        var finalState = expectedFinalState(info.switchoverType, state);
        if (finalState.isEmpty()) {
            // With no expected state, e.g. RESTORE in PENDING_ACTIVE or any terminal state,
            // nothing counts as complete. Terminal states only use the total from this result.
            return new Progress(0, total);
        }
        MirrorTopic.State expected = finalState.get().mirrorState();
        boolean allowNonMirrorState = finalState.get().allowNonMirrorState();
        // A topic counts as complete when its mirror state equals the expected one. A topic with
        // no mirror state counts only when allowNonMirrorState is set. For example, in FAILOVER
        // PENDING_INACTIVE, 10 topics with 6 STOPPED, 2 absent and 2 MIRROR give 8 of 10.
        int completed = (int) topicStates
                .values()
                .stream()
                .filter(s -> (s.isPresent() && s.get() == expected)
                        || (s.isEmpty() && allowNonMirrorState))
                .count();
        return new Progress(completed, total);
    }

    /**
     * Expected terminal mirror state for a given switchover phase and type. {@code allowNonMirrorState}
     * is true where a topic with no mirror state counts as complete (see {@link #computeProgress}).
     */
    record ExpectedFinalState(MirrorTopic.State mirrorState, boolean allowNonMirrorState) {}

    /**
     * Expected mirror state per switchover type and pending state:
     * <ul>
     *   <li>FAILOVER: PENDING_ACTIVE → STOPPED; PENDING_INACTIVE → STOPPED (topics without mirror
     *       state count as complete).</li>
     *   <li>REVERSE: PENDING_ACTIVE → STOPPED; PENDING_PASSIVE → MIRROR.</li>
     *   <li>RESTORE: PENDING_PASSIVE → MIRROR.</li>
     * </ul>
     * All other combinations return empty.
     */
    static Optional<ExpectedFinalState> expectedFinalState(
            ClusterLinkSwitchoverMetadata.SwitchoverType type,
            ClusterLinkSwitchoverMetadata.SwitchoverState state
    ) {
        return switch (type) {
            case FAILOVER -> switch (state) {
                case PENDING_ACTIVE -> Optional.of(new ExpectedFinalState(MirrorTopic.State.STOPPED, false));
                case PENDING_INACTIVE -> Optional.of(new ExpectedFinalState(MirrorTopic.State.STOPPED, true));
                default -> Optional.empty();
            };
            case REVERSE -> switch (state) {
                case PENDING_ACTIVE -> Optional.of(new ExpectedFinalState(MirrorTopic.State.STOPPED, false));
                case PENDING_PASSIVE -> Optional.of(new ExpectedFinalState(MirrorTopic.State.MIRROR, false));
                default -> Optional.empty();
            };
            case RESTORE -> switch (state) {
                case PENDING_PASSIVE -> Optional.of(new ExpectedFinalState(MirrorTopic.State.MIRROR, false));
                default -> Optional.empty();
            };
            default -> Optional.empty(); // UNKNOWN
        };
    }

    /**
     * Each of the switchover's topics ({@link SwitchoverPairTranslator#switchoverTopicNames}) with its
     * current mirror state from the latest metadata image; empty when the topic is missing or not a
     * mirror.
     */
    private Map<String, Optional<MirrorTopic.State>> topicStatesForLink(
            SwitchoverPairTranslator.SwitchoverInfo info
    ) {
        // The cast requires the manager to expose a KRaft image cache. Any exception here is
        // thrown synchronously out of pollOne, and pollAndReschedule's catch then drops the rest
        // of that pass.
        var cache = (KRaftImageMetadataCache) metadataManager.metadataCache();
        var topicsImage = cache.currentImage().topics();
        var states = new HashMap<String, Optional<MirrorTopic.State>>();
        for (var topic : SwitchoverPairTranslator.switchoverTopicNames(metadataManager, info.clusterId)) {
            TopicImage topicImage = topicsImage.getTopic(topic);
            // A topic absent from the current image and a topic that is not a mirror both map to
            // an empty Optional. Both count toward the total.
            states.put(topic, topicImage == null
                    ? Optional.empty()
                    : MirrorTopicsImage.mirrorTopic(topicImage.id()).map(MirrorTopic::mirrorState));
        }
        return states;
    }

    // --- Report type dispatch ---

    /**
     * Map a {@link ClusterLinkSwitchoverMetadata.SwitchoverType} onto the
     * {@link SwitchoverStatusWriter.ConditionType} that carries its operation progress and completion.
     * Throws {@link IllegalArgumentException} if there is none or it would be VALIDATION_COMPLETE.
     */
    private static SwitchoverStatusWriter.ConditionType operationConditionType(
            ClusterLinkSwitchoverMetadata.SwitchoverType type
    ) {
        var conditionType = SwitchoverStatusWriter.ConditionType
                .forOperation(type)
                .orElseThrow(() -> new IllegalArgumentException(
                        "No condition type for switchover type " + type));
        // This guard keeps a forOperation mapping to VALIDATION_COMPLETE from letting progress
        // overwrite the validation result. Both failures throw synchronously to the caller.
        if (conditionType == SwitchoverStatusWriter.ConditionType.VALIDATION_COMPLETE) {
            throw new IllegalArgumentException("Operation progress/completion cannot be reported "
                    + "as VALIDATION_COMPLETE (type=" + type + ")");
        }
        return conditionType;
    }

    /**
     * Cancel the poll task, clear tracking state, close the status writer and unregister the metrics.
     */
    void close(Metrics metrics) {
        closed = true;
        if (pollTask != null) {
            // cancel(false) does not interrupt a pass that is already running.
            pollTask.cancel(false);
        }
        trackedSwitchovers.clear();
        clearPerPairMetrics();
        statusWriter.close(metrics);
        if (this.metrics == null) {
            return;
        }
        if (trackedSwitchoversMetricName != null) {
            this.metrics.removeMetric(trackedSwitchoversMetricName);
        }
        if (pendingAppliesMetricName != null) {
            this.metrics.removeMetric(pendingAppliesMetricName);
        }
        if (oldestPendingApplyAgeMetricName != null) {
            this.metrics.removeMetric(oldestPendingApplyAgeMetricName);
        }
        if (unreportableGiveUpMetricName != null) {
            this.metrics.removeMetric(unreportableGiveUpMetricName);
        }
    }

    // --- Write helpers ---

    /**
     * Issue an async status write with retry. No-op if this instance is not the
     * active coordinator.
     */
    private void write(
            InternalSwitchoverPair pair,
            SwitchoverStatusWriter.ConditionType conditionType,
            Condition.Status status,
            String reason,
            String message
    ) {
        attemptWrite(
                "status write of " + conditionType.wireValue() + " for switchover pair "
                        + pair.getMetadata().getName(),
                () -> statusWriter.write(pair, conditionType, status, reason, message),
                null, 1
        );
    }

    /**
     * The coordinator-gated, error-propagating counterpart of {@link #write}: fetches the latest
     * resource and writes once, without retry scheduling; failures surface to the caller. A
     * non-coordinator instance skips the write and completes with null.
     */
    private CompletableFuture<Void> writeOnce(
            InternalSwitchoverPair pair,
            SwitchoverStatusWriter.ConditionType type,
            Condition.Status status,
            String reason,
            String message
    ) {
        // A non-coordinator skip completes normally, so callers see it as a successful write;
        // onPollWriteSettled relies on its own coordinator check to tell the two apart.
        if (!isCoordinator.getAsBoolean()) {
            log.info("Not the active coordinator; skipping status write of {} for switchover pair {}",
                    type.wireValue(), pair.getMetadata().getName());
            return CompletableFuture.completedFuture(null);
        }
        // The latest copy of the resource is fetched before the write, so the write is applied to
        // the current resource rather than to the pair captured at tracking time. Errors from
        // either step fail the returned future.
        return statusWriter.getLatest(pair)
                .thenCompose(fresh -> statusWriter.write(fresh, type, status, reason, message))
                .thenApply(ignored -> null);
    }

    /**
     * Attempt a write, scheduling a retry on transient failure.
     * Non-retriable errors are logged and dropped.
     *
     * @param description human-readable label for log messages
     * @param op          the async operation to retry
     * @param onSuccess   optional callback invoked with the updated CR on success
     * @param attempt     current attempt number (1-based)
     */
    private void attemptWrite(
            String description,
            Supplier<CompletableFuture<InternalSwitchoverPair>> op,
            Consumer<InternalSwitchoverPair> onSuccess,
            int attempt
    ) {
        // Checked on each attempt, so scheduled retries honor the current coordinator status.
        if (!isCoordinator.getAsBoolean()) {
            log.info("Not the active coordinator; skipping {}", description);
            return;
        }

        // The coordinator check runs before op.get(). A retry thus never issues a write after
        // coordinatorship is lost, though a write already in flight still completes.
        op.get()
                .whenComplete(
                    (result, error) -> {
                        if (error != null) {
                            handleWriteFailure(description, op, onSuccess, attempt, error);
                        } else if (onSuccess != null) {
                            onSuccess.accept(result);
                        }
                    }
                );
    }

    /**
     * Classify a failed write attempt and schedule a retry when the error is retriable and attempts
     * remain, otherwise give up and log.
     */
    private void handleWriteFailure(
            String description,
            Supplier<CompletableFuture<InternalSwitchoverPair>> op,
            Consumer<InternalSwitchoverPair> onSuccess,
            int attempt,
            Throwable error
    ) {
        // A non-retriable failure is only logged. Unlike exhaustion, it is not recorded on the
        // status writer.
        if (!SwitchoverUtils.isWriteRetriable(SwitchoverUtils.unwrap(error))) {
            log.warn("Non-retriable error on {}; not retrying", description, error);
            return;
        }
        // Attempts are 1-based. Attempts 1 and 2 schedule a retry, and a retriable failure on
        // attempt 3 gives up and is recorded as retry exhaustion.
        if (attempt >= MAX_WRITE_ATTEMPTS) {
            log.warn("Giving up {} after {} attempts", description, MAX_WRITE_ATTEMPTS, error);
            statusWriter.recordRetryExhausted();
            return;
        }
        // With base 200 ms, multiplier 2, cap 2000 ms and 20% jitter, attempt 1 waits about
        // 320–480 ms and attempt 2 about 640–960 ms.
        long backoffMs = retryBackoff.backoff(attempt);
        log.info("Retrying {} in {} ms (attempt {}/{})", description, backoffMs, attempt + 1, MAX_WRITE_ATTEMPTS);
        // A stopped scheduler rejects the retry; the retry is then dropped.
        try {
            // The retry calls attemptWrite again, so coordinator status is re-checked when it
            // fires and a lost coordinatorship cancels the remaining attempts.
            scheduler.schedule(
                    () -> attemptWrite(
                            description,
                            op,
                            onSuccess,
                            attempt + 1
                    ),
                    backoffMs,
                    TimeUnit.MILLISECONDS
            );
        } catch (RejectedExecutionException e) {
            log.info("Scheduler stopped; not retrying {}", description);
        }
    }

}
