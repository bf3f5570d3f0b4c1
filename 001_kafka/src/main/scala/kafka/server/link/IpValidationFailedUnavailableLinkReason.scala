/*
 * Defines the IP-validation unavailable-link reason in two forms. A singleton carries the
 * cluster-link error code, the name and a message template. A case class holds a finished message
 * built through that template.
 */
package kafka.server.link

import kafka.server.link.UnavailableLinkReason.{AbstractUnavailableLinkReason, LinkConnectionDescription}
import org.apache.kafka.common.ClusterLinkError

case object IpValidationFailedUnavailableLinkReason extends UnavailableLinkError {
  override val clusterLinkError: ClusterLinkError = ClusterLinkError.IP_VALIDATION_FAILED_ERROR

  override val name = "ip_validation_failed"

  /**
   * Fills the template with the remote mode and bootstrap servers from the connection description.
   */
  override def errorMessage(connectionDesc: LinkConnectionDescription): String = {
      s"Connection to the resolved IP address of the ${connectionDesc.remoteMode} cluster's bootstrap server, " +
      s"${connectionDesc.bootstrap}, was rejected by cluster link IP validation. Please check the cluster link " +
      "networking configuration."
  }
}

case class IpValidationFailedUnavailableLinkReason(errorMessage: String) extends AbstractUnavailableLinkReason {
  /**
   * Builds the connection description from the link config, then formats it with the companion's
   * errorMessage.
   */
  def this(config: ClusterLinkConfig) =
    this(IpValidationFailedUnavailableLinkReason.errorMessage(UnavailableLinkReason.linkConnectionDescription(config)))
}
