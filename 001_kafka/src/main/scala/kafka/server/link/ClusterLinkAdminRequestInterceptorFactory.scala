/*
 * Builds admin-client request interceptors that let a broker-side admin client answer some
 * requests from local state or rewrite them before sending. createInterceptor builds the request
 * once with the configured request timeout and picks an interceptor by API key. Metadata and
 * FindCoordinator responses are assembled from the local metadata cache. CreateTopics requests
 * from a KRaft controller admin are rewritten for mirror topics after asynchronous source-topic
 * lookups finish. IncrementalAlterConfigs requests get a skip-validation flag, and any other API
 * key goes to the default factory. A locally built response is stored during createRequest, so
 * interceptedResponse stays empty until that call has run.
 */
package kafka.server.link

import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.function.{Function => JFunction}

import scala.collection.{Map, Set}
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._
import kafka.utils.Logging
import org.apache.kafka.clients.{ApiVersions, NetworkClient}
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.admin.AdminClientConfig._
import org.apache.kafka.clients.admin.internals.AdminRequestInterceptor
import org.apache.kafka.clients.admin.internals.AdminRequestInterceptor.Factory.DEFAULT_INTERCEPTOR_FACTORY
import org.apache.kafka.common.Node
import org.apache.kafka.common.config.ConfigException
import org.apache.kafka.common.errors.InvalidConfigurationException
import org.apache.kafka.common.internals.Topic
import org.apache.kafka.common.message.CreateTopicsResponseData.{CreatableTopicResult, CreatableTopicResultCollection}
import org.apache.kafka.common.message.{CreateTopicsResponseData, FindCoordinatorResponseData, MetadataResponseData}
import org.apache.kafka.common.message.FindCoordinatorResponseData.Coordinator
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.protocol.{ApiKeys, Errors}
import org.apache.kafka.common.requests.{AbstractRequest, AbstractResponse, ApiError, CreateTopicsRequest, CreateTopicsResponse, FindCoordinatorRequest, FindCoordinatorResponse, IncrementalAlterConfigsRequest, MetadataRequest, MetadataResponse}
import org.apache.kafka.common.requests.FindCoordinatorRequest.CoordinatorType
import org.apache.kafka.common.utils.internals.LogContext
import org.apache.kafka.coordinator.group.GroupCoordinator

/**
 * Holds the shared dependencies used by every interceptor; isKRaftControllerAdmin decides whether
 * CreateTopics requests are intercepted at all.
 */
private class ClusterLinkAdminRequestInterceptorFactory(networkClient: NetworkClient,
                                                        linkMetadataManager: ClusterLinkMetadataManager,
                                                        clusterLinkManager: ClusterLinkManager,
                                                        groupCoordinator: GroupCoordinator,
                                                        scheduler: ClusterLinkScheduler,
                                                        adminConfig: AdminClientConfig,
                                                        logContext: LogContext,
                                                        apiVersions: ApiVersions,
                                                        interBrokerListenerName: ListenerName,
                                                        isKRaftControllerAdmin: Boolean
                                                        )
  extends AdminRequestInterceptor.Factory
  with Logging {

  /**
   * Read once and used both to build every intercepted request and as the timeout for mirror
   * source-topic fetches.
   */
  private val requestTimeoutMs = adminConfig.getInt(REQUEST_TIMEOUT_MS_CONFIG)
  private val metadataCache = linkMetadataManager.metadataCache
  // Prefixes this factory's log lines, including the errors logged by apiError, with the link's
  // log context.
  logIdent = logContext.logPrefix()

  override def createInterceptor(requestBuilder: JFunction[Integer, AbstractRequest.Builder[_]]): AdminRequestInterceptor = {
    // The builder function is called here with requestTimeoutMs, so interceptors work from this
    // builder rather than one built with the timeoutMs later passed to createRequest.
    val request = requestBuilder(requestTimeoutMs)
    request.apiKey() match {
      case ApiKeys.METADATA =>
        new MetadataRequestInterceptor(request)
      // Without isKRaftControllerAdmin, CreateTopics falls through to the default factory.
      case ApiKeys.CREATE_TOPICS if isKRaftControllerAdmin =>
        new CreateTopicsRequestInterceptor(request)
      case ApiKeys.INCREMENTAL_ALTER_CONFIGS =>
        new IncrementalAlterConfigsRequestInterceptor(request)
      case ApiKeys.FIND_COORDINATOR =>
        new FindCoordinatorRequestInterceptor(clusterLinkManager.brokerConfig.brokerId, request)
      case _ =>
        DEFAULT_INTERCEPTOR_FACTORY.createInterceptor(requestBuilder)
    }
  }

  /**
   * Picks the version to use with a node: the highest version the node advertises within the
   * builder's allowed range, e.g. builder range 0..4 and node maximum 3 gives 3. If the node's
   * versions are not yet known, it falls back to the builder's latest allowed version.
   */
  private def apiVersion(nodeId: String, requestBuilder: AbstractRequest.Builder[_]): Short = {
    val versionInfo = apiVersions.get(nodeId)
    if (versionInfo != null) {
      versionInfo.latestUsableVersion(
        requestBuilder.apiKey(),
        requestBuilder.oldestAllowedVersion(),
        requestBuilder.latestAllowedVersion())
    } else {
      requestBuilder.latestAllowedVersion()
    }
  }

  /**
   * Logs the failure and turns it into an ApiError; ConfigException is rewrapped as
   * InvalidConfigurationException with the same message and cause so the error reports an invalid
   * configuration.
   */
  private def apiError(t: Throwable, errorMessage: String): ApiError = {
    t match {
      case e: ConfigException =>
        error(errorMessage, e)
        ApiError.fromThrowable(new InvalidConfigurationException(e.getMessage, e.getCause))
      case e: Throwable =>
        error(errorMessage, t)
        ApiError.fromThrowable(t)
    }
  }

  /**
   * Returns a random alive broker id from the cache rather than a looked-up controller; empty
   * becomes -1 in the metadata response.
   */
  private def controllerId: Optional[Integer] = {
    metadataCache.getRandomAliveBrokerId
  }

  private class MetadataRequestInterceptor(requestBuilder: AbstractRequest.Builder[_]) extends AdminRequestInterceptor {
    /**
     * Stays null until createRequest builds the local response.
     */
    private var metadataResponse: MetadataResponse = _

    override def isReady(): Boolean = {
      true
    }

    /**
     * Answers entirely from the local metadata cache and returns the builder unchanged; the stored
     * response is what interceptedResponse reports.
     */
    override def createRequest(nodeId: String, timeoutMs: Int): AbstractRequest.Builder[_] = {
      val metadataRequest = requestBuilder.build.asInstanceOf[MetadataRequest]
      val topics: Set[String] =
        if (metadataRequest.isAllTopics)
          // An all-topics request expands to every topic the cache knows, so no missing-topic
          // entries are needed in that case.
          metadataCache.getAllTopics(Optional.empty()).asScala
        else
          metadataRequest.topics.asScala.toSet
      val topicResponses = metadataCache.getTopicMetadata(topics.asJava, interBrokerListenerName, false, false).asScala
      val topicMetadata =
        if (!metadataRequest.isAllTopics) {
          // Requested names the cache did not return get UNKNOWN_TOPIC_OR_PARTITION entries, e.g.
          // a request for {a, b} with only a cached yields a's metadata plus an error entry for b.
          val nonExistingTopics = topics.diff(topicResponses.map(r => r.name).toSet)
          val nonExistingTopicResponses = nonExistingTopics.map { topic =>
            new MetadataResponseData.MetadataResponseTopic()
              .setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code)
              .setName(topic)
              .setTopicType(org.apache.kafka.common.TopicType.UNKNOWN.id)
          }
          topicResponses ++ nonExistingTopicResponses
        } else {
          topicResponses
        }
      // Built at the latest METADATA version with zero throttle time, no cluster id, and broker
      // endpoints taken from the inter-broker listener.
      metadataResponse = MetadataResponse.prepareResponse(ApiKeys.METADATA.latestVersion(),
        0, // throttle time
        metadataCache.getAliveBrokerNodes(interBrokerListenerName),
        null, // cluster id
        controllerId.orElse(-1),
        topicMetadata.asJava,
        MetadataResponse.AUTHORIZED_OPERATIONS_OMITTED)
      requestBuilder
    }

    override def interceptedResponse(): Optional[AbstractResponse] = {
      Optional.ofNullable(metadataResponse)
    }
  }

  private class CreateTopicsRequestInterceptor(requestBuilder: AbstractRequest.Builder[_]) extends AdminRequestInterceptor {
    /**
     * The request is built and the mirror-topic fetches start as soon as the interceptor is
     * constructed, before isReady is polled.
     */
    private val createTopicsRequest = requestBuilder.build.asInstanceOf[CreateTopicsRequest]
    private val futures = asyncFetchTopicInfo()
    /**
     * With no mirror topics there is nothing to wait for, so a completed future makes isReady true
     * at once.
     */
    private val allFuture = if (futures.isEmpty)
      CompletableFuture.completedFuture[Void](null)
    else
      CompletableFuture.allOf(futures.values.toSeq: _*)
    /**
     * Collects per-topic failures removed from the outgoing request so they can be reported
     * alongside the broker's results.
     */
    private val errorResponses = new java.util.ArrayList[CreatableTopicResult]()
    private var createTopicsResponse: CreateTopicsResponse = _

    override def isReady(): Boolean = {
      // Holds back createRequest until every source-topic fetch has finished, successfully or not.
      allFuture.isDone
    }

    override def createRequest(nodeId: String, timeoutMs: Int): AbstractRequest.Builder[_] = {
      // Works on a copy so removing failed topics does not change the original request data.
      val newRequestData = createTopicsRequest.data.duplicate()
      val version: Short = apiVersion(nodeId, requestBuilder)
      val iterator = newRequestData.topics.iterator
      while (iterator.hasNext) {
        val topic = iterator.next
        try {
          // Only topics with a link name are mirror topics; each is transformed using its own
          // fetch future, the validateOnly flag and the negotiated version.
          if (topic.linkName != null)
            MirrorTopicRequestHelperKraft.transformCreatableTopic(clusterLinkManager, topic,
              futures.get(topic.name), newRequestData.validateOnly, version)
        } catch {
          // A failure affects only its topic: it becomes an error result and the loop carries on
          // with the remaining topics.
          case t: Throwable =>
            val err = apiError(t, s"Error processing create topic request $topic")
            val response = new CreatableTopicResult()
              .setName(topic.name)
              .setErrorCode(err.error.code)
              .setErrorMessage(err.messageWithFallback)
            errorResponses.add(response)

            // Remove the error topics from the request; the error responses are added back at the end.
            iterator.remove()
        }
      }
      val newRequest = new CreateTopicsRequest.Builder(newRequestData)

      // If all topics have errors, just return the error responses.
      if (newRequestData.topics.isEmpty) {
        val topics = new CreatableTopicResultCollection
        topics.addAll(errorResponses)
        val responseData = new CreateTopicsResponseData()
          .setTopics(topics)
        createTopicsResponse = new CreateTopicsResponse(responseData)
      }

      newRequest
    }

    override def interceptedResponse(): Optional[AbstractResponse] = {
      Optional.ofNullable(createTopicsResponse)
    }

    /**
     * Merges the local errors into the broker's answer: if topic a was sent and b failed locally,
     * the returned response lists a's result followed by b's error.
     */
    override def onResponse(response: AbstractResponse): AbstractResponse = {
      if (errorResponses.isEmpty) {
        response
      } else {
        val createTopicsResponse = response.asInstanceOf[CreateTopicsResponse]
        val allResponses = createTopicsResponse.data.duplicate()
        allResponses.topics.addAll(errorResponses)
        new CreateTopicsResponse(allResponses)
      }
    }

    /**
     * Maps each mirror topic name to its start-offset spec and resolved link id, then passes a
     * callback that fetchSourceTopicInfoForMirrors calls with a group of topics and a client. The
     * callback looks up each topic's start spec and fetches the infos within requestTimeoutMs.
     * Duplicate names collapse to one entry, and the result is empty when there are no mirror
     * topics.
     */
    private def asyncFetchTopicInfo(): Map[String, CompletableFuture[ClusterLinkTopicInfo]] = {
      val topics = createTopicsRequest.data.topics
      val mirrorTopics = topics.asScala.filter(_.linkName != null)
      if (mirrorTopics.nonEmpty) {
        val startSpec = mirrorTopics
          .map(topic => topic.name -> topic.mirrorStartOffsetSpec)
          .toMap
        val mirrorTopicLinks = mirrorTopics
          .map(topic => topic.name -> clusterLinkManager.resolveLinkId(topic.linkName))
          .toMap
        clusterLinkManager.fetchSourceTopicInfoForMirrors(mirrorTopicLinks, Map.empty, (topics, client) => {
          val topicsWithStartOffsetSpec = topics.map(topic => {
            topic -> startSpec(topic)
          }).toMap
          client.fetchTopicInfos(topicsWithStartOffsetSpec, requestTimeoutMs)
        })
      } else {
        Map.empty
      }
    }
  }

  /**
   *  Intercepts FindCoordinator requests to build FindCoordinator responses directly for
   *
   *  <ul>
   *  <li>Group coordinators when the internal __consumer_offsets topic exists
   *  <li>Cluster link coordinators when cluster link is initialized
   *  </ul>
   *
   *  Otherwise the original FindCoordinator request is sent unchanged.
   *
   */
  private class FindCoordinatorRequestInterceptor(brokerId: Int,
                                                  requestBuilder: AbstractRequest.Builder[_]) extends AdminRequestInterceptor {
    /**
     * Stays null when the request is passed through, so the original request is sent.
     */
    private var findCoordinatorResponse: FindCoordinatorResponse = _

    override def isReady(): Boolean = true

    override def createRequest(nodeId: String, timeoutMs: Int): AbstractRequest.Builder[_] = {
      val findCoordinatorRequest = requestBuilder.build.asInstanceOf[FindCoordinatorRequest]
      val version: Short = apiVersion(nodeId, requestBuilder)
      val keyType = findCoordinatorRequest.data.keyType
      // Only the batched form carries a list of coordinator keys, so older negotiated versions and
      // key types that cannot be answered locally go out unchanged.
      if (version < FindCoordinatorRequest.MIN_BATCHED_VERSION || !canIntercept(keyType)) {
        requestBuilder
      } else {
        // Each key gets its own entry; a key that cannot be resolved carries
        // COORDINATOR_NOT_AVAILABLE with the host, id and port of Node.noNode.
        val coordinators = findCoordinatorRequest.data.coordinatorKeys.asScala.map { key =>
          val (error, node) =
            if (keyType == CoordinatorType.GROUP.id) {
              findGroupCoordinator(key)
            } else if (keyType == ClusterLinkCoordinatorType) {
              findClusterLinkCoordinator(key)
            } else {
              // canIntercept accepts only the group and cluster-link key types, so this branch is
              // reached only if the two checks disagree.
              throw new IllegalStateException(s"Cannot determine coordinator for key type $keyType")
            }
          new Coordinator()
            .setKey(key)
            .setErrorCode(error.code)
            .setHost(node.host)
            .setNodeId(node.id)
            .setPort(node.port)
        }
        val responseData = new FindCoordinatorResponseData()
          .setCoordinators(coordinators.asJava)
        findCoordinatorResponse = new FindCoordinatorResponse(responseData)
        requestBuilder
      }
    }

    override def interceptedResponse(): Optional[AbstractResponse] = {
      Optional.ofNullable(findCoordinatorResponse)
    }

    /**
     * Group lookups require the group metadata topic to be present in the cache, and link lookups
     * require the link coordinator to be initialized; any other key type is never answered
     * locally.
     */
    private def canIntercept(keyType: Byte): Boolean = {
      if (keyType == CoordinatorType.GROUP.id) {
        metadataCache.contains(Topic.GROUP_METADATA_TOPIC_NAME)
      } else if (keyType == ClusterLinkCoordinatorType) {
        linkMetadataManager.isLinkCoordinatorInitialized
      } else {
        false
      }
    }

    /**
     * Returns the coordinator node for a group, or COORDINATOR_NOT_AVAILABLE when any step of the
     * lookup fails.
     */
    private def findGroupCoordinator(group: String): (Errors, Node) = {
      if (groupCoordinator.isK2GroupCoordinator()) {
        // If the group coordinator is a K2GroupCoordinator, this broker is always the group coordinator
        metadataCache
          .getAliveBrokerNode(brokerId, interBrokerListenerName)
          .map[(Errors, Node)]((Errors.NONE, _))
          .orElse((Errors.COORDINATOR_NOT_AVAILABLE, Node.noNode))
      } else {
        // Otherwise, find the group coordinator by looking at the __consumer_offsets topic partition leader
        val partition = groupCoordinator.partitionFor(group)
        // Uses the first metadata entry only if it has no error, then requires the group's
        // partition to exist, to have a leader, and for that leader to be alive on the
        // inter-broker listener.
        metadataCache.getTopicMetadata(
          java.util.Set.of(Topic.GROUP_METADATA_TOPIC_NAME),
          interBrokerListenerName, false, false).asScala.headOption.filter(_.errorCode() == Errors.NONE.code) match {
          case Some(metadata) =>
            val coordinatorEndpoint = metadata.partitions.asScala
              .find(_.partitionIndex == partition)
              .filter(_.leaderId != MetadataResponse.NO_LEADER_ID)
              .flatMap(metadata => metadataCache.getAliveBrokerNode(metadata.leaderId, interBrokerListenerName).toScala)
            coordinatorEndpoint match {
              case Some(endpoint) =>
                (Errors.NONE, endpoint)
              case _ =>
                (Errors.COORDINATOR_NOT_AVAILABLE, Node.noNode)
            }
          case _ =>
            (Errors.COORDINATOR_NOT_AVAILABLE, Node.noNode)
        }
      }
    }

    /**
     * Delegates to the link metadata manager; when it finds no coordinator for the link name, the
     * key gets COORDINATOR_NOT_AVAILABLE.
     */
    private def findClusterLinkCoordinator(linkName: String): (Errors, Node) = {
      linkMetadataManager.linkCoordinator(linkName, interBrokerListenerName) match {
        case Some(endpoint) =>
          (Errors.NONE, endpoint)
        case _ =>
          (Errors.COORDINATOR_NOT_AVAILABLE, Node.noNode)
      }
    }
  }

  /**
   * Sets skipMirrorTopicConfigValidation on IncrementalAlterConfigs requests.
   */
  private class IncrementalAlterConfigsRequestInterceptor(requestBuilder: AbstractRequest.Builder[_]) extends AdminRequestInterceptor {

    /**
     * Built once, so each createRequest call starts from the same original data.
     */
    private val alterConfigsRequest = requestBuilder.build.asInstanceOf[IncrementalAlterConfigsRequest]

    override def createRequest(nodeId: String, timeoutMs: Int): AbstractRequest.Builder[_] = {
      // Copies the data before setting the flag, leaving the original request untouched for
      // repeated calls.
      val newRequest = alterConfigsRequest.data.duplicate()
      newRequest.setSkipMirrorTopicConfigValidation(true)
      new IncrementalAlterConfigsRequest.Builder(newRequest)
    }
  }
}
