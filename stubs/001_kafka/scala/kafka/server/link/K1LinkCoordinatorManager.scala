// Stand-in for the link coordinator of a KRaft broker (which link-metadata partitions this broker
// leads, and so which links it coordinates) and for the manager of cluster-link records in the
// metadata log, which the served controller does not keep: here the records are written straight
// into the metadata cache's image.
package kafka.server.link

import io.confluent.link.api.{ClusterLink, ClusterLinkSwitchoverMetadata}
import kafka.server.KafkaConfig
import kafka.server.link.ClusterLinkFactory.LinkCoordinatorListener
import org.apache.kafka.clients.admin.{Admin, AlterClusterLinkOp}
import org.apache.kafka.common.{Node, Uuid}
import org.apache.kafka.common.errors.{ApiException, ClusterLinkNotFoundException, InvalidRequestException, UnknownEndpointAliasException}
import org.apache.kafka.common.message.CreateClusterLinksRequestData
import org.apache.kafka.common.metadata.EndpointAliasRecord
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.requests.CreateClusterLinksResponse
import org.apache.kafka.common.utils.Utils
import org.apache.kafka.metadata.{KRaftImageMetadataCache, MetadataCache}
import org.apache.kafka.server.authorizer.AuthorizerServerInfo
import org.apache.kafka.server.common.{MetadataVersion, NodeToControllerChannelManager}

import java.util.Properties
import java.util.concurrent.{CompletableFuture, ConcurrentHashMap}
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._

class K1LinkCoordinatorManager(brokerConfig: KafkaConfig,
                               scheduler: ClusterLinkScheduler,
                               metadataCache: KRaftImageMetadataCache,
                               localAdminFactory: () => Admin,
                               serverInfo: AuthorizerServerInfo,
                               resolver: ClusterLinkCoordinatorEndpointResolver) extends LinkCoordinatorManager {
  private val partitionCount = 50
  private val owned = ConcurrentHashMap.newKeySet[Int]()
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
  def register(listener: LinkCoordinatorListener): Unit = {}
  def metadataTopicOwnedPartitionCount: Int = owned.size
  def maxLinkCountPerMetadataTopicPartition: Int = Int.MaxValue
  def ownedLinkMetadataPartitions(): Set[Int] = owned.asScala.toSet
  def getClusterLinksWithOwnedLinkCoordinator(): Set[ClusterLinkData] = Set.empty
}

/**
 * Applies the controller writes of link records at once to the link records and endpoint aliases
 * that the metadata cache's image shows (a KRaftImageMetadataCache). Links get into the image
 * through that cache, as their creation would put them there. In a switchover-metadata change, an
 * UNKNOWN type or state, error code -1, an empty pair id and generation -1 leave their field as it
 * is.
 */
class KRaftLinkMetadataManager(brokerConfig: KafkaConfig,
                               metadataCache: MetadataCache,
                               controllerChannelManager: NodeToControllerChannelManager,
                               serverInfo: AuthorizerServerInfo) {
  private def cache = metadataCache.asInstanceOf[KRaftImageMetadataCache]
  private def links = cache.clusterLinks
  private def unsupported[T]: CompletableFuture[T] =
    CompletableFuture.failedFuture(new UnsupportedOperationException("Cluster link records are not kept"))

  private def write(change: => Unit): CompletableFuture[Void] = synchronized {
    try {
      change
      CompletableFuture.completedFuture(null)
    } catch {
      case e: ApiException => CompletableFuture.failedFuture(e)
    }
  }

  private def setSwitchoverMetadata(linkId: Uuid, metadata: Option[ClusterLinkSwitchoverMetadata]): Unit = {
    val link = Option(links.linksById.get(linkId)).getOrElse(throw new ClusterLinkNotFoundException(s"Cluster link $linkId does not exist"))
    cache.setClusterLinks(links.`with`(link.withSwitchoverMetadata(metadata.toJava), links.config(linkId)))
  }

  def deleteSwitchoverMetadata(linkId: Uuid, switchoverPairId: String, generation: Long): CompletableFuture[Void] = write {
    if (clusterLinkSwitchoverMetadata(linkId).isEmpty)
      throw new InvalidRequestException("Trying to delete switchover metadata that does not exist.")
    setSwitchoverMetadata(linkId, None)
  }
  def createSwitchoverMetadata(linkId: Uuid, switchoverTimestamp: Long, switchoverState: ClusterLinkSwitchoverMetadata.SwitchoverState,
                               switchoverPairId: String, generation: Long): CompletableFuture[Void] = write {
    setSwitchoverMetadata(linkId, Some(new ClusterLinkSwitchoverMetadata(switchoverPairId, generation,
      ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, switchoverState, 0, "")))
  }
  def addEndpointAliases(switchoverPairId: String, generation: Long, memberId: String,
                         drEndpoints: java.util.Map[String, String]): CompletableFuture[Void] = write {
    cache.setEndpointAliases(cache.endpointAliases.`with`(
      new EndpointAliasRecord(switchoverPairId, generation, memberId, java.util.Map.copyOf(drEndpoints))))
  }
  def removeEndpointAliases(switchoverPairId: String, generation: Long): CompletableFuture[Void] = write {
    if (!cache.endpointAliases.endpointAliasesById.containsKey(switchoverPairId))
      throw new UnknownEndpointAliasException(s"No endpoint alias set exists for id=$switchoverPairId")
    cache.setEndpointAliases(cache.endpointAliases.without(switchoverPairId))
  }
  def alterClusterLink(linkId: Uuid, alterClusterLinkOp: AlterClusterLinkOp, switchoverType: ClusterLinkSwitchoverMetadata.SwitchoverType,
                       switchoverTimestamp: Long, switchoverState: ClusterLinkSwitchoverMetadata.SwitchoverState, errorCode: Short,
                       errorMessage: String, controlPlaneTimestamp: Long, switchoverPairId: String,
                       generation: Long): CompletableFuture[Void] = write {
    val current = clusterLinkSwitchoverMetadata(linkId)
    def value[T](given: T, unchanged: T, field: ClusterLinkSwitchoverMetadata => T, initial: T): T =
      if (given != unchanged) given else current.map(field).getOrElse(initial)
    setSwitchoverMetadata(linkId, Some(new ClusterLinkSwitchoverMetadata(
      value(switchoverPairId, "", _.switchoverPairId, ""),
      value(generation, -1L, _.generation, -1L),
      value(switchoverType, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, _.switchoverType, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN),
      value(switchoverState, ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN, _.switchoverState, ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN),
      value(errorCode, (-1).toShort, _.errorCode, 0.toShort),
      if (errorCode != -1) errorMessage else current.map(_.errorMessage).getOrElse(""))))
  }
  def createClusterLinks(data: CreateClusterLinksRequestData): CompletableFuture[CreateClusterLinksResponse] = unsupported
  def ensureClusterLinkExists(linkId: Uuid): Unit =
    if (!clusterLinkExists(linkId)) throw new InvalidRequestException(s"Cluster link $linkId does not exist")
  def clusterLinkExists(linkId: Uuid): Boolean = links.linksById.containsKey(linkId)
  def getClusterLinkData(linkName: String): Option[ClusterLinkData] = links.clusterLink(linkName).toScala.map(linkData)
  def getClusterLinkData(linkId: Uuid): Option[ClusterLinkData] = Option(links.linksById.get(linkId)).map(linkData)
  def clusterLinkSwitchoverMetadata(linkId: Uuid): Option[ClusterLinkSwitchoverMetadata] =
    Option(links.linksById.get(linkId)).flatMap(_.switchoverMetadata.toScala)
  def getClusterLinkConfigProps(linkId: Uuid): Properties = links.config(linkId)

  private def linkData(link: ClusterLink): ClusterLinkData = ClusterLinkData(link.linkName, link.linkId, link.tenantPrefix.toScala)
}

object KRaftLinkMetadataManager {
  /** The link records here are kept at every metadata version. */
  def isSwitchoverMetadataSupported(version: MetadataVersion): Boolean = true
}
