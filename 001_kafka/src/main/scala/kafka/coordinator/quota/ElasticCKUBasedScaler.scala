package kafka.coordinator.quota

import java.util

import org.apache.kafka.server.quota.ClientQuotaType

import scala.collection.mutable

/**
 * Computes quotas and cluster-level quotas using given IncrementalClusterLevelQuotaProvider
 * @param clusterLevelQuotaProvider
 */
class ElasticCKUBasedScaler(clusterLevelQuotaProvider: IncrementalClusterLevelQuotaProvider) {
  private val quotasByType = mutable.Map.empty[ClientQuotaType, ClusterLevelQuota]
  /**
   * The -1 start means no quota has been computed since the last initialize; the first computed
   * eCKU of -1 or more replaces it.
   */
  private var maxObservedECKU: Double = -1

  /**
   * Initialize the underlying const and quotas
   */
  def initialize(): Unit = {
    // Both are reset together so a max from an earlier round never scales new quotas.
    quotasByType.clear()
    maxObservedECKU = -1
  }

  /**
   * Computes and stores cluster-level quota for given quota metadata
   * @param quotaType
   * @param metricTags
   * @param quotaEntry
   * @param currentTimeNs
   */
  def computeAndStoreClusterLevelQuota(quotaType: ClientQuotaType,
                                       metricTags: util.Map[String, String],
                                       quotaEntry: QuotaEntry,
                                       currentTimeNs: Long): Unit = {
    val computedQuota = clusterLevelQuotaProvider.clusterLevelQuota(quotaType,
      metricTags,
      quotaEntry.totalQuotas.get(quotaType.toString),
      quotaEntry.lastQuotaUpdateTimeNs(quotaType.toString, currentTimeNs),
      quotaEntry.lastSaturatedTimeNs(quotaType.toString, currentTimeNs),
      currentTimeNs)

    // The max only grows until initialize, so a later, lower eCKU for the same type does not lower
    // it.
    maxObservedECKU = maxObservedECKU.max(computedQuota.eCKU)
    // This replaces any earlier quota for the type, but the max still holds that earlier entry's
    // eCKU.
    quotasByType.put(quotaType, computedQuota)
  }

  /**
   * Returns scaled quota for given quota type
   *
   * If both the current qECKU and the max observed qECKU across all quotas are non zero,
   * it scales the quota using the cross-quota max qECKU.
   * Otherwise, returns current quota
   *
   * @param quotaType
   * @return Some(quota) if quota exists,
   *         None otherwise
   */
  def getScaledQuota(quotaType: ClientQuotaType): Option[Double] = {
    // None only when no quota was stored for this type since initialize.
    quotasByType.get(quotaType).map(quota => {
      // If either the quota-type-specific qECKU or the max-observed qECKU is zero,
      // fall back to the original quota value.
      if (quota.eCKU == 0 || maxObservedECKU == 0) {
        // A zero eCKU would divide by zero, and a zero max would scale the quota to zero.
        quota.quota
      } else {
        // Scale the quota based on max observed qECKU
        // scaledQuota = currentQuota/currentQuotaQECKU * maxObservedQECKU
        quota.quota / quota.eCKU * maxObservedECKU
      }
    })
  }

  /**
   * @return scaled quota of a given type.
   * Scaled quota is proportional to the max eCKU across all quotas. It is
   * computed using the formula quota / eCKU * maxObservedECKU.
   * @throws IllegalArgumentException if no quota exists for the given quota type.
   */
  def getScaledQuotaOrElseThrow(quotaType: ClientQuotaType): Double = {
    val scaledQuota: Option[Double] = getScaledQuota(quotaType)
    if (scaledQuota.isEmpty) {
      throw new IllegalArgumentException(
        s"Quota for type '$quotaType' has not been computed. Please call computeAndStoreClusterLevelQuota for this type first.")
    }
    scaledQuota.get
  }

  /**
   * Returns quota update times
   *
   * @return map from quota type to update time in nanoseconds
   */
  def quotaUpdateTimeNs: collection.Map[String, Long] = {
    // Keys are the type's string form, matching the keys read from QuotaEntry.
    quotasByType.map {
      case (quotaType, clusterLevelQuota) => quotaType.toString -> clusterLevelQuota.updateTimeNs
    }
  }

  /**
   * Returns quota saturation times
   *
   * @return map from quota type to quota saturation time in nanoseconds
   */
  def saturatedTimeNs: collection.Map[String, Long] = {
    quotasByType.map {
      case (quotaType, clusterLevelQuota) => quotaType.toString -> clusterLevelQuota.saturatedTimeNs
    }
  }
}
