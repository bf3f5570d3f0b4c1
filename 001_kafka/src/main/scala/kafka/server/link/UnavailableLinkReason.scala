package kafka.server.link

import org.apache.kafka.common.ClusterLinkError

/**
 * Why a cluster link failed.
 */
trait FailedLinkReason {
  def name: String
}

/**
 * A kind of error that makes a cluster link unavailable, with the message shown for a link.
 */
trait UnavailableLinkError {
  def name: String
  def clusterLinkError: ClusterLinkError
  def errorMessage(connectionDesc: UnavailableLinkReason.LinkConnectionDescription): String
}

object UnavailableLinkReason {
  /**
   * Why one link is unavailable.
   */
  abstract class AbstractUnavailableLinkReason {
    def errorMessage: String
  }

  /**
   * The remote side of a link as an error message names it.
   */
  case class LinkConnectionDescription(remoteMode: String, bootstrap: String)

  def linkConnectionDescription(config: ClusterLinkConfig): LinkConnectionDescription =
    LinkConnectionDescription(config.remoteMode, config.bootstrapServers)
}
