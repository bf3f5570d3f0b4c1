/*
 * Implements the cluster-link metadata interface for K2 by forwarding each call to one of four
 * collaborators. Coordinator ownership, elections and lifecycle go to the LinkCoordinatorManager,
 * and link records and link creation go to the KRaftLinkMetadataManager. Topic and mirror lookups
 * read the K2KRaftMetadataCache, and mirror alterations go to the K2ControllerHandler.
 * Mirror-state maps are rebuilt from the cache on every call, keyed either by topic name or by
 * TopicIdAndName. Switchover, endpoint-alias and direct mirror-state edits are rejected, some
 * through failed futures and others by throwing at once.
 */
package kafka.server.link

import io.confluent.k2.kafka.{K2ControllerHandler, K2ControllerRequestContext}
import io.confluent.link.api.{ClusterLinkSwitchoverMetadata, MirrorTopic, MirrorTopicSwitchoverMetadata}

import java.util.Properties
import java.util.concurrent.{CompletableFuture, Executor}
import kafka.server.metadata.K2KRaftMetadataCache
import org.apache.kafka.clients.admin.AlterClusterLinkOp
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.message._
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.requests.{AlterMirrorsResponse, CreateClusterLinksResponse}
import org.apache.kafka.common.{Node, TopicIdAndName, TopicPartition, Uuid}
import org.apache.kafka.metadata.MetadataCache

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters.RichOptional

/**
 * The K2 version of ClusterLinkMetadataManager. Some of the methods are unsupported on K2 and will throw an exception.
 */
class K2ClusterLinkMetadataManager(metadataCache: K2KRaftMetadataCache,
                                   kRaftLinkMetadataManager: KRaftLinkMetadataManager,
                                   linkCoordinatorManager: LinkCoordinatorManager,
                                   controllerHandler: K2ControllerHandler,
                                   executor: Executor
                                  ) extends ClusterLinkMetadataManager with kafka.utils.Logging {
  /**
   * Lifecycle is owned by the coordinator manager, so startup and shutdown here only forward to
   * it.
   */
  override def startup(): Unit = linkCoordinatorManager.startup()

  /**
   * Coordinator questions (partition mapping, elections, ownership) are answered entirely by the
   * coordinator manager.
   */
  override def linkNameToPartitionIdWithLock(linkName: String): Int = linkCoordinatorManager.linkNameToPartitionIdWithLock(linkName)

  override def onElection(partitionId: Int, leaderEpoch: Int): Unit = linkCoordinatorManager.onElection(partitionId, leaderEpoch)

  override def onResignation(partitionId: Int, leaderEpoch: Option[Int]): Unit = linkCoordinatorManager.onResignation(partitionId, leaderEpoch)

  override def isLinkCoordinator(linkName: String): Boolean = linkCoordinatorManager.isLinkCoordinator(linkName)

  override def isLinkCoordinatorInitialized(): Boolean = linkCoordinatorManager.isLinkCoordinatorInitialized

  /**
   * Returns false when the coordinator is not initialized, without looking at the cache. Otherwise
   * a topic counts as a mirror only if the cache holds mirror state for it, and the answer depends
   * on whether this node coordinates that mirror's link. Example: topic "t" mirrored over link "L"
   * gives isLinkCoordinator("L"), while a plain topic gives false.
   */
  override def isLinkCoordinatorForMirrorTopic(topic: String): Boolean = {
    if (!linkCoordinatorManager.isLinkCoordinatorInitialized) {
      false
    } else {
      // This is a mirror topic if we have data for it cached locally.
      mirrorTopicStatesFromMetadataCache(Set(topic)).get(topic) match {
        case Some(ctls) => isLinkCoordinator(ctls.linkName)
        case None => false
      }
    }
  }

  override def linkCoordinator(linkName: String, listenerName: ListenerName): Option[Node] =
    linkCoordinatorManager.linkCoordinator(linkName, listenerName)

  /**
   * The rejection is reported through an already-failed future rather than a throw, so callers see
   * it when they join or compose the result.
   */
  override def deleteSwitchoverMetadata(linkId: Uuid, switchoverPairId: String, generation: Long): CompletableFuture[Void] =
    CompletableFuture.failedFuture(new UnsupportedOperationException("Not supported on K2."))

  override def createSwitchoverMetadata(linkId: Uuid,
                                        switchoverTimestamp: Long,
                                        switchoverState: ClusterLinkSwitchoverMetadata.SwitchoverState,
                                        switchoverPairId: String,
                                        generation: Long): CompletableFuture[Void] =
    CompletableFuture.failedFuture(new UnsupportedOperationException("Not supported on K2."))

  override def addEndpointAliases(switchoverPairId: String,
                                  generation: Long,
                                  memberId: String,
                                  drEndpoints: java.util.Map[String, String]): CompletableFuture[Void] =
    CompletableFuture.failedFuture(new UnsupportedOperationException("Not supported on K2."))

  override def removeEndpointAliases(switchoverPairId: String, generation: Long): CompletableFuture[Void] =
    CompletableFuture.failedFuture(new UnsupportedOperationException("Not supported on K2."))

  /**
   * Liveness comes only from the metadata cache's view of alive brokers.
   */
  override def isBrokerOnline(brokerId: Int): Boolean = {
    metadataCache.hasAliveBroker(brokerId)
  }

  override def shutdown(): Unit = linkCoordinatorManager.shutdown()
  override def register(listener: ClusterLinkFactory.LinkCoordinatorListener): Unit = linkCoordinatorManager.register(listener)
  override def metadataTopicOwnedPartitionCount(): Int = linkCoordinatorManager.metadataTopicOwnedPartitionCount
  override def maxLinkCountPerMetadataTopicPartition(): Int = linkCoordinatorManager.maxLinkCountPerMetadataTopicPartition

  /**
   * Yields None when the cache has no mirror state for the topic, which includes topics that do
   * not exist.
   */
  override def mirrorTopic(topic: String): Option[MirrorTopic] = metadataCache.mirrorTopicState(topic).toScala

  /**
   * With Some(ids), each id is turned into a name and then into mirror state, and ids that are
   * unknown or not mirrors are dropped silently. With None, every mirror in the cache is returned.
   * Keys use the mirror's own id and name. Example: Some(Set(a, b)) where only a is a mirrored
   * topic gives a one-entry map, and Some(empty) gives an empty map rather than all mirrors.
   */
  private def mirrorTopicStatesByTopicId(topicIdsOpt: Option[Set[Uuid]]): scala.collection.Map[TopicIdAndName, ClusterLinkTopicState] = {
    val mirrors: Set[MirrorTopic] = topicIdsOpt match {
      case Some(topicIds) =>
        // The id-to-name map is fetched once before the loop, and Option wraps the Java get so a
        // missing id becomes None instead of null.
        val idToName = metadataCache.topicIdsToNames()
        topicIds.flatMap { id =>
          Option(idToName.get(id)).flatMap(name => mirrorTopic(name))
        }

      case None => metadataCache.mirrors()
    }

    mirrors.map { mirror =>
      new TopicIdAndName(mirror.topicId(), mirror.topicName()) -> ClusterLinkTopicState(mirror)
    }.toMap
  }

  /**
   * Name-keyed counterpart of the id lookup, with the same rules. Some(topics) keeps only the
   * names that resolve to mirror state, while None returns every mirror in the cache, so an empty
   * set and None give very different results.
   */
  private def mirrorTopicStates(topicsOpt: Option[Set[String]]): scala.collection.Map[String, ClusterLinkTopicState] = {
    val mirrors: Set[MirrorTopic] = topicsOpt match {
      case Some(topics) => topics.flatMap(t => mirrorTopic(t))
      case None => metadataCache.mirrors()
    }
    mirrors.map { mirror =>
      mirror.topicName() -> ClusterLinkTopicState(mirror)
    }.toMap
  }

  /**
   * Collects the mirrors of one link. The key's id comes from the cache map's key rather than from
   * the MirrorTopic, and the mutable buffer is copied to an immutable map before returning.
   */
  private def mirrorTopicStates(linkId: Uuid): scala.collection.Map[TopicIdAndName, ClusterLinkTopicState] = {
    val mirrors: java.util.Map[Uuid, MirrorTopic] = metadataCache.getTopicIdToMirrors(linkId)
    val result = mutable.Map[TopicIdAndName, ClusterLinkTopicState]()
    mirrors.entrySet().forEach { entry =>
      val topicId = entry.getKey
      val mirror = entry.getValue
      result.put(new TopicIdAndName(topicId, mirror.topicName()), ClusterLinkTopicState(mirror))
    }
    result.toMap
  }

  override def getClusterLinksWithOwnedLinkCoordinator(): scala.collection.immutable.Set[ClusterLinkData] = linkCoordinatorManager.getClusterLinksWithOwnedLinkCoordinator()

  /**
   * The public overloads only pick which private builder to use and what filter to pass.
   */
  override def mirrorTopicStatesFromMetadataCache(linkId: Uuid):  scala.collection.Map[TopicIdAndName, ClusterLinkTopicState] = mirrorTopicStates(linkId)

  override def topicName(topicId: Uuid): Option[String] = metadataCache.getTopicName(topicId).toScala

  override def mirrorTopicStatesWithTopicIdAndNameFromMetadataCache(topicIds: Set[Uuid]): scala.collection.Map[TopicIdAndName, ClusterLinkTopicState]
  = mirrorTopicStatesByTopicId(Some(topicIds))

  override def mirrorTopicStatesFromMetadataCache(topics: Set[String]): scala.collection.Map[String, ClusterLinkTopicState] = mirrorTopicStates(Some(topics))

  /**
   * Passing None selects every mirror topic in the cache, keyed by TopicIdAndName.
   */
  override def mirrorTopicStatesFromMetadataCache(): scala.collection.Map[TopicIdAndName, ClusterLinkTopicState] = mirrorTopicStatesByTopicId(None)

  /**
   * Covers every topic the cache knows, mirrored or not, built from the id-to-name map.
   */
  override def getAllTopicsInCluster(): scala.collection.immutable.Set[TopicIdAndName] = {
    metadataCache.topicIdsToNames().asScala
      .map { case (id, name) => new TopicIdAndName(id, name) }.toSet
  }

  override def numPartitions(topic: String): Option[Integer] = metadataCache.numPartitions(topic).toScala

  /**
   * Gets the set of topic partitions from the MetadataCache
   */
  override def topicPartitions(topicName: String): scala.collection.immutable.Set[TopicPartition] =
    // Converts the cache's Java set into an immutable Scala set for callers.
    metadataCache.getTopicPartitions(topicName).asScala.toSet

  override def topicPartitions(topicId: Uuid): scala.collection.immutable.Set[TopicPartition] =
    metadataCache.getTopicPartitions(topicId).asScala.toSet

  override def hasTopic(topic: String): Boolean = metadataCache.contains(topic)

  /**
   * Existence checks, link data and link config all come from the KRaft link manager, not from the
   * metadata cache.
   */
  override def ensureClusterLinkExists(linkId: Uuid): Unit = kRaftLinkMetadataManager.ensureClusterLinkExists(linkId)

  override def clusterLinkExists(linkId: Uuid): Boolean = {
    kRaftLinkMetadataManager.clusterLinkExists(linkId)
  }

  override def getClusterLinkData(linkName: String): Option[ClusterLinkData] = kRaftLinkMetadataManager.getClusterLinkData(linkName)

  override def getClusterLinkData(linkId: Uuid): Option[ClusterLinkData] = kRaftLinkMetadataManager.getClusterLinkData(linkId)

  /**
   * Switchover metadata is never available here, so this is always None.
   */
  override def clusterLinkSwitchoverMetadata(linkId: Uuid): Option[ClusterLinkSwitchoverMetadata] = None

  override def getClusterLinkConfigProps(linkId: Uuid): Properties = {
    kRaftLinkMetadataManager.getClusterLinkConfigProps(linkId)
  }

  /**
   * Topic configs are read as a TOPIC ConfigResource from the metadata cache.
   */
  override def getTopicConfig(topic: String): Properties = metadataCache.config(new ConfigResource(ConfigResource.Type.TOPIC, topic))

  /**
   * Alters a mirror state. Not supported on K2, so this always throws an exception.
   */
  override def alterMirrorTopicState(topic: String,
                                     stateUpdater: ClusterLinkTopicState => Option[ClusterLinkTopicState],
                                     validateOnly: Boolean,
                                     failIfNotMirror: Boolean = true,
                                     isConvertToPendingMirror: Boolean = false,
                                     sourceTopicName: String = "",
                                     expectedLocalTopicId: Uuid = Uuid.ZERO_UUID): Unit =
    // Unlike the future-returning operations, this throws synchronously, so it fails the caller's
    // thread whatever arguments are given.
    throw new UnsupportedOperationException("Not supported on K2.")

  override def alterClusterLink(linkId: Uuid,
                                alterClusterLinkOp: AlterClusterLinkOp = AlterClusterLinkOp.UPDATE,
                                switchoverType: ClusterLinkSwitchoverMetadata.SwitchoverType = ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
                                switchoverTimestamp: Long = -1L,
                                switchoverState: ClusterLinkSwitchoverMetadata.SwitchoverState = ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN,
                                errorCode: Short = -1,
                                errorMessage: String = "unchanged",
                                controlPlaneTimestamp: Long = -1L,
                                switchoverPairId: String = "",
                                generation: Long = -1L): CompletableFuture[Void]= {
    CompletableFuture.failedFuture(new UnsupportedOperationException("Not supported on K2."))
  }

  /**
   * Link creation is delegated whole, and its future comes straight from the KRaft manager.
   */
  override def createClusterLinks(createClusterLinksRequestData: CreateClusterLinksRequestData): CompletableFuture[CreateClusterLinksResponse] =
    kRaftLinkMetadataManager.createClusterLinks(createClusterLinksRequestData)

  override def ownedLinkMetadataPartitions(): Set[Int] =linkCoordinatorManager.ownedLinkMetadataPartitions()

  /**
   * Sends the request's mirror operations and validateOnly flag to the controller handler under a
   * fixed request context. The handler's completion runs on the supplied executor and settles a
   * fresh CompletableFuture that is returned to the caller.
   */
  override def truncateAndRestore(alterMirrorsRequestData: AlterMirrorsRequestData, timeoutMs: Int): CompletableFuture[AlterMirrorsResponse] = {
    val result = new CompletableFuture[AlterMirrorsResponse]
    controllerHandler.alterMirrors(
      new K2ControllerRequestContext(Uuid.ZERO_UUID),
      alterMirrorsRequestData.mirrorOperations(),
      alterMirrorsRequestData.validateOnly).whenCompleteAsyncRaw((handlerResults, throwable) => {
      // A non-null throwable is passed through unchanged, and the handler's results are not
      // examined in that case.
      if (throwable != null) {
        result.completeExceptionally(throwable)
      } else {
        // On success the handler's per-mirror results become the response body exactly as
        // returned, with no filtering or reordering.
        val responseData = new AlterMirrorsResponseData().setResults(handlerResults)
        result.complete(new AlterMirrorsResponse(responseData))
      }
    }, executor)
    result
  }

  override def metadataCache: MetadataCache = metadataCache

  override def updateMirrorTopicSwitchoverMetadata(values: scala.collection.Map[TopicIdAndName, MirrorTopicSwitchoverMetadata]): CompletableFuture[AlterMirrorsResponse] = {
    // Although the signature returns a future, this throws directly instead of returning a failed
    // future.
    throw new UnsupportedOperationException("Not supported on K2.")
  }
}
