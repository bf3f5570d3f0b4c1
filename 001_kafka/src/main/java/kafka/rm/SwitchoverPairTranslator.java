/*
 * Turns one switchover pair received from RM into a SwitchoverInfo, or into a Failed result that
 * holds a readable reason. It never throws for the rejections it checks. translate checks, in
 * order, that the pair is non-null, that its member ID is one of this tenant's logical cluster
 * IDs, that a cluster link points at the pair's remote cluster ID, and that the failover type
 * string is known. The first check that fails stops translation, and its reason is logged and
 * returned. switchoverTopicNames is a separate static lookup that collects topic names under a
 * cluster's tenant prefix.
 */
package kafka.rm;

import com.google.protobuf.util.Timestamps;
import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;

import io.confluent.link.api.ClusterLinkSwitchoverMetadata;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kafka.server.link.ClusterLinkMetadataManager;

import org.apache.kafka.common.TopicIdAndName;
import org.apache.kafka.metadata.KRaftImageMetadataCache;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.jdk.javaapi.CollectionConverters;

/**
 * Translates RM-facing {@link InternalSwitchoverPair} objects into CC-native
 * {@link SwitchoverInfo} objects.
 */
class SwitchoverPairTranslator {

  private static final Logger log = LoggerFactory.getLogger(SwitchoverPairTranslator.class);

  private final ClusterLinkMetadataManager metadataManager;
  private final MultiTenantMetadata multiTenantMetadata;

  SwitchoverPairTranslator(ClusterLinkMetadataManager metadataManager,
                           MultiTenantMetadata multiTenantMetadata) {
    this.metadataManager = metadataManager;
    this.multiTenantMetadata = multiTenantMetadata;
  }

  /**
   * There are only two outcomes, so callers can switch over them exhaustively, and a failure
   * always carries its reason instead of an exception.
   */
  sealed interface TranslationResult permits Translated, Failed {}

  record Translated(SwitchoverInfo info) implements TranslationResult {}

  record Failed(String reason) implements TranslationResult {}

  /**
   * Translates an RM-facing {@link InternalSwitchoverPair} into CC-native
   * {@link SwitchoverInfo}.
   */
  TranslationResult translate(InternalSwitchoverPair pair) {
    // Checked before any getter is called on the pair.
    if (pair == null) {
      log.warn("Received null InternalSwitchoverPair");
      return new Failed("Received a null switchover pair");
    }

    // The member ID is treated as the local logical cluster ID. If the set of known IDs does not
    // contain it, translation stops, and the reason lists the known IDs to help diagnosis.
    String localClusterId = pair.getSpec().getMember().getMemberId();

    if (!multiTenantMetadata.logicalClusterIds().contains(localClusterId)) {
      String reason = "Switchover pair does not belong to this cluster: "
          + "localClusterId=" + localClusterId
          + ", knownClusterIds=" + multiTenantMetadata.logicalClusterIds();
      log.error(reason);
      return new Failed(reason);
    }

    String remoteClusterId = pair.getSpec().getRemoteMemberId();

    // The link is matched by the remote cluster ID it points at, not by its name, so a link whose
    // remote ID differs yields Failed even if it exists.
    Optional<String> matchingLinkName = findClusterLinkNameByRemoteClusterId(remoteClusterId);
    if (matchingLinkName.isEmpty()) {
      String reason = "Could not find a cluster link matching remote cluster ID "
          + remoteClusterId + " for local cluster " + localClusterId
          + " (a link may exist on the tenant but does not match the expected remote cluster ID)";
      log.error(reason);
      return new Failed(reason);
    }

    // For example, "UNCLEAN" gives FAILOVER and "CLEAN" gives REVERSE. A string outside the mapped
    // set gives an empty Optional, which becomes Failed here.
    Optional<ClusterLinkSwitchoverMetadata.SwitchoverType> switchoverType =
        concludeSwitchoverType(pair.getSpec().getFailoverType());
    if (switchoverType.isEmpty()) {
      String reason = "Unknown switchover/failover type '" + pair.getSpec().getFailoverType()
          + "' for switchover pair " + pair.getMetadata().getName();
      log.error(reason);
      return new Failed(reason);
    }

    // The protobuf Timestamp is reduced to epoch milliseconds, and the DR endpoint map from the
    // spec is passed straight through.
    return new Translated(new SwitchoverInfo(
        localClusterId,
        pair.getSpec().getMember().getIsActive(),
        matchingLinkName.get(),
        Timestamps.toMillis(pair.getMetadata().getLastUpdatedTimestamp()),
        switchoverType.get(),
        pair.getSpec().getSwitchoverPairId(),
        pair.getSpec().getGeneration(),
        pair.getSpec().getDrEndpointsMap()
    ));
  }

  /**
   * For example, "cluster-1" gives "cluster-1_". The trailing underscore keeps one ID from also
   * matching a longer ID that starts with it.
   */
  static String tenantPrefixFor(String clusterId) {
    return clusterId + "_";
  }

  /**
   * Returns the names of switchover topics for the given local cluster.
   */
  static Set<String> switchoverTopicNames(ClusterLinkMetadataManager metadataManager,
                                          String clusterId) {
    // The HashSet collapses any repeated topic names from the Scala collection.
    Set<String> names = new HashSet<>();
    for (TopicIdAndName topic : CollectionConverters.asJava(
        metadataManager.switchoverTopics(tenantPrefixFor(clusterId)))) {
      names.add(topic.name());
    }
    log.debug("Switchover topics for cluster {}: {}", clusterId, names);
    return names;
  }

  private Optional<String> findClusterLinkNameByRemoteClusterId(String remoteClusterId) {
    // The cast succeeds only when the manager's cache is a KRaftImageMetadataCache. Any other
    // cache type fails with ClassCastException.
    KRaftImageMetadataCache cache =
        (KRaftImageMetadataCache) metadataManager.metadataCache();
    return cache.clusterLinks().findLinkNameByRemoteClusterId(remoteClusterId);
  }

  /**
   * A switch on a null String throws NullPointerException, so callers must pass a non-null value.
   */
  static Optional<ClusterLinkSwitchoverMetadata.SwitchoverType> concludeSwitchoverType(
      String failoverType) {
    // unspecified failoverType is treated as UNKNOWN.
    return switch (failoverType) {
      case "UNCLEAN" -> Optional.of(ClusterLinkSwitchoverMetadata.SwitchoverType.FAILOVER);
      case "CLEAN" -> Optional.of(ClusterLinkSwitchoverMetadata.SwitchoverType.REVERSE);
      case "RESTORE" -> Optional.of(ClusterLinkSwitchoverMetadata.SwitchoverType.RESTORE);
      case "" -> Optional.of(ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN);
      // Any other string is logged and returned empty, and translate reports that as Failed.
      default -> {
        log.error("Unknown failover type: {}", failoverType);
        yield Optional.empty();
      }
    };
  }

  /**
   * Structured information about a single switchover metadata object.
   */
  public static class SwitchoverInfo {
    final String clusterId;
    final boolean isActive;
    final String clusterLinkName;
    /**
     * Epoch milliseconds taken from the pair's lastUpdatedTimestamp.
     */
    final Long controlPlaneTimestamp;
    final ClusterLinkSwitchoverMetadata.SwitchoverType switchoverType;
    final String switchoverPairId;
    /**
     * Copied from the pair's spec.generation, the value the status writer compares against
     * observedGeneration.
     */
    final long generation;
    final Map<String, String> drEndpoints;

    public SwitchoverInfo(
        String clusterId,
        boolean isActive,
        String clusterLinkName,
        Long controlPlaneTimestamp,
        ClusterLinkSwitchoverMetadata.SwitchoverType switchoverType,
        String switchoverPairId,
        long generation,
        Map<String, String> drEndpoints
    ) {
      this.clusterId = clusterId;
      this.isActive = isActive;
      this.clusterLinkName = clusterLinkName;
      this.controlPlaneTimestamp = controlPlaneTimestamp;
      this.switchoverType = switchoverType;
      this.switchoverPairId = switchoverPairId;
      this.generation = generation;
      this.drEndpoints = drEndpoints;
    }
  }
}
