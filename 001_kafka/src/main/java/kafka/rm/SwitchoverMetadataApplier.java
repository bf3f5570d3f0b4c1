package kafka.rm;

import io.confluent.link.api.ClusterLinkSwitchoverMetadata;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kafka.server.link.ClusterLinkData;
import kafka.server.link.ClusterLinkMetadataManager;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Translates switchover info into switchover metadata manager calls.
 */
class SwitchoverMetadataApplier {

    private static final Logger log = LoggerFactory.getLogger(SwitchoverMetadataApplier.class);

    /**
     * This is one deadline for the whole batch in awaitAll, not a separate limit for each future.
     */
    private static final long CONTROLLER_REQUEST_TIMEOUT_SECONDS = 30;

    private final ClusterLinkMetadataManager metadataManager;

    SwitchoverMetadataApplier(ClusterLinkMetadataManager metadataManager) {
        this.metadataManager = metadataManager;
    }

    /**
     * Create switchover metadata for a cluster link. Skips if metadata already exists.
     *
     * @return empty if the link is unknown or metadata already exists, otherwise the future of
     *         the create call
     */
    Optional<CompletableFuture<Void>> create(SwitchoverPairTranslator.SwitchoverInfo info) {
        Optional<Uuid> linkIdOpt = resolveLinkId(info.clusterLinkName);
        if (linkIdOpt.isEmpty()) return Optional.empty();
        Uuid linkId = linkIdOpt.get();

        // Existing metadata is never overwritten here, so changes to an existing entry must go
        // through update.
        if (metadataManager.clusterLinkSwitchoverMetadata(linkId).isDefined()) {
            log.info("Switchover metadata already exists for cluster {}, skipping creation", info.clusterId);
            return Optional.empty();
        }

        ClusterLinkSwitchoverMetadata.SwitchoverState state = mapSwitchoverState(info.switchoverType, info.isActive);
        log.info("Creating switchover metadata for cluster {} with state {} and type {}",
            info.clusterId, state, info.switchoverType);

        return Optional.of(metadataManager.createSwitchoverMetadata(
            linkId,
            Time.SYSTEM.milliseconds(),
            state,
            info.switchoverPairId,
            info.generation));
    }

    /**
     * Update switchover metadata for a cluster link.
     *
     * <p>If the stored state is already at or past the target state and the switchover type is the
     * same, the update is skipped. If the types differ but the link is already ACTIVE and this is a
     * failover to active, only a generation update is sent instead of moving the state back. Any
     * other case falls through to the normal alter.</p>
     *
     * @return empty if the link is unknown, a completed future for a skipped update, otherwise the
     *         future of the alter call
     */
    Optional<CompletableFuture<Void>> update(SwitchoverPairTranslator.SwitchoverInfo info) {
        Optional<Uuid> linkIdOpt = resolveLinkId(info.clusterLinkName);
        if (linkIdOpt.isEmpty()) return Optional.empty();
        Uuid linkId = linkIdOpt.get();

        ClusterLinkSwitchoverMetadata.SwitchoverState state = mapSwitchoverState(info.switchoverType, info.isActive);

        Option<ClusterLinkSwitchoverMetadata> existingOpt =
            metadataManager.clusterLinkSwitchoverMetadata(linkId);
        // Skipping is considered only when stored metadata exists and is already at or past the
        // target. In every other case a full alter is sent.
        if (existingOpt.isDefined() && isAlreadyAtOrPastTarget(existingOpt.get().switchoverState(), state)) {
            ClusterLinkSwitchoverMetadata existing = existingOpt.get();
            if (existing.switchoverType() != info.switchoverType) {
                // Example: the stored state is ACTIVE from a REVERSE, and the info is a FAILOVER
                // with isActive set. The target is PENDING_ACTIVE, and ACTIVE counts as past it.
                // Instead of altering back to PENDING_ACTIVE, an UNKNOWN-state update is sent
                // carrying only the pair id and generation.
                if (existing.switchoverState() == ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE
                        && isFailoverToActive(info)) {
                    log.info("Cluster {} is already ACTIVE from a {} switchover that completed "
                            + "before the control plane recorded it; acknowledging the failover "
                            + "with a generation-only update instead of moving back to {}",
                        info.clusterId, existing.switchoverType(), state);
                    return Optional.of(sendGenerationOnlyUpdate(linkId, info));
                }
                // Different switchover type — fall through and do a full update so the type and
                // state are set.
            } else {
                log.info("Switchover metadata for cluster {} (type {}) is already at or past "
                    + "state {} (current state {}); skipping redundant update",
                    info.clusterId, info.switchoverType, state, existing.switchoverState());
                // A completed future, rather than empty, tells callers that the link resolved and
                // the work is already done. Empty means the link was unknown.
                return Optional.of(CompletableFuture.completedFuture(null));
            }
        }

        log.info("Updating switchover metadata for cluster {} with state {} and type {}",
            info.clusterId, state, info.switchoverType);
        return Optional.of(alterSwitchoverMetadata(linkId, info, state));
    }

    /**
     * Sends an update with state {@code UNKNOWN}, carrying the control-plane switchover pair id and
     * generation without a state change.
     */
    private CompletableFuture<Void> sendGenerationOnlyUpdate(Uuid linkId,
            SwitchoverPairTranslator.SwitchoverInfo info) {
        return alterSwitchoverMetadata(linkId, info,
                ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN);
    }

    private CompletableFuture<Void> alterSwitchoverMetadata(Uuid linkId,
            SwitchoverPairTranslator.SwitchoverInfo info,
            ClusterLinkSwitchoverMetadata.SwitchoverState state) {
        // Two timestamps are sent: the local wall clock at the time of the call and the
        // control-plane timestamp taken from the info.
        return metadataManager.alterClusterLink(
            linkId,
            AlterClusterLinkOp.UPDATE,
            info.switchoverType,
            Time.SYSTEM.milliseconds(),
            state,
            (short) -1,
            "",
            info.controlPlaneTimestamp,
            info.switchoverPairId,
            info.generation);
    }

    /**
     * Delete switchover metadata for a cluster link.
     *
     * @return empty if the link is unknown or metadata is already absent (skipped), otherwise the
     *         future of the delete call
     */
    Optional<CompletableFuture<Void>> delete(SwitchoverPairTranslator.SwitchoverInfo info) {
        Optional<Uuid> linkIdOpt = resolveLinkId(info.clusterLinkName);
        if (linkIdOpt.isEmpty()) return Optional.empty();

        return delete(linkIdOpt.get(), info.switchoverPairId, info.generation);
    }

    /**
     * Delete switchover metadata directly by link ID, bypassing local link name resolution.
     *
     * @return empty if metadata is already absent (skipped), otherwise the future of the delete call
     */
    Optional<CompletableFuture<Void>> delete(Uuid linkId, String switchoverPairId, long generation) {
        // The absence check uses the link ID only. The pair id and generation are not compared
        // before deleting.
        if (metadataManager.clusterLinkSwitchoverMetadata(linkId).isEmpty()) {
            log.info("Switchover metadata already absent for link {}, skipping deletion", linkId);
            return Optional.empty();
        }

        return Optional.of(
            metadataManager.deleteSwitchoverMetadata(linkId, switchoverPairId, generation));
    }

    /**
     * Remove the DR endpoint aliases for the given switchover pair and generation.
     */
    CompletableFuture<Void> removeEndpointAliases(String switchoverPairId, long generation) {
        return metadataManager.removeEndpointAliases(switchoverPairId, generation);
    }

    /**
     * Send DR endpoint aliases to the metadata manager.
     */
    Optional<CompletableFuture<Void>> sendEndpointAliases(SwitchoverPairTranslator.SwitchoverInfo info) {
        log.info("Sending endpoint aliases for switchoverPairId={}, generation={}, aliasCount={}",
            info.switchoverPairId, info.generation, info.drEndpoints.size());

        // This method always returns a present Optional. Unlike the other operations, it never
        // skips.
        return Optional.of(metadataManager.addEndpointAliases(
            info.switchoverPairId,
            info.generation,
            info.clusterId,
            info.drEndpoints));
    }

    /**
     * Resolve a cluster link ID from a cluster link name.
     */
    private Optional<Uuid> resolveLinkId(String clusterLinkName) {
        Option<ClusterLinkData> linkData = metadataManager.getClusterLinkData(clusterLinkName);
        if (linkData.isEmpty()) {
            // Callers get empty and skip the operation. Nothing is thrown for an unknown link
            // name.
            log.error("Cluster link data not found for cluster link: {}", clusterLinkName);
            return Optional.empty();
        }
        return Optional.of(linkData.get().linkId());
    }

    /**
     * Awaits all futures, throwing on any failure or timeout.
     */
    void awaitAll(List<CompletableFuture<Void>> futures)
            throws ExecutionException, InterruptedException, TimeoutException {
        // Any single failure surfaces as an ExecutionException. A timeout throws TimeoutException
        // but does not cancel the pending futures.
        if (futures.isEmpty()) return;
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .get(CONTROLLER_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Whether the info describes a FAILOVER to the active side, the case {@link #update} may answer
     * with a generation-only update.
     */
    static boolean isFailoverToActive(SwitchoverPairTranslator.SwitchoverInfo info) {
        return info.switchoverType == ClusterLinkSwitchoverMetadata.SwitchoverType.FAILOVER
                && info.isActive;
    }

    /**
     * Maps desired switchover type and isActive to a switchover state.
     *
     * <pre>
     * Type        | isActive | Resulting State
     * ------------|----------|------------------
     * REVERSE     | true     | PENDING_ACTIVE
     * REVERSE     | false    | PENDING_PASSIVE
     * FAILOVER    | true     | PENDING_ACTIVE
     * FAILOVER    | false    | PENDING_INACTIVE
     * RESTORE     | true     | ACTIVE
     * RESTORE     | false    | PENDING_PASSIVE
     * other       | true     | ACTIVE
     * other       | false    | PASSIVE
     * </pre>
     */
    private ClusterLinkSwitchoverMetadata.SwitchoverState mapSwitchoverState(
            ClusterLinkSwitchoverMetadata.SwitchoverType type, boolean isActive) {
        // A null type throws a NullPointerException from the enum switch.
        switch (type) {
            case REVERSE:
                return isActive
                    ? ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_ACTIVE
                    : ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_PASSIVE;
            case FAILOVER:
                return isActive
                    ? ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_ACTIVE
                    : ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_INACTIVE;
            case RESTORE:
                return isActive
                    ? ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE
                    : ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_PASSIVE;
            // Unknown types map straight to the terminal ACTIVE or PASSIVE states instead of a
            // pending state.
            default:
                log.warn("Unknown switchover type: {}, mapping based on isActive={}", type, isActive);
                return isActive
                    ? ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE
                    : ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE;
        }
    }

    /**
     * Check if the currently stored switchover state equals the target state, or is the terminal
     * state that a pending target state leads to.
     */
    private boolean isAlreadyAtOrPastTarget(
            ClusterLinkSwitchoverMetadata.SwitchoverState currentState,
            ClusterLinkSwitchoverMetadata.SwitchoverState targetState) {
        if (currentState == targetState) {
            return true;
        }

        // A pending target counts as reached once its terminal state has been reached.
        switch (targetState) {
            case PENDING_ACTIVE:
                return currentState == ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE;
            case PENDING_PASSIVE:
                return currentState == ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE;
            case PENDING_INACTIVE:
                return currentState == ClusterLinkSwitchoverMetadata.SwitchoverState.INACTIVE;
            default:
                return false;
        }
    }
}
