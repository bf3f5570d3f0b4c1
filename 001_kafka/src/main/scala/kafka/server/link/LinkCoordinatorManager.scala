package kafka.server.link

import kafka.server.link.ClusterLinkFactory.LinkCoordinatorListener
import org.apache.kafka.common.Node
import org.apache.kafka.common.network.ListenerName

/**
 * Which links this broker coordinates: each link belongs to a partition of the link-metadata
 * topic, and the broker leading that partition coordinates it.
 */
trait LinkCoordinatorManager {
  def startup(): Unit
  def shutdown(): Unit
  def isLinkCoordinatorInitialized: Boolean
  def linkNameToPartitionIdWithLock(linkName: String): Int
  def onElection(partitionId: Int, leaderEpoch: Int): Unit
  def onResignation(partitionId: Int, leaderEpoch: Option[Int]): Unit
  def isLinkCoordinator(linkName: String): Boolean
  def linkCoordinator(linkName: String, listenerName: ListenerName): Option[Node]
  def register(listener: LinkCoordinatorListener): Unit
  def metadataTopicOwnedPartitionCount: Int
  def maxLinkCountPerMetadataTopicPartition: Int
  def ownedLinkMetadataPartitions(): Set[Int]
  def getClusterLinksWithOwnedLinkCoordinator(): Set[ClusterLinkData]
}
