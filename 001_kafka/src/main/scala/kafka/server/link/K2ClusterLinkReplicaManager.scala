package kafka.server.link

import io.confluent.conflux.concurrent.{CxCompletableFutureUtil, CxFuture}
import io.confluent.k2.kafka.PartitionRequest
import io.confluent.k2.kafka.link.{K2LinkAssignmentProvider, K2LinkRequestHandler, K2PartitionMetadata, LeaderEpochIndex}
import io.confluent.kafka.common.StorageClass
import io.confluent.kafka.storage.log.FollowerLog
import kafka.cluster.Partition
import kafka.server.{KafkaConfig, ReplicaManager, TierStateMachine}
import kafka.server.metadata.K2KRaftMetadataCache
import kafka.utils.Logging
import org.apache.kafka.common.{InvalidRecordException, TopicIdPartition, TopicPartition, Uuid}
import org.apache.kafka.common.errors.RecordTooLargeException
import org.apache.kafka.common.message.FetchResponseData
import org.apache.kafka.common.record.internal.{MemoryRecords, RecordBatch}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.utils.internals.ExponentialBackoff
import org.apache.kafka.server.LeaderEndPoint
import org.apache.kafka.server.quota.ReplicaQuota
import org.apache.kafka.storage.internals.log.{LogAppendInfo, RecordValidationStats}

import java.util
import java.util.Optional
import java.util.concurrent.{CompletableFuture, CompletionStage, ExecutorService, Future}
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._

/**
 * The cluster-link replicas of a broker on K2: its mirror partitions are [[K2MirrorLog]]s, whose
 * records, writer tokens, leader epochs and truncation live in K2. Calls go through the K2 link
 * request handler and complete on the executor.
 */
class K2ClusterLinkReplicaManager(val brokerConfig: KafkaConfig,
                                  val replicaManager: ReplicaManager,
                                  metadataCache: K2KRaftMetadataCache,
                                  k2RequestHandler: K2LinkRequestHandler,
                                  k2LinkAssignmentProvider: K2LinkAssignmentProvider,
                                  storageClassMapper: TopicIdPartition => Optional[StorageClass],
                                  val executorService: ExecutorService) extends ClusterLinkReplicaManager with Logging {

  def executor(): ExecutorService = executorService

  override protected def logWarn(msg: String, e: Exception): Unit = warn(msg, e)

  /**
   * The executor is handed in running, so there is nothing to start.
   */
  override def startup(): Unit = ()

  override def shutdown(): Unit = executorService.shutdownNow()

  override def shouldCheckpointRecoveryOffsets(): Boolean = false

  /**
   * K2 assigns the link's mirror partitions that this broker fetches. They are handed to the link
   * manager on the executor; a failure is only logged.
   */
  override def addFetcherForLeaderPartitions(linkId: Uuid, linkManager: ClusterLinkFactory.LinkManager): Unit =
    k2LinkAssignmentProvider.fetcherAssignments(linkId).whenCompleteAsyncRaw((assigned, throwable) =>
      try if (throwable == null) {
        val partitions = assigned.asScala.map(Partition(_, Time.SYSTEM, replicaManager)).toSet
        val added = linkManager.addPartitions(partitions)
        if (added != partitions.size)
          warn(s"Attempted to add $partitions, but only $added partitions were added")
      } else
        error(s"error response for assignments on $linkId", throwable)
      catch {
        case e: Throwable => error(s"Failed to add the assigned partitions of $linkId", e)
      }, executorService)

  override def fetchTierStateMachine(leader: LeaderEndPoint, exponentialBackoff: ExponentialBackoff): TierStateMachine =
    new TierStateMachine(leader, replicaManager, false)

  /**
   * A K2 mirror log for a partition of a mirror topic in K2's topics image; none for other topics.
   */
  override def maybeCreateK2MirrorLog(partition: ClusterLinkPartition): Option[FollowerLog] = {
    val tp = partition.partition.topicPartition
    metadataCache.mirrorTopicState(tp.topic).toScala.map { mirror =>
      debug(s"Created K2 mirror log for $tp")
      new K2MirrorLog(tp, Optional.of(mirror.topicId), storageClass(new TopicIdPartition(mirror.topicId, tp)),
        mirror.linkId, None, None, this)
    }
  }

  override def maybeInitializeK2MirrorLogs(mirrorLogs: collection.Set[FollowerLog]): Unit =
    mirrorLogs.foreach(log => k2MirrorLog(log).maybeInitialize())

  /**
   * Appends each batch at its source offset under the log's writer token, one K2 append per batch:
   * a gap before a batch is skipped with no records between, and a batch below the log's end is
   * refused, since K2 cannot rewind. Batches already appended stay when a later one fails.
   */
  override def appendRecordsToFollowerReplica(tp: TopicPartition,
                                              mirrorLog: FollowerLog,
                                              expectedLogEndOffset: Long,
                                              replicationSessionId: Long,
                                              leaderEpoch: Optional[Integer],
                                              records: MemoryRecords,
                                              abortedTransactions: util.List[FetchResponseData.AbortedTransaction],
                                              leaderHighWatermark: Long,
                                              leaderLogStartOffset: Optional[Long],
                                              maxBatchSize: Option[Int],
                                              quota: ReplicaQuota): CompletionStage[Option[LogAppendInfo]] = {
    val log = k2MirrorLog(mirrorLog)
    if (expectedLogEndOffset != log.logEndOffset)
      throw new IllegalStateException(s"Offset mismatch for partition $tp: " +
        s"expectedOffset = $expectedLogEndOffset, logEndOffset = ${log.logEndOffset}")
    val batches = records.batches.asScala.toSeq
    batches.foreach { batch =>
      if (maxBatchSize.exists(_ < batch.sizeInBytes))
        throw new RecordTooLargeException(s"The record batch size in the append to $tp is ${batch.sizeInBytes} bytes, " +
          s"which exceeds the maximum configured value of $maxBatchSize for the cluster link.")
      if (batch.magic != RecordBatch.MAGIC_VALUE_V2)
        throw new InvalidRecordException(s"Record batch with magic value ${batch.magic} not supported")
    }
    if (batches.isEmpty)
      return CompletableFuture.completedStage(None)

    val positions = batches.scanLeft(0)(_ + _.sizeInBytes)
    val appended = batches.zip(positions).foldLeft(CompletableFuture.completedStage[Void](null)) {
      case (previous, (batch, position)) => previous.thenCompose { _ =>
        log.ensureActive()
        val endOffset = log.logEndOffset
        val skipped = if (batch.baseOffset < endOffset)
          throw new InvalidRecordException(s"Truncation of $tp from offset $endOffset to ${batch.baseOffset} not supported for K2")
        else if (batch.baseOffset > endOffset) truncateFullyAndStartAt(log, endOffset, batch.baseOffset)
        else CompletableFuture.completedStage[Void](null)
        skipped.thenCompose(_ => k2(k2RequestHandler.appendMirrorRecords(request(log, log.writerTokenOrException),
          records.slice(position, batch.sizeInBytes)))).thenAccept { baseOffset =>
          if (baseOffset != batch.baseOffset)
            throw new IllegalStateException(s"Unexpected K2 mirror append offset for $tp, expected ${batch.baseOffset}, got $baseOffset")
          log.updateLogEndOffset(batch.lastOffset + 1)
        }
      }
    }.toCompletableFuture
    log.pendingAppend = Some(new PendingMirrorAppend(appended))
    appended.whenComplete((_, _) => log.pendingAppend = None).thenApply { _ =>
      if (quota.isThrottled(tp))
        quota.record(records.sizeInBytes.toLong)
      brokerTopicStats.updateReplicationBytesIn(records.sizeInBytes)
      Some(new LogAppendInfo(batches.head.baseOffset, batches.last.lastOffset, Optional.of(batches.last.partitionLeaderEpoch),
        RecordBatch.NO_TIMESTAMP, RecordBatch.NO_TIMESTAMP, log.logStartOffset, RecordValidationStats.EMPTY,
        batches.last.compressionType, records.sizeInBytes, batches.head.lastOffset))
    }
  }

  /**
   * Takes a new mirror writer token for each partition, which fences the writer holding the old
   * one.
   */
  override def updateK2PartitionWriterTokensForMirrorTransition(partitions: collection.Set[TopicPartition],
                                                                newEpochIsMirror: Boolean): CompletionStage[collection.Map[TopicPartition, Long]] = {
    debug(s"Taking new writer tokens of $partitions, which are mirrors after the transition: $newEpochIsMirror")
    forEachPartition(partitions)(tp => metadata(tp).thenCompose(m => updateWriterToken(tp, storageClass(tp), m.tokens)))
  }

  /**
   * Starts the next leader epoch of each partition at K2's end offset.
   */
  override def maybeBumpK2LeaderEpochForMirrorTransition(partitions: collection.Set[TopicPartition],
                                                         newEpochIsMirror: Boolean): CompletionStage[collection.Map[TopicPartition, MirrorTransitionMetadata]] =
    forEachPartition(partitions)(tp => metadata(tp).thenCompose(m => bumpLeaderEpoch(tp, m.leaderEpoch, m.stop)))

  /**
   * Truncates each partition in K2 to its offset and starts the next leader epoch there.
   */
  override def maybeTruncateAndBumpK2LeaderEpochForFailback(truncateOffsets: collection.Map[TopicPartition, Long]): CompletionStage[collection.Map[TopicPartition, MirrorTransitionMetadata]] =
    forEachPartition(truncateOffsets.keySet) { tp =>
      val offset = truncateOffsets(tp.topicPartition)
      metadata(tp).thenCompose(m => k2(k2RequestHandler.truncateMirror(request[Void](tp, null),
        m.leaderEpoch, offset)).thenCompose(_ => bumpLeaderEpoch(tp, m.leaderEpoch, offset)))
    }

  /**
   * The epoch stays when leader epochs are not carried into K2.
   */
  private def bumpLeaderEpoch(tp: TopicIdPartition, epoch: Int, startOffset: Long): CompletionStage[MirrorTransitionMetadata] =
    if (!brokerConfig.k2LeaderEpochEnabled) CompletableFuture.completedStage(new MirrorTransitionMetadata(epoch, startOffset))
    else k2(k2RequestHandler.updateLeaderEpoch(request[Void](tp, null), epoch, epoch + 1, startOffset))
      .thenApply((index: LeaderEpochIndex) => new MirrorTransitionMetadata(index.currentLeaderEpoch, startOffset))

  private def forEachPartition[T](partitions: collection.Set[TopicPartition])(
    call: TopicIdPartition => CompletionStage[T]): CompletionStage[collection.Map[TopicPartition, T]] = {
    val calls = partitions.toSeq.map(tp => tp -> call(new TopicIdPartition(metadataCache.getTopicId(tp.topic), tp)).toCompletableFuture)
    CompletableFuture.allOf(calls.map(_._2): _*).thenApply(_ => calls.map { case (tp, future) => tp -> future.join }.toMap)
  }

  private def metadata(tp: TopicIdPartition): CompletionStage[K2PartitionMetadata] =
    k2(k2RequestHandler.mirrorPartitionMetadata(request[Void](tp, null)))

  private def storageClass(tp: TopicIdPartition): StorageClass =
    storageClassMapper(tp).orElseThrow(() => new IllegalArgumentException(s"No storage class found for topic partition: $tp"))

  private def k2MirrorLog(log: FollowerLog): K2MirrorLog = log match {
    case k2Log: K2MirrorLog => k2Log
    case _ => throw new IllegalStateException(s"Mirror log is not a K2 log: $log")
  }

  private def k2[T](future: CxFuture[T]): CompletableFuture[T] =
    CxCompletableFutureUtil.toCompletableFuture(future, executorService)

  private def request[T](log: K2MirrorLog, payload: T): PartitionRequest[T] =
    new PartitionRequest(log.topicIdPartition, log.storageClass, payload)

  private def request[T](tp: TopicIdPartition, payload: T): PartitionRequest[T] =
    new PartitionRequest(tp, storageClass(tp), payload)

  /**
   * Also takes K2's start and end offsets as the log's.
   */
  def refreshK2LogMetadata(log: K2MirrorLog): CompletionStage[K2PartitionMetadata] =
    k2(k2RequestHandler.mirrorPartitionMetadata(request[Void](log, null))).thenApply { metadata =>
      log.updateLogStartOffset(metadata.start)
      log.updateLogEndOffset(metadata.stop)
      metadata
    }

  /**
   * Takes a new writer token, which fences the writers holding older ones, if K2's tokens are
   * still the given ones.
   */
  def updateWriterToken(tp: TopicIdPartition, storageClass: StorageClass,
                        tokens: util.Map[String, java.lang.Long]): CompletionStage[Long] =
    k2(k2RequestHandler.updateMirrorWriterToken(new PartitionRequest(tp, storageClass, tokens))).thenApply(_.longValue)

  /**
   * Moves the end of the log from endOffset to newOffset with no records between.
   */
  def truncateFullyAndStartAt(log: K2MirrorLog, endOffset: Long, newOffset: Long): CompletionStage[Void] =
    k2(k2RequestHandler.skipMirrorOffsets(request(log, log.writerTokenOrException), endOffset, newOffset))
      .thenAccept(_ => log.updateLogEndOffset(newOffset))

  /**
   * Loads the leader epochs, starting the first one at endOffset if K2 has none.
   */
  def initializeLeaderEpochForMirror(log: K2MirrorLog, leaderEpochToken: Int, endOffset: Long): CompletionStage[Void] =
    updateLeaderEpoch(log, leaderEpochToken, leaderEpochToken, endOffset)

  /**
   * Starts the source's epoch at the log end offset, if K2's epoch is still leaderEpochToken.
   */
  def maybeBumpK2LeaderEpochToSourceEpoch(log: K2MirrorLog, newEpoch: Int, leaderEpochToken: Int): CompletionStage[Void] =
    if (!brokerConfig.k2LeaderEpochEnabled) CompletableFuture.completedStage(null)
    else updateLeaderEpoch(log, leaderEpochToken, newEpoch, log.logEndOffset)

  private def updateLeaderEpoch(log: K2MirrorLog, expectedEpoch: Int, newEpoch: Int, startOffset: Long): CompletionStage[Void] =
    k2(k2RequestHandler.updateLeaderEpoch(request[Void](log, null), expectedEpoch, newEpoch, startOffset))
      .thenAccept((index: LeaderEpochIndex) => log.setLeaderEpochIndex(index))
}

/**
 * An append of mirrored records to a K2 mirror log that has not completed yet.
 */
class PendingMirrorAppend(val appendFuture: Future[_])
