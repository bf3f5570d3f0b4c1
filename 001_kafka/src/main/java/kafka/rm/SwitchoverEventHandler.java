package kafka.rm;

import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;

import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkConfig;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.api.ClusterLinkUtils;
import io.confluent.link.api.MirrorTopic;
import io.confluent.resourcemanager.api.client.WatchEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kafka.rm.SwitchoverResultReporter.DeleteType;
import kafka.rm.SwitchoverResultReporter.PendingOp;
import kafka.server.link.ClusterLinkFilterJson;
import kafka.server.link.ClusterLinkMetadataManager;
import kafka.server.link.KRaftLinkMetadataManager;
import kafka.server.link.MirrorTopicsImage;

import org.apache.kafka.clients.admin.ClusterLinkDescription;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metadata.EndpointAliasRecord;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Avg;
import org.apache.kafka.common.metrics.stats.Max;
import org.apache.kafka.controller.ClusterLinkControlManager;
import org.apache.kafka.image.ClusterLinksImage;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.image.TopicsImage;
import org.apache.kafka.metadata.KRaftImageMetadataCache;
import org.apache.kafka.server.common.MetadataVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers switchover ISP watch events and applies them.
 *
 * <p>Each CREATED/UPDATED event is translated and parked in a buffer keyed by cluster id; DELETED
 * events (and ISPs carrying a deletion timestamp) bypass validation and are parked in a separate
 * delete buffer. Repeated events for the same cluster coalesce, so only the latest ISP is acted upon.
 * A drain processes all buffers:
 *
 * <ul>
 *   <li>{@code pendingCreate} entries: validated against the metadata image, then created.
 *   <li>{@code pendingUpdate} entries: switchover metadata updates.
 *   <li>{@code pendingDelete} entries: switchover metadata deletes plus alias-removal tracking.
 *   <li>{@code pendingEndpointAliases} entries: endpoint-alias re-sends.
 * </ul>
 *
 * <p>The futures started by a drain are awaited together.
 */
class SwitchoverEventHandler {
    private static final Logger log = LoggerFactory.getLogger(SwitchoverEventHandler.class);

    private final SwitchoverPairTranslator translator;
    private final ClusterLinkMetadataManager metadataManager;
    private final SwitchoverMetadataApplier applier;
    private final SwitchoverResultReporter resultReporter;
    // Supplies the local and remote availability of a link by name, so create-time validation can
    // reject links that are not available on either side.
    private final Function<String, ClusterLinkAvailability> linkAvailability;
    // Sensor for the RM→broker intent-delivery hop. Recorded once per live watch event in
    // bufferCreateUpdateOrDelete(); snapshot replays are excluded.
    private final Sensor intentDeliverySensor;

    // Buffered intents keyed by cluster id: only the latest ISP per cluster is acted upon.
    private record BufferedSwitchover(SwitchoverPairTranslator.SwitchoverInfo info,
                                      InternalSwitchoverPair pair) {}

    /**
     * These maps are plain HashMaps. Future callbacks in this class write only lastSentDrEndpoints
     * and call the reporter, never these buffers.
     */
    private final Map<String, BufferedSwitchover> pendingCreate = new HashMap<>();
    private final Map<String, BufferedSwitchover> pendingUpdate = new HashMap<>();
    private final Map<String, BufferedSwitchover> pendingDelete = new HashMap<>();
    // Endpoint-alias re-sends, buffered in bufferCreateUpdateOrDelete when a pair's drEndpoints differ
    // from what was last sent.
    private final Map<String, BufferedSwitchover> pendingEndpointAliases = new HashMap<>();
    // Per-cluster drEndpoints from the last successful endpoint-alias send. Cleared on reset().
    // Concurrent because it is written from future completion callbacks.
    private final Map<String, Map<String, String>> lastSentDrEndpoints = new ConcurrentHashMap<>();

    // Snapshot reconcile state. While a snapshot is being absorbed we collect the switchover pair id
    // of every live ISP. On END_OF_SNAPSHOT, switchover metadata and endpoint aliases whose pair id is
    // not in that set are registered for cleanup — those are left over from an ISP that was deleted
    // while we missed the DELETED event.
    private final Set<String> snapshotPairIds = new HashSet<>();
    /**
     * False outside a snapshot window. The first SNAPSHOT or END_OF_SNAPSHOT event opens the
     * window, and endSnapshot closes it.
     */
    private boolean snapshotInProgress = false;
    // Set when the buffers are cleared while a snapshot is in progress. The collected pair ids are then
    // incomplete, so the reconcile pass at END_OF_SNAPSHOT is skipped rather than clearing
    // still-live pairs.
    private boolean snapshotReconcileAborted = false;
    // System.currentTimeMillis() at the first event of the current snapshot batch; reset to -1
    // when end-of-snapshot closes the batch and duration is captured in lastSnapshotDurationMs.
    private long snapshotStartTimeMs = -1;
    // Volatile so readers on other threads see the most recent value.
    private volatile long lastSnapshotDurationMs = -1;

    SwitchoverEventHandler(
            SwitchoverPairTranslator translator,
            ClusterLinkMetadataManager metadataManager,
            SwitchoverMetadataApplier applier,
            SwitchoverResultReporter resultReporter,
            Function<String, ClusterLinkAvailability> linkAvailability,
            Metrics metrics) {
        this.translator = translator;
        this.metadataManager = metadataManager;
        this.applier = applier;
        this.resultReporter = resultReporter;
        this.linkAvailability = linkAvailability;
        intentDeliverySensor = metrics.sensor("switchover-intent-delivery");
        // Both stats share one sensor, so each record updates the average and the maximum
        // together.
        intentDeliverySensor.add(
                metrics.metricName("switchover-intent-delivery-ms-avg",
                        "rm-switchover-metadata-publisher",
                        "Average ms from the control-plane write to broker receipt of a live switchover event"
                                + " (the RM→broker intent-delivery hop)"),
                new Avg());
        intentDeliverySensor.add(
                metrics.metricName("switchover-intent-delivery-ms-max",
                        "rm-switchover-metadata-publisher",
                        "Max ms from the control-plane write to broker receipt of a live switchover event"),
                new Max());
    }

    void handle(WatchEvent<InternalSwitchoverPair> event) throws Exception {
        switch (event.eventType()) {
            case SNAPSHOT -> handleSnapshot(event.object());
            case END_OF_SNAPSHOT -> handleEndOfSnapshot();
            case CREATED, UPDATED -> {
                // Live events are drained right away, so outside a snapshot each buffer holds at
                // most one entry. A live event arriving mid-snapshot also drains everything the
                // snapshot has buffered so far.
                bufferCreateUpdateOrDelete(event.object(), /* live */ true);
                drainAll();
            }
            case DELETED -> {
                bufferDelete(event.object());
                drainAll();
            }
            case STREAM_READY -> log.info("Watch stream is ready for Switchover status");
            default -> log.error("Unhandled event type for internal switchover pair {}", event.eventType());
        }
    }

    private void handleSnapshot(InternalSwitchoverPair object) {
        log.info("Got the snapshot for Switchover status");
        // Record the start time at the first snapshot event of the batch.
        if (snapshotStartTimeMs == -1L) {
            snapshotStartTimeMs = System.currentTimeMillis();
        }
        beginSnapshotIfNeeded();
        // A null object still starts the timer and opens the window, but it adds no id and buffers
        // nothing.
        if (object != null) {
            // The id is recorded before buffering, so an ISP with a deletion timestamp still
            // counts as live here, and its metadata goes through the delete path instead of the
            // orphan path. Only snapshot events add ids; live events never do.
            recordSnapshotPairId(object);
            bufferCreateUpdateOrDelete(object, /* live */ false);
        }
    }

    private void handleEndOfSnapshot() throws Exception {
        log.info("Got end of snapshot for Switchover status.");
        if (snapshotStartTimeMs != -1L) {
            // Example: a first SNAPSHOT at 1000 and END_OF_SNAPSHOT at 1350 gives 350. The value
            // stays unchanged when no batch start was recorded, e.g. after clearPending.
            lastSnapshotDurationMs = System.currentTimeMillis() - snapshotStartTimeMs;
            snapshotStartTimeMs = -1L;
        }
        // This runs even when no SNAPSHOT event arrived, so an empty snapshot still opens a
        // window. With no pair ids recorded, every switchover metadata and alias set that has a
        // pair id is then registered as an orphan.
        beginSnapshotIfNeeded();
        // Buffered snapshot intents are drained and awaited before the reconcile pass reads the
        // metadata image.
        drainAll();
        reconcileOrphans();
        // Always closes the window, whether the reconcile ran, was skipped or failed, so the next
        // snapshot starts with an empty id set and a cleared abort flag.
        endSnapshot();
    }

    // The snapshot window is closed. Reconcile only if we observed every ISP from the beginning
    // of the snapshot window; if not, the collected ids are incomplete and a reconcile pass would see
    // live switchovers as orphans.
    private void reconcileOrphans() {
        // snapshotInProgress is always true when this is reached from handleEndOfSnapshot, because
        // beginSnapshotIfNeeded ran just before, so in practice only the abort flag decides.
        if (snapshotInProgress && !snapshotReconcileAborted) {
            try {
                reconcileSwitchoverMetadataWithSnapshot();
            } catch (RuntimeException e) {
                // Fail safe: a leaked orphan is left for the next snapshot rather than risking cleanup
                // on a faulty reconcile. Log, skip cleanup this round, and retry at the next
                // end-of-snapshot.
                log.warn("Switchover reconcile failed; skipping orphan cleanup, will retry on the next snapshot", e);
            }
        } else {
            log.info("Skipping switchover reconcile: snapshot was incomplete (aborted={})",
                    snapshotReconcileAborted);
        }
    }

    // Each drain collects the futures it started; all of them are awaited together.
    private void drainAll() throws Exception {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // Order matters when one cluster has entries in several buffers. During a snapshot the
        // buffers can hold a create or update and a delete for the same cluster, and the delete is
        // started after them in the same drain. Endpoint-alias sends go last.
        drainInto(pendingCreate, this::validateAndCreate, futures);
        drainInto(pendingUpdate, this::applyUpdate, futures);
        drainDeletesInto(futures);
        drainEndpointAliasesInto(futures);
        applier.awaitAll(futures);
    }

    private void drainDeletesInto(List<CompletableFuture<Void>> out) {
        if (pendingDelete.isEmpty()) {
            return;
        }
        for (BufferedSwitchover buffered : pendingDelete.values()) {
            deleteClusterLinkMetadataWithRetryTracking(buffered).ifPresent(out::add);
            // Alias removal for the pair is tracked alongside the switchover metadata delete.
            resultReporter.trackAliasRemoval(buffered.info(), buffered.pair());
        }
        // Entries are not re-buffered on failure; retries go only through the result reporter's
        // tracking.
        pendingDelete.clear();
    }

    private void beginSnapshotIfNeeded() {
        if (!snapshotInProgress) {
            snapshotInProgress = true;
            // Each new snapshot gets a clean orphan-detection window, so an earlier aborted snapshot
            // does not leave the abort flag set.
            snapshotReconcileAborted = false;
            snapshotPairIds.clear();
        }
    }

    private void recordSnapshotPairId(InternalSwitchoverPair pair) {
        String pairId = pair.getSpec().getSwitchoverPairId();
        if (!pairId.isEmpty()) {
            snapshotPairIds.add(pairId);
        }
    }

    private void endSnapshot() {
        snapshotInProgress = false;
        snapshotReconcileAborted = false;
        snapshotPairIds.clear();
    }

    // After snapshot absorb, walk every cluster link's switchover metadata and register any pair
    // that the snapshot didn't surface for poll-driven cleanup — those are the survivors of an ISP
    // that was deleted while we missed the DELETED event.
    private void reconcileSwitchoverMetadataWithSnapshot() {
        // A cache of another type throws ClassCastException here. reconcileOrphans catches it as a
        // RuntimeException and skips cleanup for this round.
        KRaftImageMetadataCache cache =
                (KRaftImageMetadataCache) metadataManager.metadataCache();
        Map<Uuid, ClusterLink> linksById = cache.clusterLinks().linksById();
        // Pair ids registered here, so the endpoint-alias sweep below doesn't register them again
        Set<String> reconciledPairIds = new HashSet<>();
        for (ClusterLink link : linksById.values()) {
            Optional<ClusterLinkSwitchoverMetadata> metadataOpt = link.switchoverMetadata();
            if (metadataOpt.isEmpty()) {
                continue;
            }
            ClusterLinkSwitchoverMetadata metadata = metadataOpt.get();
            String pairId = metadata.switchoverPairId();
            // Metadata without a pair id is never treated as an orphan, and neither is a pair seen
            // in the snapshot.
            if (pairId == null || pairId.isEmpty() || snapshotPairIds.contains(pairId)) {
                continue;
            }
            // No live ISP in the snapshot tracks this switchover metadata
            log.warn("Reconcile found orphaned switchover metadata on link {} "
                    + "(switchoverPairId={}): no live ISP exists for it, registering for poll-driven cleanup",
                    link.linkName(), pairId);
            resultReporter.trackOrphanDelete(link.linkId(), pairId, metadata.generation());
            resultReporter.trackOrphanAliasRemoval(pairId, metadata.generation());
            // Remembered so the alias sweep does not register a second alias removal for this
            // pair.
            reconciledPairIds.add(pairId);
        }
        reconcileOrphanedEndpointAliases(cache, reconciledPairIds);
    }

    // Register endpoint-alias sets whose pair id has no live ISP for cleanup. Pairs already
    // registered by the switchover metadata sweep are skipped.
    private void reconcileOrphanedEndpointAliases(
            KRaftImageMetadataCache cache, Set<String> alreadyHandled) {
        for (Map.Entry<String, EndpointAliasRecord> entry :
                cache.endpointAliases().endpointAliasesById().entrySet()) {
            String id = entry.getKey();
            // The endpoint-alias map key is compared directly against switchover pair ids.
            if (snapshotPairIds.contains(id) || alreadyHandled.contains(id)) {
                continue;
            }
            log.warn("Reconcile found orphaned endpoint alias set (switchoverPairId={}): no live ISP exists "
                    + "for it, registering for poll-driven cleanup", id);
            resultReporter.trackOrphanAliasRemoval(id, entry.getValue().generation());
        }
    }

    /**
     * Translate and buffer a CREATED/UPDATED switchover pair. Translation failures are routed to the
     * result reporter immediately. ISPs flagged with a deletion timestamp are routed to
     * {@link #bufferDelete}.
     *
     * @param live true for real-time watch events; false for snapshot replays.
     */
    private void bufferCreateUpdateOrDelete(InternalSwitchoverPair pair, boolean live) {
        // Deletion wins: the pair goes to the delete buffer even if its spec would also describe a
        // create or update, and no latency is recorded for it.
        if (pair.getMetadata().hasDeletionTimestamp()) {
            bufferDelete(pair);
            return;
        }
        SwitchoverPairTranslator.TranslationResult result = translator.translate(pair);
        if (result instanceof SwitchoverPairTranslator.Failed f) {
            resultReporter.onTranslationFailed(pair, f.reason());
            return;
        }
        SwitchoverPairTranslator.SwitchoverInfo info = ((SwitchoverPairTranslator.Translated) result).info();
        // RM->broker intent-delivery latency: only for live events with a control-plane timestamp
        if (live && info.controlPlaneTimestamp != null && info.controlPlaneTimestamp > 0) {
            // A timestamp ahead of the local clock is clamped to zero. Example: now 1000 and
            // timestamp 1200 records 0, while now 1500 records 300.
            intentDeliverySensor.record(Math.max(0, System.currentTimeMillis() - info.controlPlaneTimestamp));
        }
        // Checked before routing, so an alias re-send can be buffered for both create and update
        // intents.
        bufferEndpointAliasesIfChanged(info, pair);
        // An UNKNOWN switchover type routes to create; any other type routes to update. A cluster
        // can therefore hold entries in both pendingCreate and pendingUpdate if its type changes
        // within one snapshot batch.
        if (info.switchoverType == ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN) {
            // no switchover type yet: create switchover metadata
            if (pendingCreate.put(info.clusterId, new BufferedSwitchover(info, pair)) != null) {
                log.info("Coalesced buffered switchover intent in pendingCreate for cluster {}: previous entry skipped.", info.clusterId);
            }
        } else {
            // update switchover metadata
            if (pendingUpdate.put(info.clusterId, new BufferedSwitchover(info, pair)) != null) {
                log.info("Coalesced buffered switchover intent in pendingUpdate for cluster {}: previous entry skipped.", info.clusterId);
            }
        }
    }

    /**
     * Buffer an endpoint-alias re-send iff the declared DR endpoint set differs from what we last sent.
     */
    private void bufferEndpointAliasesIfChanged(
            SwitchoverPairTranslator.SwitchoverInfo info, InternalSwitchoverPair p) {
        if (info.drEndpoints == null) {
            return;
        }
        // With no prior send, an empty drEndpoints equals the Map.of() default and is not sent,
        // and a null drEndpoints is never sent. Example: if {a=x} was last sent, a new {a=x} is
        // skipped and a new {a=y} is buffered.
        Map<String, String> previouslySent = lastSentDrEndpoints.getOrDefault(info.clusterId, Map.of());
        if (info.drEndpoints.equals(previouslySent)) {
            return;
        }
        pendingEndpointAliases.put(info.clusterId, new BufferedSwitchover(info, p));
    }

    // Pairs that fail translation are not buffered for deletion.
    private void bufferDelete(InternalSwitchoverPair pair) {
        // A pair that fails translation is dropped here without being reported. Unlike
        // bufferCreateUpdateOrDelete, no onTranslationFailed call is made.
        if (translator.translate(pair) instanceof SwitchoverPairTranslator.Translated t) {
            SwitchoverPairTranslator.SwitchoverInfo info = t.info();
            if (pendingDelete.put(info.clusterId, new BufferedSwitchover(info, pair)) != null) {
                log.info("Coalesced buffered switchover intent in pendingDelete for cluster {}: previous entry skipped.", info.clusterId);
            }
            return;
        }
    }

    /**
     * Delete the cluster link's switchover metadata for one pair and report the outcome to the
     * result reporter.
     */
    private Optional<CompletableFuture<Void>> deleteClusterLinkMetadataWithRetryTracking(
            BufferedSwitchover pending) {
        String name = pending.pair().getMetadata().getName();
        Optional<CompletableFuture<Void>> deleteFuture;
        // A synchronous throw is classified only as already-applied or not. Retriable errors are
        // recognized only on the asynchronous path below.
        try {
            deleteFuture = applier.delete(pending.info());
        } catch (RuntimeException e) {
            if (SwitchoverUtils.isDeleteAlreadyApplied(e)) {
                // The delete was already applied in KRaft; count it as landed.
                reportClusterLinkDeleteAlreadyApplied(pending, name, e);
                return Optional.empty();
            }
            log.error("KRaft delete failed for switchover pair {} on cluster {}; keeping the finalizer",
                    name, pending.info().clusterId, e);
            // Nothing is reported to the result reporter on this path, so the pair's finalizer
            // stays in place.
            return Optional.empty();
        }
        if (deleteFuture.isEmpty()) {
            // Nothing to delete: treat the delete as landed
            resultReporter.onDeletionPartApplied(pending.info(), pending.pair(), DeleteType.CLUSTER_LINK_DELETE);
            return Optional.empty();
        }
        // The returned stage completes only after the callback below has run, so awaiting it also
        // covers the reporting.
        return Optional.of(deleteFuture.get().whenComplete((ignored, ex) -> {
            if (ex == null) {
                resultReporter.onDeletionPartApplied(pending.info(), pending.pair(), DeleteType.CLUSTER_LINK_DELETE);
                return;
            }
            Throwable cause = SwitchoverUtils.unwrap(ex);
            // Checked before the retriable test, so an error matching both counts as landed rather
            // than being retried.
            if (SwitchoverUtils.isDeleteAlreadyApplied(cause)) {
                reportClusterLinkDeleteAlreadyApplied(pending, name, cause);
            } else if (SwitchoverUtils.isApplyRetriable(cause)) {
                // Register the delete for poll-driven retry.
                log.info("KRaft delete failed with a retriable error for switchover pair {} on cluster {}; keeping the finalizer and registering the delete for poll-driven retry",
                        name, pending.info().clusterId, cause);
                resultReporter.trackPendingApply(pending.info(), pending.pair(), PendingOp.DELETE);
            } else {
                // Non-retriable: keep the finalizer.
                log.error("KRaft delete failed for switchover pair {} on cluster {}; keeping the finalizer",
                        name, pending.info().clusterId, cause);
            }
        }));
    }

    /**
     * The delete was already applied (a redelivered delete event or a stale generation reissue).
     * Log and count the delete as landed.
     */
    private void reportClusterLinkDeleteAlreadyApplied(
            BufferedSwitchover pending, String name, Throwable cause) {
        log.info("KRaft delete for switchover pair {} on cluster {} was already applied "
                + "(redelivered delete event or a stale/regressed generation reissue); "
                + "marking the delete sub-operation landed", name, pending.info().clusterId, cause);
        resultReporter.onDeletionPartApplied(pending.info(), pending.pair(), DeleteType.CLUSTER_LINK_DELETE);
    }

    private void drainInto(
            Map<String, BufferedSwitchover> pending,
            Function<BufferedSwitchover, Optional<CompletableFuture<Void>>> action,
            List<CompletableFuture<Void>> out) {
        if (pending.isEmpty()) {
            return;
        }
        for (BufferedSwitchover buffered : pending.values()) {
            action.apply(buffered).ifPresent(out::add);
        }
        // Cleared after the loop, so each entry buffered before the drain is attempted once.
        // Failed entries are not re-buffered.
        pending.clear();
    }

    private void drainEndpointAliasesInto(List<CompletableFuture<Void>> out) {
        if (pendingEndpointAliases.isEmpty()) {
            return;
        }
        for (BufferedSwitchover buffered : pendingEndpointAliases.values()) {
            SwitchoverPairTranslator.SwitchoverInfo info = buffered.info();
            InternalSwitchoverPair pair = buffered.pair();
            // The stage added to out includes the callback, so awaiting it also covers the
            // lastSentDrEndpoints bookkeeping. That map changes only on success, so a failed send
            // keeps the old value and the next differing event buffers the send again.
            applier.sendEndpointAliases(info).ifPresent(future -> out.add(future.whenComplete((ignored, ex) -> {
                if (ex == null) {
                    // store a copy rather than the info's own map
                    lastSentDrEndpoints.put(info.clusterId, new HashMap<>(info.drEndpoints));
                } else if (SwitchoverUtils.isApplyRetriable(SwitchoverUtils.unwrap(ex))) {
                    // Retriable — register for poll-driven retry
                    log.info("Sending endpoint aliases failed with a retriable error for cluster {}; registering for poll-driven retry",
                            info.clusterId, SwitchoverUtils.unwrap(ex));
                    resultReporter.trackPendingApply(info, pair, PendingOp.ENDPOINT_ALIASES);
                } else {
                    // Non-retriable: log and move on. lastSentDrEndpoints stays unchanged so a later
                    // event for the pair re-triggers the send.
                    log.error("Non-retriable error sending endpoint aliases for cluster {}", info.clusterId, ex);
                }
            })));
        }
        pendingEndpointAliases.clear();
    }

    // Validates the pair before creating its switchover metadata; validation failures are reported
    // immediately.
    private Optional<CompletableFuture<Void>> validateAndCreate(BufferedSwitchover pending) {
        SwitchoverPairTranslator.SwitchoverInfo info = pending.info();
        Optional<String> error = validateForCreation(info);
        if (error.isPresent()) {
            log.error("Validation for switchover pair creation failed on cluster {}: {}",
                    info.clusterId, error.get());
            resultReporter.onValidationFailed(pending.pair(), error.get());
            return Optional.empty();
        }
        Optional<CompletableFuture<Void>> createFuture;
        try {
            createFuture = applier.create(info);
        } catch (RuntimeException e) {
            log.error("Failed to apply switchover metadata creation on cluster {}", info.clusterId, e);
            // A synchronous apply failure is reported as a validation failure and is not
            // registered for retry.
            resultReporter.onValidationFailed(pending.pair(), SwitchoverUtils.describeError(e));
            return Optional.empty();
        }
        // An empty create result counts as passed, whereas an empty update result in applyUpdate
        // is a processing failure.
        if (createFuture.isEmpty()) {
            // Nothing left to apply: treat as success.
            resultReporter.onValidationPassed(pending.pair());
            return Optional.empty();
        }
        createFuture.get().whenComplete((ignored, ex) -> {
            if (ex == null) {
                resultReporter.onValidationPassed(pending.pair());
            } else if (SwitchoverUtils.isApplyRetriable(SwitchoverUtils.unwrap(ex))) {
                // A retriable apply failure is transient — register for poll-driven retry instead of
                // terminally failing the validation.
                log.info("Applying switchover metadata creation failed with a retriable error on cluster {}; registering for poll-driven retry",
                        info.clusterId, SwitchoverUtils.unwrap(ex));
                resultReporter.trackPendingApply(info, pending.pair(), PendingOp.CREATE);
            } else {
                resultReporter.onValidationFailed(pending.pair(), SwitchoverUtils.describeError(ex));
            }
        });
        // Unlike the delete and endpoint-alias paths, the apply future itself is returned, not the
        // stage created by whenComplete above, so the awaited future does not include the
        // reporting callback.
        return createFuture;
    }

    private Optional<CompletableFuture<Void>> applyUpdate(BufferedSwitchover pending) {
        SwitchoverPairTranslator.SwitchoverInfo info = pending.info();
        Optional<CompletableFuture<Void>> updateFuture;
        try {
            updateFuture = applier.update(info);
        } catch (RuntimeException e) {
            // A stale-generation rejection means this update was already applied (redelivered watch
            // event); record it applied, like the already-applied delete path, not as a processing
            // failure.
            if (SwitchoverUtils.isStaleGenerationUpdate(e)) {
                log.info("Switchover metadata update for cluster {} at generation {} was already applied "
                                + "(redelivered watch event); registering as applied",
                        info.clusterId, info.generation, e);
                resultReporter.onMetadataApplied(info, pending.pair());
                return Optional.empty();
            }
            log.error("Failed to apply switchover metadata update on cluster {}", info.clusterId, e);
            resultReporter.reportProcessingFailed(pending.pair(), info.switchoverType, SwitchoverUtils.describeError(e));
            return Optional.empty();
        }
        if (updateFuture.isEmpty()) {
            // The cluster link could not be resolved: report a processing failure rather than
            // treating the update as applied.
            String errorMessage = "Cluster link " + info.clusterLinkName + " could not be resolved while applying the update";
            log.error("{} on cluster {}", errorMessage, info.clusterId);
            resultReporter.reportProcessingFailed(pending.pair(), info.switchoverType, errorMessage);
            return Optional.empty();
        }
        updateFuture.get().whenComplete((ignored, ex) -> {
            if (ex == null) {
                try {
                    int total = countSwitchoverTopics(info);
                    log.info("Applied switchover metadata update on cluster {} for cluster link {} " +
                            "(type {}), {} switchover topics", info.clusterId, info.clusterLinkName, info.switchoverType, total);
                    resultReporter.onMetadataApplied(info, pending.pair());
                } catch (RuntimeException e) {
                    // report unexpected errors as a processing failure instead of letting the callback fail
                    log.error("Failed to track switchover progress for cluster {}", info.clusterId, e);
                    resultReporter.reportProcessingFailed(pending.pair(), info.switchoverType, SwitchoverUtils.describeError(e));
                }
            } else if (SwitchoverUtils.isApplyRetriable(SwitchoverUtils.unwrap(ex))) {
                // A retriable apply failure is transient — register for poll-driven retry instead of
                // terminally failing.
                log.info("Applying switchover metadata update failed with a retriable error on cluster {}; registering for poll-driven retry",
                        info.clusterId, SwitchoverUtils.unwrap(ex));
                resultReporter.trackPendingApply(info, pending.pair(), PendingOp.UPDATE);
            } else if (SwitchoverUtils.isStaleGenerationUpdate(SwitchoverUtils.unwrap(ex))) {
                // The controller rejected the update as stale: it is already in place, so record it
                // applied rather than as a failure.
                log.info("Switchover metadata update for cluster {} at generation {} was already applied "
                                + "(redelivered watch event); registering as applied",
                        info.clusterId, info.generation, SwitchoverUtils.unwrap(ex));
                resultReporter.onMetadataApplied(info, pending.pair());
            } else if (SwitchoverUtils.isTransitionNotAllowed(SwitchoverUtils.unwrap(ex))
                    && SwitchoverMetadataApplier.isFailoverToActive(info)) {
                // A failover's transition to PENDING_ACTIVE was rejected: retry on the next poll
                // against freshly read state instead of reporting a terminal processing failure.
                log.info("Controller rejected the failover's transition to PENDING_ACTIVE for cluster {}; " +
                                "registering for poll-driven retry against freshly read state",
                        info.clusterId, SwitchoverUtils.unwrap(ex));
                resultReporter.trackPendingApply(info, pending.pair(), PendingOp.UPDATE);
            } else {
                log.error("Failed to apply switchover metadata update on cluster {}", info.clusterId, ex);
                resultReporter.reportProcessingFailed(pending.pair(), info.switchoverType, SwitchoverUtils.describeError(ex));
            }
        });
        // As in validateAndCreate, the apply future itself is returned, not the stage carrying the
        // reporting callback.
        return updateFuture;
    }

    private int countSwitchoverTopics(SwitchoverPairTranslator.SwitchoverInfo info) {
        return SwitchoverPairTranslator.switchoverTopicNames(metadataManager, info.clusterId).size();
    }

    // Validation: checks the link, metadata version, topics and pair id; returns the first failure.
    private Optional<String> validateForCreation(SwitchoverPairTranslator.SwitchoverInfo info) {
        String localClusterId = info.clusterId;
        String tenantPrefix = SwitchoverPairTranslator.tenantPrefixFor(localClusterId);
        KRaftImageMetadataCache cache = (KRaftImageMetadataCache) metadataManager.metadataCache();
        MetadataImage metadataImage = cache.currentImage();

        // The link is checked first because validateTopics assumes it exists and calls get() on
        // the lookup without a check.
        Optional<String> err = validateClusterLink(localClusterId, tenantPrefix, info.clusterLinkName, metadataImage);
        if (err.isPresent()) {
            return err;
        }
        err = validateMetadataVersion(cache);
        if (err.isPresent()) {
            return err;
        }
        err = validateTopics(localClusterId, tenantPrefix, info.clusterLinkName, info.isActive, metadataImage);
        if (err.isPresent()) {
            return err;
        }
        // The pair id is checked last, so its error appears only when link, metadata version and
        // topics all pass.
        if (info.switchoverPairId == null || info.switchoverPairId.isEmpty()) {
            return Optional.of("SwitchoverPairId must be non-empty when creating switchover metadata.");
        }
        return Optional.empty();
    }

    private Optional<String> validateClusterLink(String localClusterId, String tenantPrefix, String linkName, MetadataImage metadataImage) {
        ClusterLinksImage image = ((KRaftImageMetadataCache) metadataManager.metadataCache()).clusterLinks();
        Optional<ClusterLink> linkOptional = image.clusterLink(linkName);
        if (linkOptional.isEmpty()) return Optional.of(
                "Failed to get cluster link metadata for link " + linkName);
        ClusterLink link = linkOptional.get();
        if (link.tenantPrefix().isPresent()) {
            // The link's tenant prefix must equal the local tenant prefix.
            if (!link.tenantPrefix().get().equals(tenantPrefix)) return Optional.of(
                    "Cluster link " + linkName + " has tenant prefix " + link.tenantPrefix().get() +
                            " which does not match local cluster ID " + localClusterId);
            // The tenant must have exactly one link
            List<String> tenantLinks = image.linksById().values().stream()
                    .filter(l -> l.tenantPrefix().isPresent() && l.tenantPrefix().get().equals(tenantPrefix))
                    .map(ClusterLink::linkName)
                    .toList();
            // The count includes the link itself, so any second link on the same tenant fails the
            // check.
            if (tenantLinks.size() > 1) return Optional.of(
                    "Multiple cluster links exist on tenant " + localClusterId + ": " + tenantLinks +
                            ". Switchover pairing requires exactly one link.");
            // Link mode must be bidirectional
            if (link.linkMode() != ClusterLinkConfig.LinkMode.BIDIRECTIONAL) return Optional.of(
                    "Switchover is only supported on bidirectional links, the link mode on " + linkName + " is " + link.linkMode());
            // Topic prefixing must be disabled
            Properties configProps = metadataManager.getClusterLinkConfigProps(link.linkId());
            // An unset prefix property defaults to the empty string, which means no prefixing.
            String prefix = configProps.getProperty(kafka.server.link.ClusterLinkConfig.ClusterLinkPrefixProp(), "");
            if (!prefix.isEmpty()) return Optional.of(
                    "Cluster link " + linkName + " has topic prefixing enabled, which is not supported for switchover");
            // Auto-mirroring must be enabled
            String autoMirrorEnable = configProps.getProperty("auto.create.mirror.topics.enable", "false");
            // Auto-mirroring defaults to false, so an unset property fails the check.
            if (!Boolean.parseBoolean(autoMirrorEnable))
                return Optional.of("Cluster link " + linkName + " must have auto-mirroring enabled " +
                        "(auto.create.mirror.topics.enable = true) for switchover");
            // Unless all-topics verification is disabled, the auto-mirror topic filter must include all topics
            String enableAllTopicsVerification =
                    configProps.getProperty("switchover.enable.all.topics.verification", "true");
            // Verification defaults to true, so the wildcard filter is required unless the
            // property holds something other than "true" (case ignored).
            if (Boolean.parseBoolean(enableAllTopicsVerification)) {
                String topicFilters = configProps.getProperty("auto.create.mirror.topics.filters", "");
                if (!ClusterLinkControlManager.isWildcardTopicFilter(topicFilters)) return Optional.of(
                        "Cluster link " + linkName + " must have auto-mirror topic filter set to include all topics " +
                                "('*') for switchover");
            }
            // When offset sync is enabled, the consumer group filters must pass the local/mirror topic
            // type validation.
            String consumerOffsetSyncEnable = configProps.getProperty("consumer.offset.sync.enable", "false");
            // Offset sync defaults to false, so the group filters are checked only when the
            // property is "true" (case ignored).
            if (Boolean.parseBoolean(consumerOffsetSyncEnable)) {
                String consumerOffsetGroupFilters = configProps.getProperty("consumer.offset.group.filters", "");
                try {
                    ClusterLinkFilterJson.validateLocalMirrorOnlyTopicTypes(consumerOffsetGroupFilters);
                } catch (IllegalArgumentException e) {
                    return Optional.of("Cluster link " + linkName +
                            " has an invalid consumer.offset.group.filters configuration for switchover: " + e.getMessage());
                }
            }
            // The link must be available on both sides.
            return validateLinkAvailability(linkName);
        } else return Optional.of("Cluster link " + linkName + " is missing tenant prefix for local cluster " + localClusterId);
    }

    // The link must be available locally and on the remote cluster it points at.
    private Optional<String> validateLinkAvailability(String linkName) {
        ClusterLinkAvailability availability = linkAvailability.apply(linkName);
        if (!availability.linkState().available()) {
            return Optional.of("Cluster link " + linkName + " is not available for switchover, link state is "
                    + availability.linkState());
        }
        // A remote link state that has not been observed yet is treated as success.
        ClusterLinkDescription.LinkState remoteLinkState = availability.remoteLinkState();
        // Only the remote side gets this leniency; a local state that is not available always
        // fails above.
        if (remoteLinkState == ClusterLinkDescription.LinkState.UNKNOWN) {
            log.info("Remote link state for cluster link {} has not been observed yet, proceeding with switchover "
                    + "pair creation", linkName);
            return Optional.empty();
        }
        if (!remoteLinkState.available()) {
            // A null remote error message adds no detail suffix.
            String detail = availability.remoteLinkErrorMessage() == null
                    ? ""
                    : ": " + availability.remoteLinkErrorMessage();
            return Optional.of("Cluster link " + linkName + " is not available on the remote cluster, "
                    + "remote link state is " + remoteLinkState + detail);
        }
        return Optional.empty();
    }

    // The current metadata version must support switchover metadata.
    private Optional<String> validateMetadataVersion(KRaftImageMetadataCache cache) {
        MetadataVersion version = cache.currentImage().features().metadataVersionOrThrow();
        if (!KRaftLinkMetadataManager.isSwitchoverMetadataSupported(version)) {
            return Optional.of("Switchover metadata is not supported at the current metadata version: " + version);
        }
        return Optional.empty();
    }

    // Checks every tenant topic matched by the link's auto-mirror topic filters; Confluent internal
    // and ksql/Kafka Streams internal topics are skipped. All errors are collected.
    private Optional<String> validateTopics(
            String localClusterId, String tenantPrefix, String linkName,
            boolean isActive, MetadataImage metadataImage) {
        TopicsImage topicsImage = metadataImage.topics();
        Set<String> tenantTopics = SwitchoverPairTranslator.switchoverTopicNames(metadataManager, localClusterId);
        int prefixLength = tenantPrefix.length();
        ClusterLink link = ((KRaftImageMetadataCache) metadataManager.metadataCache()).clusterLinks().clusterLink(linkName).get();
        Properties configProps = metadataManager.getClusterLinkConfigProps(link.linkId());
        String topicFilters = configProps.getProperty("auto.create.mirror.topics.filters", "");
        Set<String> filteredTopics = ClusterLinkUtils.doFilterTopics(tenantTopics, topicFilters, tenantPrefix);
        List<String> errors = new ArrayList<>();
        for (String topic : filteredTopics) {
            log.debug("Validating topic {} for switchover on cluster {} (isActive={})",
                    topic, localClusterId, isActive);
            // A topic listed for the tenant can still be missing from getTopic. That is an error,
            // and it is reported even for internal topics because the existence check runs before
            // the skip below.
            TopicImage topicImage = topicsImage.getTopic(topic);
            if (topicImage == null) {
                errors.add("Topic " + topic + " not found in metadata for cluster " + localClusterId);
                continue;
            }
            if (ClusterLinkUtils.isConfluentInternalTopic(topic, prefixLength, true) ||
                ClusterLinkUtils.isKsqlOrKstreamsInternalTopic(topic.substring(prefixLength))) {
                continue;
            }
            validateTopic(topicImage, isActive).ifPresent(errors::add);
        }
        if (errors.isEmpty()) return Optional.empty();
        // Example: two failing topics yield "2 topic validation error(s): <first>; <second>".
        return Optional.of(errors.size() + " topic validation error(s): " + String.join("; ", errors));
    }

    // Active clusters need writeable topics (not mirrored, or mirror STOPPED); passive clusters need
    // mirror topics in MIRROR state.
    private Optional<String> validateTopic(TopicImage topicImage, boolean isActive) {
        Optional<MirrorTopic> mirrorTopic = MirrorTopicsImage.mirrorTopic(topicImage.id());
        if (isActive) {
            if (mirrorTopic.isPresent() && mirrorTopic.get().mirrorState() != MirrorTopic.State.STOPPED) {
                return Optional.of("Topic " + topicImage.name() + " on active cluster is not " +
                        "writeable: mirror state is " + mirrorTopic.get().mirrorState() +
                        " (expected no mirror data or STOPPED)");
            }
        } else {
            if (mirrorTopic.isEmpty()) {
                return Optional.of("Topic " + topicImage.name() + " on passive cluster is not a mirror topic");
            }
            if (mirrorTopic.get().mirrorState() != MirrorTopic.State.MIRROR) {
                return Optional.of("Topic " + topicImage.name() + " on passive cluster has mirror state " +
                        mirrorTopic.get().mirrorState() + " (expected MIRROR)");
            }
        }
        return Optional.empty();
    }

    /**
     * Drop all buffered events. lastSentDrEndpoints is kept. If a snapshot is in progress, its
     * orphan reconcile pass is skipped.
     */
    void clearPending() {
        pendingCreate.clear();
        pendingUpdate.clear();
        pendingDelete.clear();
        pendingEndpointAliases.clear();
        // The duration of a cleared batch is not recorded; the next SNAPSHOT event restarts the
        // timer.
        snapshotStartTimeMs = -1L;
        // snapshotInProgress stays set, so later SNAPSHOT events of the same batch keep buffering
        // into the same window. beginSnapshotIfNeeded will not clear the abort flag until
        // endSnapshot has run.
        if (snapshotInProgress) {
            // We have been buffering a snapshot, drop the orphan reconcile
            snapshotReconcileAborted = true;
        }
    }

    /**
     * Complete reset: also drops the lastSentDrEndpoints map, so endpoint aliases are resent on the
     * next snapshot, and ends any snapshot in progress.
     */
    void reset() {
        clearPending();
        // With the map empty, any non-empty drEndpoints on a later event differs from the empty
        // default and is sent again.
        lastSentDrEndpoints.clear();
        // Unlike clearPending, this closes the window, so the next SNAPSHOT event starts a fresh
        // one with the abort flag cleared.
        endSnapshot();
    }

    /**
     * Returns -1 until a snapshot batch has completed with a recorded start time.
     */
    long lastSnapshotDurationMs() {
        return lastSnapshotDurationMs;
    }

}
