/*
 * Serves a broker's cluster-link metadata needs in KRaft mode from three sources. Topic and
 * mirror-state queries are answered from the current metadata image in metadataCache. Link
 * records, switchover metadata and endpoint aliases are delegated to a KRaftLinkMetadataManager,
 * and link coordinator ownership to a K1LinkCoordinatorManager. Mirror topic state changes and
 * mirror operations are sent to the controller as AlterMirrorTopics or AlterMirrors requests
 * through controllerChannelManager, with the replies bridged into futures.
 */
package kafka.server.link

import io.confluent.link.api.{ClusterLinkSwitchoverMetadata, MirrorTopic, MirrorTopicSwitchoverMetadata}

import java.util
import java.util.Properties
import java.util.concurrent.CompletableFuture
import kafka.server.KafkaConfig
import kafka.server.link.ClusterLinkFactory.LinkCoordinatorListener
import kafka.utils.Logging
import org.apache.kafka.clients.admin.{Admin, AdminClientConfig, AlterClusterLinkOp}
import org.apache.kafka.common.config.internals.ConfluentConfigs
import org.apache.kafka.common.message.AlterMirrorTopicsRequestData.AlterMirrorTopic
import org.apache.kafka.common.message.AlterMirrorsRequestData
import org.apache.kafka.common.message.CreateClusterLinksRequestData
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.{KafkaFuture, Node, TopicIdAndName, TopicPartition, Uuid}
import org.apache.kafka.common.requests.{AbstractResponse, AlterMirrorTopicsRequest, AlterMirrorTopicsResponse, AlterMirrorsRequest, AlterMirrorsResponse, CreateClusterLinksResponse}
import org.apache.kafka.metadata.{KRaftImageMetadataCache, MetadataCache}
import org.apache.kafka.server.authorizer.AuthorizerServerInfo
import org.apache.kafka.server.common.NodeToControllerChannelManager
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.errors.InvalidRequestException
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._

/**
 * Holds no mutable state of its own: all state lives in the metadata image, the two delegate
 * managers, or the in-flight futures created per request.
 */
class K1ClusterLinkMetadataManager(
  brokerConfig: KafkaConfig,
  scheduler: ClusterLinkScheduler,
  metadataCache: KRaftImageMetadataCache,
  controllerChannelManager: NodeToControllerChannelManager,
  localAdminFactory: () => Admin,
  serverInfo: AuthorizerServerInfo,
  linkCoordinatorEndpointResolver: ClusterLinkCoordinatorEndpointResolver
) extends ClusterLinkMetadataManager with Logging {

  // timeout for each request sent to the controller
  protected val requestTimeoutMs: Int = {
    // Derived from the client settings of the inter-broker endpoint, so controller calls time out
    // like that endpoint's admin clients; truncateAndRestore ignores it and uses the caller's
    // timeout instead.
    new AdminClientConfig(ConfluentConfigs.clientConfigsForEndpoint(
      brokerConfig, serverInfo.interBrokerEndpoint())).getInt(
      AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG
    )
  }

  /**
   * Receives every write to link records, switchover metadata and endpoint aliases, plus link
   * existence and config lookups.
   */
  private val kRaftLinkMetadataManager = new KRaftLinkMetadataManager(brokerConfig,
    metadataCache, controllerChannelManager, serverInfo)
  /**
   * Owns the link metadata partitions this broker coordinates; startup, shutdown, election and
   * resignation are forwarded here unchanged.
   */
  private val linkCoordinatorManager = new K1LinkCoordinatorManager(brokerConfig, scheduler,
    metadataCache, localAdminFactory, serverInfo, linkCoordinatorEndpointResolver)

  /**
   * Only the coordinator manager needs starting; the image-backed queries and controller requests
   * need no setup here.
   */
  override def startup(): Unit = {
    linkCoordinatorManager.startup()
  }
  override def linkNameToPartitionIdWithLock(linkName: String): Int = linkCoordinatorManager.linkNameToPartitionIdWithLock(linkName)
  /**
   * The leader epoch is passed through so the coordinator manager can tell which election an event
   * belongs to.
   */
  override def onElection(partitionId: Int, leaderEpoch: Int): Unit = {
    linkCoordinatorManager.onElection(partitionId, leaderEpoch)
  }
  override def onResignation(partitionId: Int, leaderEpoch: Option[Int]): Unit = {
    linkCoordinatorManager.onResignation(partitionId, leaderEpoch)
  }
  override def isLinkCoordinator(linkName: String): Boolean = {
    linkCoordinatorManager.isLinkCoordinator(linkName)
  }
  override def isLinkCoordinatorInitialized(): Boolean = {
    linkCoordinatorManager.isLinkCoordinatorInitialized
  }
  override def isLinkCoordinatorForMirrorTopic(topic: String): Boolean = {
    // Before the coordinator manager is initialized the answer is false without touching the
    // image.
    if (!linkCoordinatorManager.isLinkCoordinatorInitialized) {
      false
    } else {
      // The lookup below is keyed on both id and name, so a state is found only when the image
      // topic with this id still has this name.
      val topicId = metadataCache.getTopicId(topic)
      val key = new TopicIdAndName(topicId, topic)
      // Non-mirror topics are absent from the map and give false; mirror topics defer to the
      // coordinator check for their link name.
      mirrorTopicStatesWithTopicIdAndNameFromMetadataCache(Set(topicId)).get(key) match {
        case Some(state) => linkCoordinatorManager.isLinkCoordinator(state.linkName)
        case None => false
      }
    }
  }

  def linkCoordinator(linkName: String, listenerName: ListenerName): Option[Node] = {
    linkCoordinatorManager.linkCoordinator(linkName, listenerName)
  }

  override def deleteSwitchoverMetadata(linkId: Uuid,
                                        switchoverPairId: String,
                                        generation: Long): CompletableFuture[Void] = {
    kRaftLinkMetadataManager.deleteSwitchoverMetadata(linkId, switchoverPairId, generation)
  }

  override def createSwitchoverMetadata(linkId: Uuid,
                                        switchoverTimestamp: Long,
                                        switchoverState: ClusterLinkSwitchoverMetadata.SwitchoverState,
                                        switchoverPairId: String,
                                        generation: Long): CompletableFuture[Void] = {
    kRaftLinkMetadataManager.createSwitchoverMetadata(linkId,
      switchoverTimestamp,
      switchoverState,
      switchoverPairId,
      generation)
  }

  override def addEndpointAliases(switchoverPairId: String,
                                  generation: Long,
                                  memberId: String,
                                  drEndpoints: java.util.Map[String, String]): CompletableFuture[Void] = {
    kRaftLinkMetadataManager.addEndpointAliases(switchoverPairId, generation, memberId, drEndpoints)
  }

  override def removeEndpointAliases(switchoverPairId: String, generation: Long): CompletableFuture[Void] = {
    kRaftLinkMetadataManager.removeEndpointAliases(switchoverPairId, generation)
  }

  /**
   * Liveness comes only from the broker registrations in the metadata cache, not from any network
   * probe.
   */
  override def isBrokerOnline(brokerId: Int): Boolean = {
    metadataCache.hasAliveBroker(brokerId)
  }

  override def shutdown(): Unit = {
    linkCoordinatorManager.shutdown()
  }

  override def register(listener: LinkCoordinatorListener): Unit = {
    linkCoordinatorManager.register(listener)
  }

  /**
   * Count of link metadata partitions this broker currently coordinates, as reported by the
   * coordinator manager.
   */
  override def metadataTopicOwnedPartitionCount(): Int = linkCoordinatorManager.metadataTopicOwnedPartitionCount

  override def maxLinkCountPerMetadataTopicPartition(): Int = linkCoordinatorManager.maxLinkCountPerMetadataTopicPartition


  def ownedLinkMetadataPartitions(): Set[Int] = linkCoordinatorManager.ownedLinkMetadataPartitions

  /**
   * An unknown topic yields a null image, which Option turns into None; a known non-mirror topic
   * also gives None.
   */
  override def mirrorTopic(topic: String): Option[MirrorTopic] = {
    Option(metadataCache.currentImage().topics().getTopic(topic)).flatMap(_.mirrorTopic().toScala)
  }

  /**
   * None means every topic in the image. Requested ids missing from the image are dropped
   * silently, and non-mirror topics are filtered out. Example: ids {A, B, C} where A is a mirror,
   * B a plain topic and C unknown gives a one-entry map for A.
   */
  private def mirrorTopicStatesByTopicId(topicIdsOpt: Option[Set[Uuid]]): collection.Map[TopicIdAndName, ClusterLinkTopicState] = {
    val image = metadataCache.currentImage()
    val byId = image.topics().topicsById();
    val topicImages = topicIdsOpt match {
      case Some(topicIds) => topicIds.flatMap(id => Option(byId.get(id)))
      case None => byId.values().asScala.toSet
    }
    val mirrorTopicImages = topicImages.filter(_.mirrorTopic().isPresent)
    mirrorTopicImages.map(topicImage => {
      val mirror = topicImage.mirrorTopic().get()
      (new TopicIdAndName(topicImage.id(), topicImage.name())) -> ClusterLinkTopicState(mirror)
    }).toMap
  }

  /**
   * Keys come from each mirror record's own topicName, not from the requested names; unknown and
   * non-mirror names simply produce no entry.
   */
  private def mirrorTopicStates(topicsOpt: Option[Set[String]]): collection.Map[String, ClusterLinkTopicState] = {
    val image = metadataCache.currentImage()
    val mirrorStates: collection.Set[Option[MirrorTopic]] = topicsOpt match {
      case Some(topics) => topics.map(topic => Option(image.topics().getTopic(topic)).flatMap(_.mirrorTopic().toScala))
      case None => image.topics().topicsByName().asScala.values.map(_.mirrorTopic().toScala).toSet
    }
    // The intermediate value is a set of Options, so equal states collapse before the map is
    // built.
    mirrorStates.filter(_.isDefined).map(stateOpt => {
      val state = stateOpt.get
      (state.topicName -> ClusterLinkTopicState(state))
    }).toMap
  }

  /**
   * Only topics the image indexes under this link id are scanned; entries without a mirror record
   * are skipped.
   */
  private def mirrorTopicStates(linkId: Uuid): collection.Map[TopicIdAndName, ClusterLinkTopicState] = {
    val image = metadataCache.currentImage()
    val mirrorTopics = image.topics().topicsByLinkId(linkId)
    mirrorTopics.asScala.filter(_._2.mirrorTopic().isPresent).map(entry => {
      val topicImage = entry._2
      val state = ClusterLinkTopicState(topicImage.mirrorTopic().get())
      new TopicIdAndName(entry._1, topicImage.name()) -> state
    }).toMap
  }

  override def mirrorTopicStatesFromMetadataCache(linkId: Uuid): collection.Map[TopicIdAndName, ClusterLinkTopicState] = {
    mirrorTopicStates(linkId)
  }

  override def mirrorTopicStatesWithTopicIdAndNameFromMetadataCache(topicIds: Set[Uuid]): collection.Map[TopicIdAndName, ClusterLinkTopicState] = {
    mirrorTopicStatesByTopicId(Some(topicIds))
  }

  override def mirrorTopicStatesFromMetadataCache(topics: Set[String]): collection.Map[String, ClusterLinkTopicState] = {
    mirrorTopicStates(Some(topics))
  }

  /**
   * Scans the whole image, so cost grows with the total topic count.
   */
  override def mirrorTopicStatesFromMetadataCache(): collection.Map[TopicIdAndName, ClusterLinkTopicState] = {
    mirrorTopicStatesByTopicId(None)
  }

  override def topicName(topicId: Uuid): Option[String] = metadataCache.getTopicName(topicId).toScala

  /**
   * Includes every topic in the image, mirror or not.
   */
  override def getAllTopicsInCluster(): Set[TopicIdAndName] = {
    metadataCache.currentImage().topics().topicsById().asScala.map { case (id, topicImage) =>
      new TopicIdAndName(id, topicImage.name())
    }.toSet
  }

  override def numPartitions(topic: String): Option[Integer] = metadataCache.numPartitions(topic).toScala

  override def topicPartitions(topicName: String): Set[TopicPartition] = metadataCache.getTopicPartitions(topicName).asScala.toSet

  override def topicPartitions(topicId: Uuid): Set[TopicPartition] = metadataCache.getTopicPartitions(topicId).asScala.toSet

  override def hasTopic(topic: String): Boolean = metadataCache.contains(topic)

  override def getTopicConfig(topic: String): Properties = {
    metadataCache.config(new ConfigResource(ConfigResource.Type.TOPIC, topic))
  }

  /**
   * Reads the topic's current mirror state, runs stateUpdater on it and, unless validateOnly,
   * sends the new state to the controller and blocks until it replies. With validateOnly the
   * updater still runs, so its own checks can throw, but no request is sent. If the topic is not a
   * mirror, failIfNotMirror is false and isConvertToPendingMirror is false, nothing happens and no
   * error is raised.
   */
  override def alterMirrorTopicState(
    topic: String,
    stateUpdater: ClusterLinkTopicState => Option[ClusterLinkTopicState],
    validateOnly: Boolean,
    failIfNotMirror: Boolean = true,
    isConvertToPendingMirror: Boolean = false,
    sourceTopicName: String = "",
    expectedLocalTopicId: Uuid = org.apache.kafka.common.Uuid.ZERO_UUID
  ): Unit = {
    val topicId = metadataCache.getTopicId(topic)
    val currentState = mirrorTopicStatesWithTopicIdAndNameFromMetadataCache(Set(topicId)).get(new TopicIdAndName(topicId, topic))

    // A non-mirror topic is rejected here unless the caller allows it or is converting it into a
    // pending mirror.
    if (currentState.isEmpty && failIfNotMirror && !isConvertToPendingMirror) {
      throw new InvalidRequestException(s"Topic $topic is not a mirror topic")
    }

    // An updater result of None or Some(null) means no change is sent. Waiting on get() makes the
    // call synchronous, and an ExecutionException is unwrapped so callers see the controller's
    // error itself.
    def applyState(state: ClusterLinkTopicState) = stateUpdater(state)
      .filter(_ != null) // Only non-null states need to be applied.
      .foreach(newState =>
        if (!validateOnly) {
          try {
            alterMirrorTopic(topic, newState, sourceTopicName, expectedLocalTopicId).get()
          } catch {
            case ex: java.util.concurrent.ExecutionException => throw ex.getCause
            case ex: Throwable => throw ex
          }
        }
      )

    // Converting a plain topic passes null as the current state, so the updater must accept null.
    // In validate-only mode the updater is not called at all for this case.
    if (currentState.isEmpty && isConvertToPendingMirror && !validateOnly) {
      applyState(null)
    }

    // The two branches exclude each other because they test opposite emptiness of currentState, so
    // the updater runs at most once.
    currentState.foreach(state =>
      applyState(state)
    )
  }

  /**
   * Translates a ClusterLinkTopicState into one AlterMirrorTopic entry. It sets the state name
   * plus that state's own fields, adds the mirror start offsets for every state, and returns a
   * future settled by the controller reply.
   */
  private def alterMirrorTopic(
    topic: String,
    mirrorTopicState: ClusterLinkTopicState,
    sourceTopicName: String,
    expectedLocalTopicId: Uuid
  ): KafkaFuture[Void] = {

    val alterMirrorTopic = new AlterMirrorTopic()
      .setTopic(topic)
    // Returned to the caller before any reply arrives; only the request handler completes it.
    val result = new KafkaFutureImpl[Void]
    mirrorTopicState match {
      case mirror: ClusterLinkTopicState.Mirror => {
        alterMirrorTopic.setMirrorTopicState(MirrorTopic.State.MIRROR.stateName)
      }
      case pausedMirror: ClusterLinkTopicState.PausedMirror => {
        alterMirrorTopic.setMirrorTopicState(MirrorTopic.State.PAUSED.stateName)
          .setLinkLevelPause(pausedMirror.linkLevel)
          .setTopicLevelPause(pausedMirror.topicLevel)
          .setMirrorTopicError(pausedMirror.mirrorTopicError.code)
      }
      case failedMirror: ClusterLinkTopicState.FailedMirror => {
        alterMirrorTopic.setMirrorTopicState(MirrorTopic.State.FAILED.stateName)
          .setMirrorTopicError(failedMirror.mirrorTopicError.code)
      }
      // The synchronize flag travels in the message's promoted field.
      case pendingStoppedMirror: ClusterLinkTopicState.PendingStoppedMirror => {
        alterMirrorTopic.setMirrorTopicState(MirrorTopic.State.PENDING_STOPPED.stateName)
          .setPromoted(pendingStoppedMirror.synchronize)
      }
      case stoppedMirror: ClusterLinkTopicState.StoppedMirror => {
        // Per-partition stopped offsets and epochs are boxed into Java lists because the message
        // setters take Java collections.
        alterMirrorTopic.setMirrorTopicState(MirrorTopic.State.STOPPED.stateName)
          .setStoppedLogEndOffsets(stoppedMirror.logEndOffsets.map(Long.box(_)).asJava)
          .setStoppedEpochs(stoppedMirror.stoppedEpochs.map(Int.box(_)).asJava)
      }
      // Source topic name and expected local topic id come from the caller's arguments, not from
      // the state; the defaults are an empty name and the zero id.
      case pendingMirror: ClusterLinkTopicState.PendingMirror => {
        alterMirrorTopic.setMirrorTopicState(MirrorTopic.State.PENDING_MIRROR.stateName)
          .setLinkId(pendingMirror.linkId)
          .setSourceTopicId(pendingMirror.sourceTopicId)
          .setSourceTopicName(sourceTopicName)
          .setExpectedLocalTopicId(expectedLocalTopicId)
          .setNextState(pendingMirror.nextState)
          .setStoppedSequenceNumber(pendingMirror.stoppedSequenceNumber)
      }
      case pendingSyncMirror: ClusterLinkTopicState.PendingSynchronizeMirror => {
        alterMirrorTopic.setMirrorTopicState(MirrorTopic.State.PENDING_SYNCHRONIZE.stateName)
          .setNextState(pendingSyncMirror.remoteMirrorNextState.stateName)
      }
      case pendingRepairMirror: ClusterLinkTopicState.PendingRepairMirror => {
        alterMirrorTopic.setMirrorTopicState(MirrorTopic.State.PENDING_REPAIR.stateName)
          .setMirrorTopicError(pendingRepairMirror.mirrorTopicError().code)
      }
      // Restore-related states are rejected synchronously, before any request is built; inside
      // applyState the exception passes through the catch unchanged.
      case _: ClusterLinkTopicState.PendingRestoreMirror | _: ClusterLinkTopicState.PendingSetupForRestoreMirror =>
        throw new InvalidRequestException("Unsupported operation on topic " + topic + " in state " + mirrorTopicState.state().stateName())
    }
    alterMirrorTopic.setMirrorStartOffsets(mirrorTopicState.mirrorStartOffsets.map(x => Long.box(x)).asJava)

    sendAlterMirrorTopicRequest(alterMirrorTopic, result)
    result
  }

  /**
   * Sends a single-topic request that is never validate-only and uses requestTimeoutMs.
   */
  private def sendAlterMirrorTopicRequest(alterMirrorTopic: AlterMirrorTopic, result: KafkaFutureImpl[Void]): Unit = {
    val builder = new AlterMirrorTopicsRequest.Builder(
      alterMirrorTopic, false, requestTimeoutMs);
    val requestHandler = new ClusterLinkControllerRequestCompletionHandler {
      override def handleResponse(response: AbstractResponse): Unit = {
        debug(s"Received response for alterMirrorTopicRequest")

        val message = response.asInstanceOf[AlterMirrorTopicsResponse]
        // The response is handed a one-entry map from the topic name to result, and its complete
        // call settles that future.
        message.complete(util.Collections.singletonMap(alterMirrorTopic.topic(), result));
      }

      override def onFailure(ex: Throwable): Unit = {
        debug(s"alterMirrorTopic request failed with exception", ex)
        // Transport or controller-channel failures fail the future, which alterMirrorTopicState
        // surfaces through its ExecutionException unwrapping.
        result.completeExceptionally(ex)
      }
    }
    controllerChannelManager.sendRequest(builder, requestHandler)
  }

  /**
   * Every argument, defaults included, is forwarded unchanged; how values such as -1, UNKNOWN or
   * "unchanged" are treated is up to KRaftLinkMetadataManager.
   */
  override def alterClusterLink(linkId: Uuid,
                                alterClusterLinkOp: AlterClusterLinkOp = AlterClusterLinkOp.UPDATE,
                                switchoverType: ClusterLinkSwitchoverMetadata.SwitchoverType = ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
                                switchoverTimestamp: Long = -1,
                                switchoverState: ClusterLinkSwitchoverMetadata.SwitchoverState = ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN,
                                errorCode: Short = -1,
                                errorMessage: String = "unchanged",
                                controlPlaneTimestamp: Long = -1,
                                switchoverPairId: String = "",
                                generation: Long = -1): CompletableFuture[Void] = {
    kRaftLinkMetadataManager.alterClusterLink(linkId,
      alterClusterLinkOp,
      switchoverType,
      switchoverTimestamp,
      switchoverState,
      errorCode,
      errorMessage,
      controlPlaneTimestamp,
      switchoverPairId,
      generation)
  }

  override def createClusterLinks(createClusterLinksRequestData: CreateClusterLinksRequestData): CompletableFuture[CreateClusterLinksResponse] = {
    kRaftLinkMetadataManager.createClusterLinks(createClusterLinksRequestData)
  }

  def getClusterLinksWithOwnedLinkCoordinator(): Set[ClusterLinkData] = {
    linkCoordinatorManager.getClusterLinksWithOwnedLinkCoordinator()
  }

  override def ensureClusterLinkExists(linkId: Uuid): Unit = {
    kRaftLinkMetadataManager.ensureClusterLinkExists(linkId)
  }

  def clusterLinkExists(linkId: Uuid): Boolean = {
    kRaftLinkMetadataManager.clusterLinkExists(linkId)
  }

  override def getClusterLinkData(linkName: String): Option[ClusterLinkData] = {
    kRaftLinkMetadataManager.getClusterLinkData(linkName)
  }

  def getClusterLinkData(linkId: Uuid): Option[ClusterLinkData] = {
    kRaftLinkMetadataManager.getClusterLinkData(linkId)
  }

  override def clusterLinkSwitchoverMetadata(linkId: Uuid): Option[ClusterLinkSwitchoverMetadata] = {
    kRaftLinkMetadataManager.clusterLinkSwitchoverMetadata(linkId)
  }

  override def getClusterLinkConfigProps(linkId: Uuid): Properties = {
    kRaftLinkMetadataManager.getClusterLinkConfigProps(linkId)
  }

  /**
   * Builds one UPDATE_SWITCHOVER_METADATA operation per entry, carrying both topic name and id
   * plus the switchover error code, message and truncated flag. All operations go in a single
   * AlterMirrors request that is not validate-only. An empty map still sends a request with no
   * operations.
   */
  override def updateMirrorTopicSwitchoverMetadata(values: collection.Map[TopicIdAndName, MirrorTopicSwitchoverMetadata]): CompletableFuture[AlterMirrorsResponse] = {
    val result = new CompletableFuture[AlterMirrorsResponse]
    val mirrorOperations =
      values.map { case (topic, metadata) =>
        new AlterMirrorsRequestData.MirrorOperation()
          .setTopic(topic.name)
          .setTopicId(topic.id)
          .setOperationCode(org.apache.kafka.clients.admin.AlterMirrorOp.UPDATE_SWITCHOVER_METADATA.id)
          .setMirrorOperationData(new AlterMirrorsRequestData.MirrorOperationData()
            .setSwitchoverErrorCode(metadata.errorCode)
            .setSwitchoverErrorMessage(metadata.errorMessage)
            .setSwitchoverMessagesTruncated(metadata.messagesTruncated)
          )
      }.toList.asJava
    // Uses the broker-wide requestTimeoutMs, unlike truncateAndRestore.
    val requestBuilder = new AlterMirrorsRequest.Builder(mirrorOperations, false, requestTimeoutMs)
    val requestHandler = new ClusterLinkControllerRequestCompletionHandler {
      override def handleResponse(response: AbstractResponse): Unit = {
        debug(s"Received response for update mirror topic switchover metadata request")
        // The raw response is returned; per-operation errors inside it are left for the caller to
        // inspect.
        result.complete(response.asInstanceOf[AlterMirrorsResponse])
      }

      override def onFailure(ex: Throwable): Unit = {
        // Failures here are logged at error level, while the other controller requests in this
        // class log failures only at debug.
        error(s"Update mirror topic switchover metadata request failed with exception", ex)
        result.completeExceptionally(ex)
      }
    }
    controllerChannelManager.sendRequest(requestBuilder, requestHandler)
    result
  }

  /**
   * Passes the caller's mirror operations and validateOnly flag through unchanged in one
   * AlterMirrors request, using the caller's timeoutMs rather than requestTimeoutMs.
   */
  override def truncateAndRestore(alterMirrorsRequestData: AlterMirrorsRequestData,
                                  timeoutMs: Int): CompletableFuture[AlterMirrorsResponse] = {
    val result = new CompletableFuture[AlterMirrorsResponse]
    val requestBuilder = new AlterMirrorsRequest.Builder(alterMirrorsRequestData.mirrorOperations(), alterMirrorsRequestData.validateOnly(), timeoutMs)
    val requestHandler = new ClusterLinkControllerRequestCompletionHandler {
      override def handleResponse(response: AbstractResponse): Unit = {
        debug(s"Received response for Truncate and Restore request")
        // As with switchover updates, the response is returned whole and per-operation errors are
        // not checked here.
        result.complete(response.asInstanceOf[AlterMirrorsResponse])
      }

      override def onFailure(ex: Throwable): Unit = {
        debug(s"Truncate and Restore request failed with exception", ex)
        result.completeExceptionally(ex)
      }
    }
    controllerChannelManager.sendRequest(requestBuilder, requestHandler)
    result
  }

  override def metadataCache: MetadataCache = this.metadataCache
}
