// Stand-in for the link coordinator of a KRaft broker (which link-metadata partitions this broker
// leads, and so which links it coordinates) and for the manager of cluster-link records in the
// metadata log, which the served controller does not keep.
package kafka.server.link

import io.confluent.link.api.ClusterLinkSwitchoverMetadata
import kafka.server.KafkaConfig
import kafka.server.link.ClusterLinkFactory.LinkCoordinatorListener
import org.apache.kafka.clients.admin.{Admin, AlterClusterLinkOp}
import org.apache.kafka.common.{Node, Uuid}
import org.apache.kafka.common.errors.InvalidRequestException
import org.apache.kafka.common.message.CreateClusterLinksRequestData
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.requests.CreateClusterLinksResponse
import org.apache.kafka.common.utils.Utils
import org.apache.kafka.metadata.{KRaftImageMetadataCache, MetadataCache}
import org.apache.kafka.server.authorizer.AuthorizerServerInfo
import org.apache.kafka.server.common.NodeToControllerChannelManager

import java.util.Properties
import java.util.concurrent.{CompletableFuture, ConcurrentHashMap}
import scala.jdk.CollectionConverters._

class K1LinkCoordinatorManager(brokerConfig: KafkaConfig,
                               scheduler: ClusterLinkScheduler,
                               metadataCache: KRaftImageMetadataCache,
                               localAdminFactory: () => Admin,
                               serverInfo: AuthorizerServerInfo,
                               resolver: ClusterLinkCoordinatorEndpointResolver) extends LinkCoordinatorManager {
  private val partitionCount = 50
  private val owned = ConcurrentHashMap.newKeySet[Int]()
  private val listeners = ConcurrentHashMap.newKeySet[LinkCoordinatorListener]()
  @volatile private var initialized = false

  def startup(): Unit = initialized = true
  def shutdown(): Unit = initialized = false
  def isLinkCoordinatorInitialized: Boolean = initialized
  def linkNameToPartitionIdWithLock(linkName: String): Int = Utils.abs(linkName.hashCode) % partitionCount
  def onElection(partitionId: Int, leaderEpoch: Int): Unit = owned.add(partitionId)
  def onResignation(partitionId: Int, leaderEpoch: Option[Int]): Unit = owned.remove(partitionId)
  def isLinkCoordinator(linkName: String): Boolean = owned.contains(linkNameToPartitionIdWithLock(linkName))
  def linkCoordinator(linkName: String, listenerName: ListenerName): Option[Node] =
    resolver.getPartitionEndpoint(linkNameToPartitionIdWithLock(linkName), listenerName).get()
  def register(listener: LinkCoordinatorListener): Unit = listeners.add(listener)
  def metadataTopicOwnedPartitionCount: Int = owned.size
  def maxLinkCountPerMetadataTopicPartition: Int = Int.MaxValue
  def ownedLinkMetadataPartitions(): Set[Int] = owned.asScala.toSet
  def getClusterLinksWithOwnedLinkCoordinator(): Set[ClusterLinkData] = Set.empty
}

/**
 * Keeps no link records: lookups find no link and changes fail.
 */
class KRaftLinkMetadataManager(brokerConfig: KafkaConfig,
                               metadataCache: MetadataCache,
                               controllerChannelManager: NodeToControllerChannelManager,
                               serverInfo: AuthorizerServerInfo) {
  private def unsupported[T]: CompletableFuture[T] =
    CompletableFuture.failedFuture(new UnsupportedOperationException("Cluster link records are not kept"))

  def deleteSwitchoverMetadata(linkId: Uuid, switchoverPairId: String, generation: Long): CompletableFuture[Void] = unsupported
  def createSwitchoverMetadata(linkId: Uuid, switchoverTimestamp: Long, switchoverState: ClusterLinkSwitchoverMetadata.SwitchoverState,
                               switchoverPairId: String, generation: Long): CompletableFuture[Void] = unsupported
  def addEndpointAliases(switchoverPairId: String, generation: Long, memberId: String,
                         drEndpoints: java.util.Map[String, String]): CompletableFuture[Void] = unsupported
  def removeEndpointAliases(switchoverPairId: String, generation: Long): CompletableFuture[Void] = unsupported
  def alterClusterLink(linkId: Uuid, alterClusterLinkOp: AlterClusterLinkOp, switchoverType: ClusterLinkSwitchoverMetadata.SwitchoverType,
                       switchoverTimestamp: Long, switchoverState: ClusterLinkSwitchoverMetadata.SwitchoverState, errorCode: Short,
                       errorMessage: String, controlPlaneTimestamp: Long, switchoverPairId: String,
                       generation: Long): CompletableFuture[Void] = unsupported
  def createClusterLinks(data: CreateClusterLinksRequestData): CompletableFuture[CreateClusterLinksResponse] = unsupported
  def ensureClusterLinkExists(linkId: Uuid): Unit = throw new InvalidRequestException(s"Cluster link $linkId does not exist")
  def clusterLinkExists(linkId: Uuid): Boolean = false
  def getClusterLinkData(linkName: String): Option[ClusterLinkData] = None
  def getClusterLinkData(linkId: Uuid): Option[ClusterLinkData] = None
  def clusterLinkSwitchoverMetadata(linkId: Uuid): Option[ClusterLinkSwitchoverMetadata] = None
  def getClusterLinkConfigProps(linkId: Uuid): Properties = new Properties()
}
