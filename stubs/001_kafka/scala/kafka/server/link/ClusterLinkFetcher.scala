// Stand-in for the cluster-link fetcher machinery around ClusterLinkFetcherWithSharedThread: the
// fetch states of mirror partitions, the fetcher's base steps (truncation by epoch or by source
// offsets, building fetches, appending fetched records through the ClusterLinkReplicaManager),
// the fetcher-state objects, and the shared thread, fetcher manager and link metadata it calls.
package kafka.server.link

import io.confluent.kafka.server.ClusterLinkReplicaState.{FETCHING_EARLIEST_OFFSET, ValidatingTruncation, WAITING}
import io.confluent.kafka.storage.log.FollowerLog
import kafka.cluster.Partition
import kafka.server.{FailedPartitions, FetcherPool, KafkaConfig, OffsetTruncationState, PausedPartitions}
import kafka.utils.CoreUtils.inLock
import kafka.utils.Logging
import org.apache.kafka.common.{TopicPartition, Uuid}
import org.apache.kafka.common.message.FetchResponseData.PartitionData
import org.apache.kafka.common.message.ListOffsetsResponseData.ListOffsetsPartitionResponse
import org.apache.kafka.common.message.OffsetForLeaderEpochRequestData
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData.EpochEndOffset
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.record.internal.MemoryRecords
import org.apache.kafka.common.requests.{FetchRequest, FetchResponse}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.utils.internals.{ExponentialBackoff, LogContext}
import org.apache.kafka.server.common.{MetadataVersion, OffsetAndEpoch}
import org.apache.kafka.server.quota.ReplicaQuota
import org.apache.kafka.server.util.ShutdownableThread
import org.apache.kafka.storage.log.metrics.BrokerTopicStats

import java.util.Optional
import java.util.concurrent.{CompletableFuture, ConcurrentHashMap}
import java.util.concurrent.locks.ReentrantLock
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._

class ReplicaState(val name: String) {
  override def toString: String = name
}

object ReplicaState {
  val TRUNCATING = new ReplicaState("TRUNCATING")
  val FETCHING = new ReplicaState("FETCHING")
}

class PartitionFetchState(val topicId: Optional[Uuid],
                          val fetchOffset: Long,
                          val lag: Optional[java.lang.Long],
                          val currentLeaderEpoch: Int,
                          val state: ReplicaState,
                          val lastFetchedEpoch: Optional[Integer],
                          val replicationSessionId: Optional[java.lang.Long],
                          val failedAttempts: Int) {
  override def toString: String = s"PartitionFetchState(offset=$fetchOffset, lag=$lag, epoch=$currentLeaderEpoch, state=$state)"
}

class PartitionStates {
  private val states = mutable.LinkedHashMap.empty[TopicPartition, PartitionFetchState]
  def stateValue(tp: TopicPartition): PartitionFetchState = states.getOrElse(tp, null)
  private[link] def update(tp: TopicPartition, state: PartitionFetchState): Unit = states.put(tp, state)
  private[link] def all: collection.Map[TopicPartition, PartitionFetchState] = states.clone()
}

/**
 * The log of a local partition, as the follower log a mirror partition appends to.
 */
class LocalFollowerLog(partition: Partition) extends FollowerLog {
  private def log = partition.localLogOrException
  override def logStartOffset(): Long = log.logStartOffset
  override def logEndOffset(): Long = log.logEndOffset
  override def highWatermark(): Long = log.highWatermark
  override def latestEpoch(): Optional[Integer] = log.latestEpoch
  override def endOffsetForEpoch(leaderEpoch: Int): Optional[OffsetAndEpoch] = log.endOffsetForEpoch(leaderEpoch)
  override def truncateTo(targetOffset: Long): Boolean = log.truncateTo(targetOffset)
  override def truncateMirrorTo(targetOffset: Long): Boolean = log.truncateTo(targetOffset)
  override def truncateFullyAndStartAt(newOffset: Long): Unit = log.truncateFullyAndStartAt(newOffset, Optional.empty())
  override def isReadyForFetch(): Boolean = true
  override def close(): Unit = {}
}

object ClusterLinkFetcherThread {
  type EpochData = OffsetForLeaderEpochRequestData.OffsetForLeaderPartition

  sealed trait FetcherState {
    /** No step of doWork runs while blocked. */
    def isBlocked: Boolean = false
    def isAwaitingResponse: Boolean = false
  }
  sealed trait AwaitingResponseState extends FetcherState {
    override def isBlocked: Boolean = true
    override def isAwaitingResponse: Boolean = true
  }
  case object MaybeInitializeK2 extends FetcherState
  case object MaybeTruncate extends FetcherState
  case object MaybeCheckpointRecoveryOffsets extends FetcherState
  case object MaybeFetch extends FetcherState
  case object MaybeTransitionTierStates extends FetcherState
  case object MaybeListOffsets extends FetcherState
  case object MaybeValidateSourceTopicIdBeforeTruncation extends FetcherState
  case object MaybeValidateSourceEpochBeforeTruncation extends FetcherState
  case object AwaitingFetchResponse extends AwaitingResponseState
  case object AwaitingTruncateOffsetResponse extends AwaitingResponseState
  case object AwaitingListOffsetResponse extends AwaitingResponseState
  case object AwaitingSourceTopicIdBeforeTruncation extends AwaitingResponseState
  case object AwaitingSourceEpochBeforeTruncation extends AwaitingResponseState
  case object FetcherShutdown extends FetcherState {
    override def isBlocked: Boolean = true
  }
  case class AwaitingPartitions(deadlineMs: Long) extends FetcherState

  /**
   * Waits for an append; its callback runs once, after complete.
   */
  case class AwaitingAppend(callback: Option[Throwable] => Unit) extends FetcherState {
    @volatile private var result: Option[Option[Throwable]] = None
    private var callbackRun = false
    override def isBlocked: Boolean = true
    def appendComplete: Boolean = result.isDefined
    def complete(exception: Option[Throwable]): Unit = result = Some(exception)
    def runCallback(): Unit = synchronized {
      if (!callbackRun) result.foreach { exception =>
        callbackRun = true
        callback(exception)
      }
    }
  }
}

/**
 * The thread that runs doWork of the fetchers it shares, from a pool.
 */
class ClusterLinkSharedFetcherThread(val threadPool: FetcherPool)

class ClusterLinkFetcherManager(replicaManager: ClusterLinkReplicaManager) {
  def getPartitionOrError(tp: TopicPartition): Either[Errors, Partition] = replicaManager.replicaManager.getPartitionOrError(tp)
}

class ClusterLinkMetadata {
  def requestUpdate(): Unit = {}
}

class ClusterLinkFetchResponseAllocator

abstract class ClusterLinkFetcher(fetcherName: String,
                                  fetcherId: Int,
                                  fetcherPool: FetcherPool,
                                  leaderEndPoint: ClusterLinkLeaderEndPoint,
                                  brokerConfig: KafkaConfig,
                                  clusterLinkConfig: ClusterLinkConfig,
                                  clusterLinkMetadata: ClusterLinkMetadata,
                                  fetcherManager: ClusterLinkFetcherManager,
                                  failed: FailedPartitions,
                                  pausedPartitions: PausedPartitions,
                                  exponentialBackoff: ExponentialBackoff,
                                  replicaMgr: ClusterLinkReplicaManager,
                                  quota: ReplicaQuota,
                                  clusterLinkMetrics: ClusterLinkMetrics,
                                  time: Time,
                                  fetchResponseAllocator: ClusterLinkFetchResponseAllocator,
                                  private[link] val clusterLinkClient: ClusterLinkNetworkClient,
                                  logContext: Option[LogContext],
                                  tenant: Option[String],
                                  metadataVersionSupplier: () => MetadataVersion) extends Logging {
  import ClusterLinkFetcherThread.EpochData

  val partitionMapLock = new ReentrantLock
  val partitionStates = new PartitionStates
  private val mirrorLogs = new ConcurrentHashMap[TopicPartition, FollowerLog]()
  private val appendedPartitions = ConcurrentHashMap.newKeySet[TopicPartition]()
  @volatile private var shutdownStarted = false
  var fetcherThread: ClusterLinkSharedFetcherThread = _

  def brokerTopicStats: BrokerTopicStats
  def dedicatedThread: Option[ShutdownableThread]
  def leader: ClusterLinkLeaderEndPoint = leaderEndPoint

  def doWork(): Unit
  def shutdownInitiated: Boolean = shutdownStarted
  def initiateShutdown(): Unit = {
    shutdownStarted = true
    signalAll()
  }
  protected def onShutdown(): Unit = {}
  /**
   * Returns at once in this stub and waits for nothing; a real awaitShutdown blocks until the
   * fetcher has finished shutting down.
   */
  def awaitShutdown(): Unit = {}

  /**
   * Starts mirroring the partitions into their follower logs, from the given states.
   */
  def addPartitions(partitions: collection.Map[TopicPartition, (FollowerLog, PartitionFetchState)]): Unit = {
    inLock(partitionMapLock) {
      partitions.foreach { case (tp, (log, state)) =>
        mirrorLogs.put(tp, log)
        partitionStates.update(tp, state)
      }
    }
    signalAll()
  }

  protected def signalAll(): Unit = {}
  /**
   * Returns at once in this stub, so maybeFetch with no fetchable partition does not pause; the
   * real fetcher waits up to backoffMs for a partition to become ready before trying again.
   */
  protected def waitForReadyPartitions(backoffMs: Long): Unit = {}
  def maybeNotifyReadyForFetch(): Unit = {}

  protected def maybeInitializeK2MirrorLogs(): Unit = replicaMgr.maybeInitializeK2MirrorLogs(mirrorLogs.values.asScala.toSet)

  /**
   * Partitions with a leader epoch truncate by the source's end offset of that epoch; the others
   * by the source's offsets.
   */
  protected def maybeTruncate(): ArrayBuffer[TopicPartition] = {
    val truncating = fetchPartitionsInStates(_ == ReplicaState.TRUNCATING)
    val (withEpoch, withoutEpoch) = truncating.partition { case (tp, _) => latestEpoch(tp).isPresent }
    withoutEpoch.foreach { case (tp, state) =>
      updatePartitionState(tp, _ => fetchOffsetAndTruncate(tp, state.topicId.toScala, state.currentLeaderEpoch,
        state.replicationSessionId.toScala.map(Long2long)))
    }
    if (withEpoch.nonEmpty)
      truncateToEpochEndOffsets(withEpoch.map { case (tp, state) =>
        tp -> new EpochData().setPartition(tp.partition).setCurrentLeaderEpoch(state.currentLeaderEpoch)
          .setLeaderEpoch(latestEpoch(tp).get)
      })
    ArrayBuffer.empty ++ truncating.keys
  }

  protected def truncateToEpochEndOffsets(latestEpochsForPartitions: collection.Map[TopicPartition, EpochData]): Unit

  protected def truncateToEpochEndOffsets(partitions: collection.Map[TopicPartition, EpochData],
                                          epochEndOffsets: collection.Map[TopicPartition, EpochEndOffset]): Unit = {
    epochEndOffsets.foreach { case (tp, epochEndOffset) =>
      Option(partitionStates.stateValue(tp)).foreach { state =>
        if (Errors.forCode(epochEndOffset.errorCode) != Errors.NONE || epochEndOffset.endOffset < 0) {
          updatePartitionState(tp, _ => fetchOffsetAndTruncate(tp, state.topicId.toScala, state.currentLeaderEpoch,
            state.replicationSessionId.toScala.map(Long2long)))
        } else {
          val localEnd = if (latestEpoch(tp).toScala.contains(epochEndOffset.leaderEpoch)) logEndOffset(tp)
          else mirrorLog(tp).endOffsetForEpoch(epochEndOffset.leaderEpoch).map[Long](_.offset).orElse(logEndOffset(tp))
          truncateValidatedPartition(tp, OffsetTruncationState(math.min(localEnd, epochEndOffset.endOffset), true))
        }
      }
    }
  }

  def fetchOffsetAndTruncate(topicPartition: TopicPartition, topicId: Option[Uuid], currentLeaderEpoch: Int,
                             replicationSessionId: Option[Long]): PartitionFetchState

  def handleTruncationValidation(tp: TopicPartition, validatingState: ValidatingTruncation): Boolean = true

  def truncateValidatedPartition(tp: TopicPartition, offsetTruncationState: OffsetTruncationState): Boolean = {
    mirrorLog(tp).truncateTo(offsetTruncationState.offset)
    true
  }

  /**
   * With the source at or past the local end, the earliest source offset decides where to start;
   * otherwise the local log is truncated to the source's end.
   */
  def maybeTruncateToLatestOffset(tp: TopicPartition, topicId: Option[Uuid], currentLeaderEpoch: Int,
                                  replicationSessionId: Option[Long], latest: OffsetAndEpoch): PartitionFetchState = {
    val logEnd = logEndOffset(tp)
    if (latest.offset < logEnd) {
      mirrorLog(tp).truncateTo(latest.offset)
      fetchState(topicId, latest.offset, 0, currentLeaderEpoch, ReplicaState.FETCHING, latestEpoch(tp), replicationSessionId)
    } else
      fetchState(topicId, -1, latest.offset - logEnd, currentLeaderEpoch, FETCHING_EARLIEST_OFFSET, latestEpoch(tp), replicationSessionId)
  }

  def maybeTruncateToEarliestOffset(tp: TopicPartition, topicId: Option[Uuid], currentLeaderEpoch: Int,
                                    replicationSessionId: Option[Long], leaderEndOffset: Long,
                                    earliest: OffsetAndEpoch): PartitionFetchState = {
    val logEnd = logEndOffset(tp)
    val fetchOffset = if (earliest.offset > logEnd) {
      mirrorLog(tp).truncateFullyAndStartAt(earliest.offset)
      earliest.offset
    } else logEnd
    fetchState(topicId, fetchOffset, math.max(0, leaderEndOffset - fetchOffset), currentLeaderEpoch,
      ReplicaState.FETCHING, latestEpoch(tp), replicationSessionId)
  }

  private def fetchState(topicId: Option[Uuid], offset: Long, lag: Long, epoch: Int, state: ReplicaState,
                         lastFetchedEpoch: Optional[Integer], sessionId: Option[Long]): PartitionFetchState =
    new PartitionFetchState(topicId.toJava, offset, Optional.of(lag), epoch, state, lastFetchedEpoch,
      sessionId.map(Long.box(_)).toJava, 0)

  /**
   * Fetches every partition that is fetching, each from its fetch offset.
   */
  protected def maybeFetch(): Unit = {
    val fetchable = fetchPartitionsInStates(_ == ReplicaState.FETCHING).filter { case (tp, _) =>
      !failed.contains(tp) && mirrorLog(tp).isReadyForFetch
    }
    if (fetchable.isEmpty) {
      waitForReadyPartitions(brokerConfig.replicaFetchBackoffMs.toLong)
    } else {
      val fetchData = fetchable.map { case (tp, state) =>
        val epoch = if (state.currentLeaderEpoch >= 0) Optional.of[Integer](state.currentLeaderEpoch) else Optional.empty[Integer]
        tp -> new FetchRequest.PartitionData(state.topicId.orElse(Uuid.ZERO_UUID), state.fetchOffset,
          mirrorLog(tp).logStartOffset, brokerConfig.replicaFetchMaxBytes, epoch)
      }.asJava
      // Version 12 names topics, so source and local partitions match by name.
      val builder = FetchRequest.Builder.forConsumer(12.toShort, brokerConfig.replicaFetchWaitMaxMs,
        brokerConfig.replicaFetchMinBytes, fetchData).setMaxBytes(brokerConfig.replicaFetchResponseMaxBytes)
      processFetchRequest(fetchData, builder)
    }
  }

  protected[server] def processFetchRequest(sessionPartitions: java.util.Map[TopicPartition, FetchRequest.PartitionData],
                                            fetchRequest: FetchRequest.Builder): Unit

  /**
   * Appends the fetched records of each partition whose fetch offset is unchanged since the
   * request, and moves its fetch offset past them.
   */
  def processFetchResponse(sessionPartitions: java.util.Map[TopicPartition, FetchRequest.PartitionData],
                           responseData: collection.Map[TopicPartition, PartitionData]): CompletableFuture[_] = {
    val appends = responseData.flatMap { case (tp, data) =>
      val state = partitionStates.stateValue(tp)
      val requested = sessionPartitions.get(tp)
      if (state == null || requested == null || state.state != ReplicaState.FETCHING || state.fetchOffset != requested.fetchOffset) {
        None
      } else Errors.forCode(data.errorCode) match {
        case Errors.NONE =>
          val records = FetchResponse.recordsOrFail(data).asInstanceOf[MemoryRecords]
          val epoch = if (state.currentLeaderEpoch >= 0) Optional.of[Integer](state.currentLeaderEpoch) else Optional.empty[Integer]
          Some(replicaMgr.appendRecordsToFollowerReplica(tp, mirrorLog(tp), state.fetchOffset,
            state.replicationSessionId.orElse(-1L), epoch, records, data.abortedTransactions, data.highWatermark,
            Optional.of(data.logStartOffset), None, quota).toCompletableFuture.thenApply[Unit] { info =>
            val next = info.map(_.lastOffset + 1).getOrElse(state.fetchOffset)
            appendedPartitions.add(tp)
            updateFetcherLagStats(tp, math.max(0, data.highWatermark - next))
            updatePartitionState(tp, old => new PartitionFetchState(old.topicId, next, Optional.of(math.max(0, data.highWatermark - next)),
              old.currentLeaderEpoch, old.state, latestEpoch(tp), old.replicationSessionId, 0))
          })
        case error =>
          handlePartitionException(tp, error.exception)
          None
      }
    }
    CompletableFuture.allOf(appends.toSeq: _*)
  }

  def processFetchFailure(fetchRequest: FetchRequest.Builder, t: Throwable): Unit =
    warn(s"Fetch of ${fetchRequest.fetchData.keySet} failed", t)

  /**
   * The partition goes back to truncation, which finds where to fetch from again.
   */
  def handlePartitionException(tp: TopicPartition, t: Throwable): Unit = {
    warn(s"Mirroring of $tp failed, it will truncate and fetch again", t)
    updatePartitionState(tp, old => new PartitionFetchState(old.topicId, old.fetchOffset, old.lag, old.currentLeaderEpoch,
      ReplicaState.TRUNCATING, old.lastFetchedEpoch, old.replicationSessionId, old.failedAttempts + 1))
  }

  def handleSourceOffsets(offsets: collection.Map[TopicPartition, ListOffsetsPartitionResponse]): Unit =
    debug(s"Source offsets of waiting partitions: $offsets")

  protected def maybeTransitionTierStates(): Unit = {}

  def completeDelayedFetchRequests(): Unit = {
    val appended = appendedPartitions.asScala.toSeq
    appended.foreach(appendedPartitions.remove)
    if (appended.nonEmpty)
      replicaMgr.replicaManager.completeDelayedFetchRequests(appended)
  }

  def checkpointRecoveryOffsets(partitions: Seq[TopicPartition]): Unit = {}

  def acquireFetchBuffer(): Int = brokerConfig.replicaFetchResponseMaxBytes

  def maybeReleaseFetchBuffer(size: Option[Int]): Unit = {}

  def updateFetcherLagStats(tp: TopicPartition, lag: Long): Unit = {}

  private def mirrorLog(tp: TopicPartition): FollowerLog = mirrorLogs.get(tp)

  def latestEpoch(tp: TopicPartition): Optional[Integer] = mirrorLog(tp).latestEpoch

  def logEndOffset(tp: TopicPartition): Long = mirrorLog(tp).logEndOffset

  def updatePartitionState(tp: TopicPartition, update: PartitionFetchState => PartitionFetchState): Unit = inLock(partitionMapLock) {
    Option(partitionStates.stateValue(tp)).foreach(state => partitionStates.update(tp, update(state)))
  }

  def fetchPartitionsInStates(filter: ReplicaState => Boolean): collection.Map[TopicPartition, PartitionFetchState] =
    inLock(partitionMapLock)(partitionStates.all.filter { case (_, state) => filter(state.state) })

  def fetchWaitingPartitions: collection.Map[TopicPartition, PartitionFetchState] = fetchPartitionsInStates(_ == WAITING)

  def isWaitingPartition(tp: TopicPartition): Boolean = Option(partitionStates.stateValue(tp)).exists(_.state == WAITING)
}
