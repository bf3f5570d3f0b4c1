package kafka.server

/**
 * Takes the time cluster-link requests use, by kind of use.
 */
trait ClusterLinkRequestQuota {
  def record(value: BigDecimal, usageType: LinkRequestQuotaUsageType): Unit
}

sealed trait LinkRequestQuotaUsageType

object LinkRequestQuotaUsageType {
  case object Fetcher extends LinkRequestQuotaUsageType
}

/**
 * A quota without a bound: it records nothing.
 */
object UnboundedClusterLinkRequestQuota extends ClusterLinkRequestQuota {
  override def record(value: BigDecimal, usageType: LinkRequestQuotaUsageType): Unit = {}
}
