// Stand-in for the cluster-link manager (the broker component that owns links, their clients and
// their tasks) and for what the task manager starts through it: the local admin clients, the
// batching admin, the mirror-transition handlers and periodic tasks, and the source-topic lookup
// used when mirror topics are created, and the fetcher assignments of K2 mirror partitions. Only the
// members below are called.
package kafka.server.link

import kafka.server.KafkaConfig
import org.apache.kafka.clients.admin.{Admin, ConfluentAdmin, ForwardingAdmin}
import org.apache.kafka.common.{TopicIdAndName, Uuid}
import org.apache.kafka.common.errors.InvalidRequestException
import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopic
import org.apache.kafka.common.metrics.{Metrics, Sensor}
import org.apache.kafka.common.utils.Time

import java.util.concurrent.{CompletableFuture, ConcurrentLinkedQueue}

class ClusterLinkManager(val brokerConfig: KafkaConfig,
                         val metadataManager: ClusterLinkMetadataManager,
                         adminConfigs: java.util.Map[String, AnyRef]) {
  val brokerMetrics = new ClusterLinkBrokerMetrics(new Metrics())

  /**
   * Runs the link work that belongs to no single link; whoever starts this manager starts it.
   */
  val sharedScheduler = new ClusterLinkScheduler(-1)

  private lazy val taskManager = new ClusterLinkTaskManager(0, this, brokerConfig, Time.SYSTEM)

  def processMirrorStateChange(topicIdAndName: TopicIdAndName, mirrorState: ClusterLinkTopicState,
                               oldState: Option[ClusterLinkTopicState]): MirrorStateChangeResult = {
    taskManager.processMirrorStateChange(topicIdAndName, mirrorState, oldState, new ClusterLinkDestClientManager)
    MirrorStateChangeResult(completed = true)
  }

  /**
   * This stand-in runs no fetchers, so no fetcher assignment needs refreshing.
   */
  def refreshAssignments(topicId: Uuid, topicName: String, linkId: Uuid): Boolean = true

  def resolveLinkId(linkName: String): Uuid = metadataManager.getClusterLinkData(linkName).map(_.linkId)
    .getOrElse(throw new InvalidRequestException(s"Cluster link '$linkName' does not exist"))

  /**
   * This stand-in connects to no source cluster, so every lookup fails.
   */
  def fetchSourceTopicInfoForMirrors(links: collection.Map[String, Uuid],
                                     knownTopicInfos: collection.Map[String, ClusterLinkTopicInfo],
                                     fetch: (collection.Set[String], ClusterLinkSourceAdmin) => collection.Map[String, CompletableFuture[ClusterLinkTopicInfo]])
  : collection.Map[String, CompletableFuture[ClusterLinkTopicInfo]] =
    links.map { case (topic, _) =>
      topic -> CompletableFuture.failedFuture[ClusterLinkTopicInfo](new UnsupportedOperationException("No source cluster connection"))
    }

  def createInterBrokerAdmin(scheduler: ClusterLinkScheduler, index: Int): ConfluentAdmin =
    new ClusterLinkLocalAdmin(adminConfigs)

  def createLocalAdmin(scheduler: ClusterLinkScheduler, index: Int, tenantPrefix: Option[String],
                       interBrokerAdmin: Option[ConfluentAdmin]): ClusterLinkLocalAdmin =
    new ClusterLinkLocalAdmin(adminConfigs)
}

/**
 * Whether a mirror state change was taken on, or must be handed over again.
 */
case class MirrorStateChangeResult(completed: Boolean)

class ClusterLinkBrokerMetrics(metrics: Metrics) {
  def localAdminQueueTimeSensor: Sensor = metrics.sensor("local-admin-queue-time")
  def localAdminRequestTimeSensor: Sensor = metrics.sensor("local-admin-request-time")
}

/**
 * An admin client to the local cluster; its own client also serves controller requests.
 */
class ClusterLinkLocalAdmin(configs: java.util.Map[String, AnyRef]) extends ForwardingAdmin(configs) with ConfluentAdmin {
  def controllerAdmin: Admin = this
}

/**
 * Batches admin requests of cluster-link tasks; this stand-in queues none.
 */
class ClusterLinkBatchAdmin(getOrCreateAdmin: () => ConfluentAdmin) {
  @volatile var isShutdown = false
  def queueSize: Int = 0
  def shutdown(): Unit = isShutdown = true
}

object ClusterLinkBatchAdmin {
  def apply(getOrCreateAdmin: () => ConfluentAdmin,
            requestBatchSize: () => Int,
            maxInFlightBatches: () => Int,
            scheduler: ClusterLinkScheduler,
            time: Time,
            queueTimeSensor: () => Sensor,
            requestTimeSensor: () => Sensor): ClusterLinkBatchAdmin = new ClusterLinkBatchAdmin(getOrCreateAdmin)
}

class ClusterLinkDestClientManager

class ClusterLinkTopicInfo

trait ClusterLinkSourceAdmin {
  def fetchTopicInfos(topics: collection.Map[String, Long], timeoutMs: Int): collection.Map[String, CompletableFuture[ClusterLinkTopicInfo]]
}

object MirrorTopicRequestHelperKraft {
  /**
   * Fails the topic if its source lookup failed; this stand-in changes nothing else.
   */
  def transformCreatableTopic(manager: ClusterLinkManager, topic: CreatableTopic,
                              info: Option[CompletableFuture[ClusterLinkTopicInfo]], validateOnly: Boolean, version: Short): Unit =
    info.foreach(_.get())
}

/**
 * Handles the mirror state changes of one kind of transition; this stand-in keeps the changes it
 * is handed.
 */
abstract class ClusterLinkTransitionMirrors(name: String, brokerConfig: KafkaConfig, linkManager: ClusterLinkManager,
                                            scheduler: ClusterLinkScheduler, time: Time)
  extends ClusterLinkBatchTasks[TopicIdAndName](name, brokerConfig, linkManager, scheduler, time, 1000) {
  val stateChanges = new ConcurrentLinkedQueue[(TopicIdAndName, ClusterLinkTopicState)]()

  override def taskBatchSize: Int = 100

  def maybeAddTask(topic: TopicIdAndName, state: ClusterLinkTopicState, oldState: Option[ClusterLinkTopicState],
                   clientManager: ClusterLinkDestClientManager): Unit = stateChanges.add(topic -> state)
}

class ClusterLinkStopMirrors(c: KafkaConfig, m: ClusterLinkManager, s: ClusterLinkScheduler, t: Time)
  extends ClusterLinkTransitionMirrors("StopMirrors", c, m, s, t)
class ClusterLinkReverseAndSwapMirrors(c: KafkaConfig, m: ClusterLinkManager, s: ClusterLinkScheduler, t: Time)
  extends ClusterLinkTransitionMirrors("ReverseAndSwapMirrors", c, m, s, t)
class ClusterLinkConvertTopicsToMirrors(c: KafkaConfig, m: ClusterLinkManager, s: ClusterLinkScheduler, t: Time)
  extends ClusterLinkTransitionMirrors("ConvertTopicsToMirrors", c, m, s, t)
class ClusterLinkRepairMirrors(c: KafkaConfig, m: ClusterLinkManager, s: ClusterLinkScheduler, t: Time)
  extends ClusterLinkTransitionMirrors("RepairMirrors", c, m, s, t)
class ClusterLinkClearStartOffsetsForMirrors(c: KafkaConfig, m: ClusterLinkManager, s: ClusterLinkScheduler, t: Time)
  extends ClusterLinkTransitionMirrors("ClearStartOffsetsForMirrors", c, m, s, t)
class ClusterLinkPreparePendingRestoreMirrors(c: KafkaConfig, m: ClusterLinkManager, s: ClusterLinkScheduler, t: Time)
  extends ClusterLinkTransitionMirrors("PreparePendingRestoreMirrors", c, m, s, t)

class ClusterLinkPeriodicTasks(brokerConfig: KafkaConfig, linkManager: ClusterLinkManager, scheduler: ClusterLinkScheduler, time: Time)
  extends ClusterLinkBatchTasks[String]("PeriodicTasks", brokerConfig, linkManager, scheduler, time, 1000) {
  override def taskBatchSize: Int = 100
}
