/*
 * Defines the broker's access to cluster-link and mirror-topic metadata. Link coordination follows
 * leadership of link-metadata partitions, through onElection and onResignation. Reads come from
 * the metadata cache, by topic name or id. Changes to links, mirror states and switchover data go
 * out asynchronously, returning futures that complete when the change is done or fails.
 */
package kafka.server.link

import io.confluent.link.api.{ClusterLinkSwitchoverMetadata, MirrorTopic, MirrorTopicSwitchoverMetadata}
import kafka.server.link.ClusterLinkFactory.LinkCoordinatorListener
import org.apache.kafka.clients.admin.AlterClusterLinkOp
import org.apache.kafka.common.message.{AlterMirrorsRequestData, CreateClusterLinksRequestData}
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.requests.{AlterMirrorsResponse, CreateClusterLinksResponse}
import org.apache.kafka.common.{Node, TopicIdAndName, TopicPartition, Uuid}
import org.apache.kafka.metadata.MetadataCache

import java.util.Properties
import java.util.concurrent.CompletableFuture

/**
 * The broker's view of cluster links and mirror topics: link coordination, mirror topic states
 * read from metadata, and the changes sent to the controller.
 */
trait ClusterLinkMetadataManager {
  /**
   * This is the cache that the topic and mirror-state lookups below read from.
   */
  def metadataCache: MetadataCache

  def startup(): Unit
  def shutdown(): Unit

  /**
   * Maps a link name to the link-metadata partition that holds it; coordination of the link
   * follows leadership of that partition.
   */
  def linkNameToPartitionIdWithLock(linkName: String): Int
  /**
   * Called when this broker becomes leader of a link-metadata partition at the given epoch.
   */
  def onElection(partitionId: Int, leaderEpoch: Int): Unit
  /**
   * The epoch is optional on resignation, unlike on election.
   */
  def onResignation(partitionId: Int, leaderEpoch: Option[Int]): Unit
  def isLinkCoordinator(linkName: String): Boolean
  def isLinkCoordinatorInitialized(): Boolean
  def isLinkCoordinatorForMirrorTopic(topic: String): Boolean
  def linkCoordinator(linkName: String, listenerName: ListenerName): Option[Node]
  def register(listener: LinkCoordinatorListener): Unit
  def metadataTopicOwnedPartitionCount(): Int
  def maxLinkCountPerMetadataTopicPartition(): Int
  def ownedLinkMetadataPartitions(): Set[Int]
  def getClusterLinksWithOwnedLinkCoordinator(): Set[ClusterLinkData]
  def isBrokerOnline(brokerId: Int): Boolean

  /**
   * Switchover metadata and endpoint aliases are addressed by switchover pair id and generation.
   * Deletion and alias removal need only those two values, not the full record.
   */
  def deleteSwitchoverMetadata(linkId: Uuid, switchoverPairId: String, generation: Long): CompletableFuture[Void]
  def createSwitchoverMetadata(linkId: Uuid,
                               switchoverTimestamp: Long,
                               switchoverState: ClusterLinkSwitchoverMetadata.SwitchoverState,
                               switchoverPairId: String,
                               generation: Long): CompletableFuture[Void]
  def addEndpointAliases(switchoverPairId: String,
                         generation: Long,
                         memberId: String,
                         drEndpoints: java.util.Map[String, String]): CompletableFuture[Void]
  def removeEndpointAliases(switchoverPairId: String, generation: Long): CompletableFuture[Void]
  /** The topics a switchover of the tenant concerns: every topic of the tenant in the image. */
  def switchoverTopics(tenantPrefix: String): Set[TopicIdAndName] = getAllTopicsInCluster().filter(_.name.startsWith(tenantPrefix))

  def mirrorTopic(topic: String): Option[MirrorTopic]
  /**
   * The lookups come in overloads: by link id, by topic ids or by no filter, each keyed by
   * TopicIdAndName, and by topic names keyed by name alone.
   */
  def mirrorTopicStatesFromMetadataCache(linkId: Uuid): collection.Map[TopicIdAndName, ClusterLinkTopicState]
  def mirrorTopicStatesWithTopicIdAndNameFromMetadataCache(topicIds: Set[Uuid]): collection.Map[TopicIdAndName, ClusterLinkTopicState]
  def mirrorTopicStatesFromMetadataCache(topics: Set[String]): collection.Map[String, ClusterLinkTopicState]
  def mirrorTopicStatesFromMetadataCache(): collection.Map[TopicIdAndName, ClusterLinkTopicState]
  /**
   * None when the id is not known to the cache.
   */
  def topicName(topicId: Uuid): Option[String]
  def getAllTopicsInCluster(): Set[TopicIdAndName]
  /**
   * None when the topic is unknown; the count is a boxed Java Integer.
   */
  def numPartitions(topic: String): Option[Integer]
  /**
   * Overloaded by topic name and by topic id.
   */
  def topicPartitions(topicName: String): Set[TopicPartition]
  def topicPartitions(topicId: Uuid): Set[TopicPartition]
  def hasTopic(topic: String): Boolean
  def getTopicConfig(topic: String): Properties

  /**
   * The updater gets the current state and returns the new one, or None to change nothing.
   */
  def alterMirrorTopicState(topic: String,
                            stateUpdater: ClusterLinkTopicState => Option[ClusterLinkTopicState],
                            validateOnly: Boolean,
                            failIfNotMirror: Boolean = true,
                            isConvertToPendingMirror: Boolean = false,
                            sourceTopicName: String = "",
                            expectedLocalTopicId: Uuid = Uuid.ZERO_UUID): Unit

  /**
   * Every argument except linkId has a default, so a caller passes only the fields it sets. The
   * defaults are -1, UNKNOWN, "unchanged" or an empty string.
   */
  def alterClusterLink(linkId: Uuid,
                       alterClusterLinkOp: AlterClusterLinkOp = AlterClusterLinkOp.UPDATE,
                       switchoverType: ClusterLinkSwitchoverMetadata.SwitchoverType = ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
                       switchoverTimestamp: Long = -1,
                       switchoverState: ClusterLinkSwitchoverMetadata.SwitchoverState = ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN,
                       errorCode: Short = -1,
                       errorMessage: String = "unchanged",
                       controlPlaneTimestamp: Long = -1,
                       switchoverPairId: String = "",
                       generation: Long = -1): CompletableFuture[Void]
  def createClusterLinks(createClusterLinksRequestData: CreateClusterLinksRequestData): CompletableFuture[CreateClusterLinksResponse]
  /**
   * Returns nothing, unlike clusterLinkExists, which answers with a Boolean.
   */
  def ensureClusterLinkExists(linkId: Uuid): Unit
  def clusterLinkExists(linkId: Uuid): Boolean
  def getClusterLinkData(linkName: String): Option[ClusterLinkData]
  def getClusterLinkData(linkId: Uuid): Option[ClusterLinkData]
  def clusterLinkSwitchoverMetadata(linkId: Uuid): Option[ClusterLinkSwitchoverMetadata]
  def getClusterLinkConfigProps(linkId: Uuid): Properties
  /**
   * Takes the new switchover metadata of many mirror topics at once and completes with the
   * controller's AlterMirrors response.
   */
  def updateMirrorTopicSwitchoverMetadata(values: collection.Map[TopicIdAndName, MirrorTopicSwitchoverMetadata]): CompletableFuture[AlterMirrorsResponse]
  /**
   * Truncate-and-restore goes out as an AlterMirrors request bounded by timeoutMs.
   */
  def truncateAndRestore(alterMirrorsRequestData: AlterMirrorsRequestData, timeoutMs: Int): CompletableFuture[AlterMirrorsResponse]
}
