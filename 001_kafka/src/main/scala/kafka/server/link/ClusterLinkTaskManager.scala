/*
 * Runs cluster-link work for one scheduler index: it owns a ClusterLinkScheduler, six
 * mirror-transition task groups and the periodic tasks, and a pool of local admin clients. A
 * mirror state change is passed to every transition group only when this broker coordinates the
 * link, and each group decides for itself whether to add a task. The scheduler and all task groups
 * start lazily, when the first local admin client is created through maybeStartScheduler. Local
 * admins are either one shared entry under the empty key or, with multi-tenant mode on, one entry
 * per tenant prefix, all built on a single inter-broker admin. A tenant entry is closed once its
 * last link is removed. Shutdown sets a flag under the lock so no admin can be created afterwards,
 * then stops tasks, the scheduler and the admins.
 */
package kafka.server.link

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

import kafka.server.KafkaConfig
import kafka.utils.{CoreUtils, Logging}
import org.apache.kafka.clients.admin.ConfluentAdmin
import org.apache.kafka.common.TopicIdAndName
import org.apache.kafka.common.utils.Time

/**
 * ClusterLinkTaskManager starts tasks to action mirror state transitions and executes periodic tasks for cluster links.
 * Mirror state changes for links where this broker is the link coordinator are processed to start tasks
 * to action topic state transitions.
 */
class ClusterLinkTaskManager(val index: Int,
                             clusterLinkManager: ClusterLinkManager,
                             brokerConfig: KafkaConfig,
                             time: Time) extends Logging {

  this.logIdent = s"[ClusterLinkTaskManager brokerId=${brokerConfig.brokerId}] "

  val scheduler = new ClusterLinkScheduler(index)

  /**
   * Keyed by tenant prefix, with the empty string used both for the shared admin and, in
   * multi-tenant mode, for the admin that has no tenant prefix.
   */
  private val localAdmins = new ConcurrentHashMap[String, LocalAdmin]()
  trait LocalAdmin {
    def batchAdmin: ClusterLinkBatchAdmin
    def getOrCreateLocalAdmin(): ClusterLinkLocalAdmin
    def addLink(linkData: ClusterLinkData): Unit
    def removeLink(linkData: ClusterLinkData): Unit
    def isEmpty: Boolean
    def shutdown(): Unit
  }
  /**
   * Created on the first tenant admin and reused by every tenant admin after that; it is closed
   * only in shutdown.
   */
  @volatile private var localBrokerAdmin: Option[ConfluentAdmin] = None
  /**
   * Read without the lock on fast paths but written inside it, so a creation path that re-checks
   * it under the same lock cannot add an entry after shutdown has begun.
   */
  @volatile private var isTaskManagerShutdown = false

  val clusterLinkPeriodicTasks = new ClusterLinkPeriodicTasks(brokerConfig,
    clusterLinkManager,
    scheduler,
    time)

  val clusterLinkStopMirrors = new ClusterLinkStopMirrors(brokerConfig,
    clusterLinkManager,
    scheduler,
    time)

  val clusterLinkReverseAndSwapMirrors = new ClusterLinkReverseAndSwapMirrors(brokerConfig,
    clusterLinkManager,
    scheduler,
    time)

  val clusterLinkConvertToMirrors = new ClusterLinkConvertTopicsToMirrors(brokerConfig,
    clusterLinkManager,
    scheduler,
    time)

  val clusterLinkRepairMirrors = new ClusterLinkRepairMirrors(brokerConfig,
    clusterLinkManager,
    scheduler,
    time)

  val clusterLinkClearStartOffsetsForMirrors = new ClusterLinkClearStartOffsetsForMirrors(brokerConfig,
    clusterLinkManager,
    scheduler,
    time)

  val clusterLinkPreparePendingRestoreMirrors = new ClusterLinkPreparePendingRestoreMirrors(brokerConfig,
    clusterLinkManager,
    scheduler,
    time)

  def schedulerStarted: Boolean = scheduler.isStarted

  /**
   * Double-checked locking, so concurrent first callers start the scheduler once. The scheduler
   * starts before the transition groups and periodic tasks because those schedule work on it.
   */
  def maybeStartScheduler(): ClusterLinkScheduler = {
    if (!scheduler.isStarted) {
      synchronized {
        if (!scheduler.isStarted)  {
          debug(s"Starting scheduler ${index}")

          scheduler.startup()

          transitionMirrors.foreach(_.startup())
          clusterLinkPeriodicTasks.startup()
        }
      }
    }
    scheduler
  }

  /**
   * In multi-tenant mode this uses the tenant entry under the empty key. No links are ever added
   * to that entry, and removeLink ignores empty prefixes, so only shutdown closes it.
   */
  def getOrCreateSharedLocalAdmin(): ClusterLinkLocalAdmin = {
    val localAdmin = if (brokerConfig.clusterLinkLocalAdminMultiTenantEnable)
      maybeCreateTenantLocalAdmin(None)
    else
      maybeCreateSharedLocalAdmin()
    localAdmin.getOrCreateLocalAdmin()
  }

  /**
   * Lookup and addLink share one synchronized block so a concurrent removeLink for the same tenant
   * cannot shut the admin down between them. For example, links A and B with prefix t1_ both
   * register here; removing A keeps the admin, and removing B empties it and closes it.
   */
  def getOrCreateLocalBatchAdmin(linkData: ClusterLinkData): ClusterLinkBatchAdmin = {
    if (brokerConfig.clusterLinkLocalAdminMultiTenantEnable) {
      val tenantLocalAdmin = synchronized {
        val localAdmin = maybeCreateTenantLocalAdmin(linkData.tenantPrefix)
        localAdmin.addLink(linkData)
        localAdmin
      }
      tenantLocalAdmin.batchAdmin
    } else {
      val localAdmin = maybeCreateSharedLocalAdmin()
      localAdmin.batchAdmin
    }
  }

  /**
   * Does nothing when multi-tenant mode is off or the link has no prefix, so the shared admin and
   * the empty-key admin are untouched here.
   */
  def removeLink(linkData: ClusterLinkData): Unit = {
    val tenantPrefix = linkData.tenantPrefix.getOrElse("")
    if (brokerConfig.clusterLinkLocalAdminMultiTenantEnable && tenantPrefix.nonEmpty) {
      synchronized {
        val localAdmin = localAdmins.get(tenantPrefix)
        
        Option(localAdmin).foreach { localAdmin =>
          localAdmin.removeLink(linkData)

          if (localAdmin.isEmpty) {
            localAdmins.remove(tenantPrefix)
            localAdmin.shutdown()
          }
        }
      }
    }
  }

  /**
   * The unsynchronized get is the fast path. If shutdown has started, computeIfAbsent is skipped
   * and the still-null value leads to the exception below.
   */
  private def maybeCreateSharedLocalAdmin(): LocalAdmin = {
    val key = ""
    var localAdmin = localAdmins.get(key)

    if (localAdmin == null && !isTaskManagerShutdown) {
      synchronized {
        if (!isTaskManagerShutdown) {
          localAdmin = localAdmins.computeIfAbsent(
            key,
            _ => new SharedLocalAdmin()
          )
        }
      }
    }

    if (localAdmin == null)
      throw new IllegalStateException(s"Task manager ${index} is shut down")
    localAdmin
  }

  /**
   * The inter-broker admin is created inside the lock, just before the first tenant entry, so at
   * most one is ever built.
   */
  private def maybeCreateTenantLocalAdmin(tenantPrefix: Option[String]): LocalAdmin = {
    val key = tenantPrefix.getOrElse("")

    var localAdmin = localAdmins.get(key)

    if (localAdmin == null && !isTaskManagerShutdown) {
      synchronized {
        if (!isTaskManagerShutdown) {
          if (localBrokerAdmin.isEmpty) {
            info(s"Creating inter-broker admin for task manager ${index}")
            localBrokerAdmin = Some(clusterLinkManager.createInterBrokerAdmin(scheduler, index))
          }
                      
          localAdmin = localAdmins.computeIfAbsent(
            key,
            _ => new TenantLocalAdmin(tenantPrefix, localBrokerAdmin.get)
          )
        }
      }
    }

    if (localAdmin == null)
      throw new IllegalStateException(s"Task manager ${index} is shut down")
    localAdmin
  }

  /**
   * Settings and sensors are passed as functions, so the batch admin reads their current values
   * each time it uses them instead of fixing them at creation.
   */
  private def newBatchAdmin(getOrCreateAdmin: () => ConfluentAdmin): ClusterLinkBatchAdmin = {
    ClusterLinkBatchAdmin(
      getOrCreateAdmin = getOrCreateAdmin,
      requestBatchSize = () => brokerConfig.clusterLinkAdminRequestBatchSize,
      maxInFlightBatches = () => brokerConfig.clusterLinkAdminMaxInFlightRequests,
      scheduler = scheduler,
      time = time,
      queueTimeSensor = () => clusterLinkManager.brokerMetrics.localAdminQueueTimeSensor,
      requestTimeSensor = () => clusterLinkManager.brokerMetrics.localAdminRequestTimeSensor
    )
  }

  /**
   * Sums the queued requests of every pooled admin's batch admin.
   */
  def totalLocalAdminQueueSize: Int = localAdmins.values.stream.mapToInt(_.batchAdmin.queueSize).sum()

  /**
   * Each transition group gets the same new and old state and decides for itself whether a task is
   * needed, so one change can start tasks in more than one group.
   */
  def processMirrorStateChange(topicIdAndName: TopicIdAndName,
                               mirrorState: ClusterLinkTopicState,
                               oldState: Option[ClusterLinkTopicState],
                               clientManager: ClusterLinkDestClientManager
                              ): Unit = {
    if (!clusterLinkManager.metadataManager.isLinkCoordinator(mirrorState.linkName)) {
      debug(s"Not starting tasks for mirror state ${mirrorState.state} for topic '$topicIdAndName' " +
        s"since this broker is not the link coordinator for cluster link '${mirrorState.linkName}'")
    } else {
      debug(s"Processing mirror state ${mirrorState.state} for topic '$topicIdAndName', oldState $oldState")

      clusterLinkStopMirrors.maybeAddTask(topicIdAndName, mirrorState, oldState, clientManager)
      clusterLinkConvertToMirrors.maybeAddTask(topicIdAndName, mirrorState, oldState, clientManager)
      clusterLinkReverseAndSwapMirrors.maybeAddTask(topicIdAndName, mirrorState, oldState, clientManager)
      clusterLinkRepairMirrors.maybeAddTask(topicIdAndName, mirrorState, oldState, clientManager)
      clusterLinkClearStartOffsetsForMirrors.maybeAddTask(topicIdAndName, mirrorState, oldState, clientManager)
      clusterLinkPreparePendingRestoreMirrors.maybeAddTask(topicIdAndName, mirrorState, oldState, clientManager)
    }
  }

  /**
   * Builds a new Seq on each call; startup and shutdown walk the groups in this order.
   */
  private def transitionMirrors: Seq[ClusterLinkTransitionMirrors] = {
    Seq(
      clusterLinkStopMirrors,
      clusterLinkReverseAndSwapMirrors,
      clusterLinkConvertToMirrors,
      clusterLinkRepairMirrors,
      clusterLinkClearStartOffsetsForMirrors,
      clusterLinkPreparePendingRestoreMirrors
    )
  }

  /**
   * Only cancels tasks for this link; the groups stay running and can accept tasks again later.
   */
  def onLinkCoordinatorResignation(linkId: org.apache.kafka.common.Uuid): Unit = {
    // Cancel active mirror transition tasks for the link.
    transitionMirrors.foreach(_.shutdownTasks(linkId, "coordinator resignation"))
  }

  /**
   * Once this block exits, the creation paths see the flag under the same lock and stop adding
   * pooled admins.
   */
  def shutdown(): Unit = {
    synchronized {
      isTaskManagerShutdown = true
    }
    debug(s"Shutting down task manager with scheduler ${index}")
    // Groups stop first and then their tasks are cancelled, before the scheduler they run on is
    // shut down.
    transitionMirrors.foreach(_.shutdown())
    transitionMirrors.foreach(_.shutdownAllTasks())
    clusterLinkPeriodicTasks.shutdown()
    clusterLinkPeriodicTasks.shutdownAllTasks()

    CoreUtils.swallow(scheduler.shutdown(), this)

    // Zero timeout closes at once. Each local admin's shutdown is swallowed separately, so one
    // failure does not leave the others open.
    localBrokerAdmin.foreach(_.close(Duration.ZERO))
    localAdmins.values.forEach { localAdmin =>
      CoreUtils.swallow(localAdmin.shutdown(), this)
    }
    localAdmins.clear()
  }

  /**
   * The batch admin is given getOrCreateLocalAdmin as a function, so the real client is only
   * created when a batch first needs it.
   */
  private class SharedLocalAdmin() extends LocalAdmin {
    override val batchAdmin: ClusterLinkBatchAdmin = newBatchAdmin(getOrCreateLocalAdmin)
    @volatile private[link] var localAdmin: ClusterLinkLocalAdmin = null
    @volatile private var isShutdown = false

    /**
     * Once shut down, a client that was never created is never created, and the caller gets
     * IllegalStateException.
     */
    override def getOrCreateLocalAdmin(): ClusterLinkLocalAdmin = {
      if (localAdmin == null && !isShutdown) {
        synchronized {
          if (localAdmin == null && !isShutdown) {
            info(s"Creating local admin client for task manager ${index}")
            localAdmin = clusterLinkManager.createLocalAdmin(maybeStartScheduler(), index,
              None, None)
          }
        }
      }
      if (localAdmin == null)
        throw new IllegalStateException(s"Task manager ${index} is shut down")
      localAdmin
    }

    /**
     * The shared admin keeps no link set and never reports empty, so removeLink never closes it.
     */
    override def addLink(linkData: ClusterLinkData): Unit = { }

    override def removeLink(linkData: ClusterLinkData): Unit = { }

    override def isEmpty: Boolean = false

    /**
     * Holding this admin's lock, shutdown cannot interleave with a creation in progress; after the
     * flag is set no new client is created.
     */
    override def shutdown(): Unit = synchronized {
      isShutdown = true
      info(s"Shutting down local admin client for task manager ${index}")
      batchAdmin.shutdown()
      Option(localAdmin).foreach(_.close(Duration.ZERO))
    }
  }

  private class TenantLocalAdmin(tenantPrefix: Option[String], interBrokerAdmin: ConfluentAdmin) extends LocalAdmin {
    override val batchAdmin: ClusterLinkBatchAdmin = newBatchAdmin(getOrCreateLocalAdmin)
    /**
     * Changed only inside the task manager's synchronized blocks in getOrCreateLocalBatchAdmin and
     * removeLink, which also cover the isEmpty check.
     */
    private val links = scala.collection.mutable.Set[ClusterLinkData]()
    
    @volatile private[link] var localAdmin: ClusterLinkLocalAdmin = null
    @volatile private var isShutdown = false

    /**
     * Unlike the shared admin, this returns null instead of throwing when shutdown happened before
     * any client was created.
     */
    def getOrCreateLocalAdmin(): ClusterLinkLocalAdmin = {
      if (localAdmin == null && !isShutdown) {
        synchronized {
          if (localAdmin == null && !isShutdown) {
            info(s"Creating tenant-specific local admin client for task manager ${index}, tenantPrefix=${tenantPrefix}")
            // pass the interBrokerAdmin
            localAdmin = clusterLinkManager.createLocalAdmin(maybeStartScheduler(), index,
              tenantPrefix, Some(interBrokerAdmin))
          }
        }
      }
      localAdmin
    }

    def addLink(linkData: ClusterLinkData): Unit = {
      links.add(linkData)
    }

    def removeLink(linkData: ClusterLinkData): Unit = {
      links.remove(linkData)
    }

    def isEmpty: Boolean = {
      links.isEmpty
    }

    def shutdown(): Unit = synchronized {
      isShutdown = true
      info(s"Shutting down tenant-specific local admin client for task manager ${index}, tenantPrefix=${tenantPrefix}")
      // The batch admin's failure is swallowed so the close below still runs. Only the local
      // admin's controllerAdmin is closed here, with zero timeout.
      CoreUtils.swallow(batchAdmin.shutdown(), ClusterLinkTaskManager.this)
      Option(localAdmin).foreach(_.controllerAdmin.close(Duration.ZERO))
    }
  }
}
