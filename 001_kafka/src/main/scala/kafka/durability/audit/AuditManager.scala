/*
 * Keeps one shared AuditManager per broker process and routes partition-change requests to it.
 * initialize builds the instance under a lock and moves any registrations held in
 * pendingRegistration into its queue. Until then, or while both auditing switches are off,
 * registrations wait in that map and deletions remove them. submitAuditRequest picks where each
 * request kind goes, gated by config: most go to auditRequestsQueue, high-watermark changes go to
 * a per-partition map. stopAuditManager shuts the instance down and clears it so a later
 * initialize builds a new one.
 */
package kafka.durability.audit

import java.util.concurrent.ConcurrentHashMap

import kafka.durability.events.DurabilityEventType
import kafka.server.ReplicaManager
import kafka.tier.store.TierObjectStore
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.utils.Time
import kafka.utils.Logging

import scala.jdk.CollectionConverters._

trait AuditManagerTrait extends Logging {
  /**
   * Null before initialize and after a full stop; it is read without the lock, so every reader
   * wraps it in Option and treats null as "do nothing".
   */
  @volatile var instance: AuditManager = _
  /**
   * Keyed by partition, so a second registration for the same partition replaces the first.
   */
  val pendingRegistration = new ConcurrentHashMap[TopicPartition, RegisterPartitionRequest]()

  /**
   * Idempotent: once an instance exists, later calls return it unchanged. If construction throws,
   * the error is logged, None is returned and instance stays null.
   */
  def initialize(config: DurabilityAuditConfig,
                 replicaManager: ReplicaManager,
                 tierObjectStoreOpt: Option[TierObjectStore],
                 time: Time): Option[AuditManager] = synchronized {
    try {
      if (instance == null) {
        instance = getAuditManager(config, replicaManager, tierObjectStoreOpt, time)
        pendingRegistration.asScala.foreach(entry => {
          instance.auditRequestsQueue.offer(entry._2)
        })
        pendingRegistration.clear()
        info(s"Initialized AuditManager with config: $config")
      }
      Some(instance)
    } catch {
      case ex: Exception =>
        error("Fatal exception initializing Audit Manager", ex)
        None
    }
  }

  private[audit] def getAuditManager(config: DurabilityAuditConfig,
                    replicaManager: ReplicaManager,
                    tierObjectStoreOpt: Option[TierObjectStore],
                    time: Time) = {
    new AuditManager(config, replicaManager, tierObjectStoreOpt, time)
  }

  /**
   * Starts only an existing instance whose isRunning is still true. A start failure triggers a
   * full stop, which discards the instance.
   */
  def startAuditManager(): Unit = {
    Option(instance) match {
      case Some(auditManager) if auditManager.isRunning =>
        try {
          auditManager.start()
        } catch {
          case ex: Exception =>
            error("Received error while starting up AuditManager", ex)
            stopAuditManager()
        }
      case _ =>
    }
  }

  /**
   * With shutdown false only pending registrations are dropped and the instance keeps running.
   * With true it is shut down, emptied and nulled.
   */
  def stopAuditManager(shutdown: Boolean = true): Unit = {
    pendingRegistration.clear()
    Option(instance).foreach { auditManager =>
      if (shutdown) {
        auditManager.shutdown()
        auditManager.cleanup()
        instance = null
      }
    }
  }

  /**
   * Calls inner only for an existing, running instance, and otherwise does nothing.
   */
  private def withInitializedManager(inner: AuditManager => Unit): Unit = {
    Option(instance) match {
      case Some(auditManager) if auditManager.isRunning =>
        inner(auditManager)
      case _ =>
    }
  }

  def submitAuditRequest(auditRequest: AuditManagerRequest): Unit = {
    try {
      // Requests concerning the audit topic itself are not audited.
      if (auditRequest.topicPartition.topic().contains(DurabilityAuditConstants.TOPIC_NAME)) {
        // Matching is by substring, so any topic whose name contains the audit topic name is
        // skipped too.
        return
      }

      auditRequest match {
        case request: RegisterPartitionRequest =>

          Option(instance) match {
            case Some(auditManager) =>
              // Queued only when audit runs or any event type is enabled. With no instance, or
              // both off, the request falls through to pendingRegistration.
              if (auditManager.config.enableAuditRun() || auditManager.config.allowedEvents().nonEmpty) {
                instance.auditRequestsQueue.offer(request)
                return
              }
            case None =>
          }

          pendingRegistration.put(request.topicPartition, request)

        case request: DeletePartitionRequest =>

          Option(instance) match {
            case Some(auditManager) =>
              if (auditManager.config.enableAuditRun() || auditManager.config.allowedEvents().nonEmpty) {
                instance.auditRequestsQueue.offer(request)
                return
              }
            case None =>
          }

          // Drops a still-pending registration, so the flush in initialize won't register a
          // deleted partition.
          pendingRegistration.remove(request.topicPartition)

        case request: HighWatermarkUpdateRequest =>
          Option(instance) match {
            case Some(auditManager) =>
              // Needs only OffsetChangeType, not enableAuditRun, and keeps just the latest change
              // per partition. With prev 100 and hwm 100 nothing is stored. A change from 100 to
              // 120 is stored, and a later one from 120 to 150 replaces it.
              if (auditManager.config.allowedEvents().contains(DurabilityEventType.OffsetChangeType) && request.prev != request.hwm) {
                instance.highWatermarkUpdateRequests.put(request.topicPartition, request)
              }
            case None =>
          }

        case request: StartOffsetChangeRequest =>
          Option(instance) match {
            case Some(auditManager) =>
              // Needs run enabled, the event type allowed and a real change; unlike registrations,
              // nothing is held back when these fail.
              if (auditManager.config.enableAuditRun() && auditManager.config.allowedEvents().contains(DurabilityEventType.StartOffsetChangeType) && request.prev != request.startOffset) {
                instance.auditRequestsQueue.offer(request)
              }
            case _ =>
          }
        case request: EpochChangeRequest =>
          withInstanceCheck(request, DurabilityEventType.EpochChangeType) {
            instance.auditRequestsQueue.offer(request)
          }
        case request: RetentionConfigChangeRequest =>
          withInstanceCheck(request, DurabilityEventType.RetentionChangeType) {
            instance.auditRequestsQueue.offer(request)
          }
        case request: ISRExpandRequest =>
          withInstanceCheck(request, DurabilityEventType.IsrExpandType) {
            instance.auditRequestsQueue.offer(request)
          }
        case request: DeleteMessagesRequest =>
          withInstanceCheck(request, DurabilityEventType.DeleteRecordsType) {
            instance.auditRequestsQueue.offer(request)
          }
        // Unknown request kinds are logged and dropped.
        case _ =>
          error(s"DurabilityRequest: Unknown request ${auditRequest}, ignoring.")
      }
    } catch {
      // Errors are logged and swallowed, so callers never see an exception from submitting.
      case ex: Exception =>
        error(s"Fatal exception in processing AuditManager request${auditRequest}", ex)
    }
  }

  /**
   * fun is by-name, so the offer runs only when an instance exists, audit runs and the event type
   * is allowed.
   */
  private def withInstanceCheck[T](request: AuditManagerRequest, event: DurabilityEventType.DurabilityEventType)(fun: => Unit): Unit = {
    Option(instance) match {
      case Some(auditManager) =>
        if (auditManager.config.enableAuditRun() && auditManager.config.allowedEvents().contains(event)) {
          fun
        }
      case _ =>
    }
  }
}

/**
 * The durability audit of a broker's partitions. Partition changes reach it through the AuditManager object: most
 * wait in auditRequestsQueue, and high-watermark changes are kept, latest only, per partition. It runs from
 * construction until shutdown. The audit runs that take these requests, over the ReplicaManager's logs and the tier
 * object store, are not part of these files.
 */
class AuditManager(val config: DurabilityAuditConfig,
                   replicaManager: ReplicaManager,
                   tierObjectStoreOpt: Option[TierObjectStore],
                   time: Time) extends Logging {
  /**
   * Unbounded, so offer does not block or reject for lack of space.
   */
  val auditRequestsQueue = new java.util.concurrent.LinkedBlockingQueue[AuditManagerRequest]()
  val highWatermarkUpdateRequests = new ConcurrentHashMap[TopicPartition, HighWatermarkUpdateRequest]()
  /**
   * True from construction and set false only by shutdown; it gates start and
   * withInitializedManager.
   */
  @volatile var isRunning = true

  def start(): Unit = info(s"Started AuditManager at ${time.milliseconds()} ms")

  def shutdown(): Unit = {
    isRunning = false
    info("Shut down AuditManager")
  }

  /**
   * Discards both queued requests and stored high-watermark changes; it is called after shutdown.
   */
  def cleanup(): Unit = {
    auditRequestsQueue.clear()
    highWatermarkUpdateRequests.clear()
  }
}

/**
 * The single shared holder through which the rest of the broker reaches the audit manager.
 */
object AuditManager extends AuditManagerTrait
