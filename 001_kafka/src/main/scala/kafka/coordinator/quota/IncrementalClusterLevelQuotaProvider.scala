package kafka.coordinator.quota

import java.util

import org.apache.kafka.server.quota.ClientQuotaType

/**
 * A cluster-level quota of one type and the elastic capacity units (eCKU) it stands for.
 */
case class ClusterLevelQuota(quota: Double, eCKU: Double, updateTimeNs: Long, saturatedTimeNs: Long)

/**
 * The quota state persisted between rounds, keyed by the quota type's string form: the total quota and the
 * last update and saturation times. A type with no recorded time reads as the current time.
 */
case class QuotaEntry(totalQuotas: collection.Map[String, Double],
                      quotaUpdateTimesNs: collection.Map[String, Long],
                      saturatedTimesNs: collection.Map[String, Long]) {
  def lastQuotaUpdateTimeNs(quotaType: String, currentTimeNs: Long): Long =
    quotaUpdateTimesNs.getOrElse(quotaType, currentTimeNs)

  def lastSaturatedTimeNs(quotaType: String, currentTimeNs: Long): Long =
    saturatedTimesNs.getOrElse(quotaType, currentTimeNs)
}

/**
 * Computes the next cluster-level quota of a type from the previous total and its update and saturation times.
 */
trait IncrementalClusterLevelQuotaProvider {
  def clusterLevelQuota(quotaType: ClientQuotaType,
                        metricTags: util.Map[String, String],
                        totalQuota: Option[Double],
                        lastQuotaUpdateTimeNs: Long,
                        lastSaturatedTimeNs: Long,
                        currentTimeNs: Long): ClusterLevelQuota
}
