/*
 * Mirrors records into K2 by calling the K2 link request handler instead of appending to a local
 * log, and keeps each K2MirrorLog's start and end offsets in step with what K2 reports. Fetcher
 * assignments arrive asynchronously from the assignment provider and are passed to the link
 * manager on the given executor. An append walks the fetched batches one at a time. For each batch
 * it checks the batch, refreshes offsets from K2, fills any gap before the batch's base offset
 * with an empty data ref so source offsets stay the same, then sends the batch. Moving backwards
 * is rejected, and any failure is thrown after earlier batches of the same call are already in K2.
 */
package kafka.server.link

import java.time.Duration
import java.util.Collections
import java.util.Optional
import java.util.concurrent.Executor

import io.confluent.k2.kafka.link.{K2LinkAssignmentProvider, K2LinkRequestHandler}
import io.confluent.k2.kafka.PartitionRequest
import io.confluent.kafka.storage.log.FollowerLog
import kafka.cluster.Partition
import kafka.server.link.ClusterLinkFactory.LinkManager
import kafka.server.ReplicaManager
import kafka.server.ReplicaQuota
import kafka.server.KafkaConfig
import kafka.server.TierStateMachine
import kafka.utils.Logging
import org.apache.kafka.common.InvalidRecordException
import org.apache.kafka.common.errors.{InvalidReplicationOffsetException, RecordTooLargeException}
import org.apache.kafka.common.record.MutableRecordBatch
import org.apache.kafka.common.{KafkaException, TopicIdPartition, TopicPartition, Uuid}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.record.MemoryRecords
import org.apache.kafka.common.record.RecordBatch
import org.apache.kafka.common.record.RecordValidationStats
import org.apache.kafka.common.utils.ExponentialBackoff
import org.apache.kafka.metadata.MetadataCache
import org.apache.kafka.server.LeaderEndPoint
import org.apache.kafka.storage.internals.log.AppendOrigin
import org.apache.kafka.storage.internals.log.LogAppendInfo
import org.apache.kafka.storage.internals.log.LogConfig

import scala.compat.java8.FunctionConverters._
import scala.jdk.OptionConverters._

/**
  * K2 specific variant of ClusterLinkK1ReplicaManager. Mirrored records are appended through
  * the K2 link request handler, and source offsets are preserved by skipping offsets with
  * empty data refs.
  */
class ClusterLinkK2ReplicaManager(override val brokerConfig: KafkaConfig,
                                  replicaManagerDelegate: ReplicaManager,
                                  metadataCache: MetadataCache,
                                  k2RequestHandler: K2LinkRequestHandler,
                                  k2LinkAssignmentProvider: K2LinkAssignmentProvider,
                                  val executor: Executor)
    extends ClusterLinkK1ReplicaManager(brokerConfig, replicaManagerDelegate) with Logging {

  /**
   * Each blocking K2 call waits at most this long; callers wrap any exception from the blocking
   * call, timeouts included, in a KafkaException.
   */
  val CALL_TIMEOUT: Duration = Duration.ofSeconds(30)

  /**
    * Discovers and adds fetchers for partitions that need to be mirrored on this broker.
    */
  override def addFetcherForLeaderPartitions(linkId: Uuid, linkManager: LinkManager): Unit = {
    // The callback runs on the given executor, not on the completing thread. Exactly one of
    // partitions or throwable is used, and anything thrown while handling the assignment is caught
    // and logged so it never escapes into the future.
    k2LinkAssignmentProvider.fetcherAssignments(linkId).whenCompleteAsyncRaw(asJavaBiConsumer((partitions, throwable) => {
      try if (throwable == null) {
        debug(s"response for assignments on $linkId is $partitions")
        linkManager.handleFetcherAssignment(partitions)
      } else
        error(s"error response for assignments on $linkId", throwable)
      catch {
        case e: Throwable =>
          error(s"assignments request result ret: $partitions throwable: $throwable, complete block exception:", e)
      }
    }), executor)
  }

  override def shouldCheckpointRecoveryOffsets: Boolean = false

  override def fetchTierStateMachine(leader: LeaderEndPoint, exponentialBackoff: ExponentialBackoff): TierStateMachine =
    // A plain TierStateMachine over the delegate replica manager with the flag false, rather than
    // the one the base class builds; the backoff argument is ignored.
    new TierStateMachine(leader, replicaManager, false)

  override def appendRecordsToFollowerReplica(tp: TopicPartition,
                                              expectedLogEndOffset: Long,
                                              appendOrigin: AppendOrigin,
                                              replicationSessionId: Long,
                                              leaderEpoch: Optional[Integer],
                                              records: MemoryRecords,
                                              leaderHighWatermark: Long,
                                              leaderLogStartOffset: Optional[Long],
                                              maxBatchSize: Option[Int],
                                              quota: ReplicaQuota): Option[LogAppendInfo] = {
    val mirrorLog = k2MirrorLog(tp)
    val topicIdPartition = toTopicIdPartition(tp)
    // firstOffset stays -1 until the first batch passes the end-offset check, which is how the
    // first iteration is recognised; nextOffset ends as one past the last appended offset.
    var firstOffset: Long = -1L
    var nextOffset: Long = -1L
    // Byte position of the current batch within records, advanced by each batch's size so that
    // slice cuts out exactly that batch.
    var bufferPosition: Int = 0
    var lastOffsetOfFirstBatch: Long = -1L
    var lastLeaderEpoch: Optional[Integer] = Optional.empty()
    var compressionType = org.apache.kafka.common.record.CompressionType.NONE
    trace(s"appendRecordsToFollowerReplica $tp expectedLogEndOffset=$expectedLogEndOffset")
    records.batches.forEach { inputBatch =>
      nextOffset = inputBatch.baseOffset
      trace(s"Appending next batch $tp at offset $nextOffset")
      val size = inputBatch.sizeInBytes
      // For example, with maxBatchSize Some(1048576) and a 2 MB batch, this throws before that
      // batch is sent, while earlier batches of this call stay appended.
      if (maxBatchSize.exists(_ < size)) {
        val message = s"The record batch size in the append to $tp is $size bytes, " +
          s"which exceeds the maximum configured value of $maxBatchSize for the cluster link."
        warn(message)
        throw new RecordTooLargeException(message)
      } else {
        // The slice should parse as exactly one v2 batch, and the checks here and after the offset
        // handling reject an empty slice, other magic values or a second batch.
        val batchRecords = records.slice(bufferPosition, size)
        val iterator = batchRecords.batches.iterator
        if (!iterator.hasNext) {
          val message = s"Empty batch found during mirroring of $tp"
          warn(message)
          throw new InvalidRecordException(message);
        }
        val recordBatch = iterator.next.asInstanceOf[MutableRecordBatch]
        if (recordBatch.magic != RecordBatch.MAGIC_VALUE_V2) {
          val message = s"Record batch with magic value ${recordBatch.magic} not supported"
          warn(message)
          throw new InvalidRecordException(message);
        }
        // K2 offsets are re-read before every batch, and the refresh may also move the end forward
        // to a pending log start offset.
        val (mirrorStartOffset, mirrorEndOffset) = refreshK2StartAndEndOffset(mirrorLog)
        if (firstOffset == -1L) {
          // The caller's expected end offset is compared with K2's only on the first batch; later
          // batches are held in line by the base-offset check after the append.
          if (expectedLogEndOffset != mirrorEndOffset) {
            throw new InvalidReplicationOffsetException(s"Offset mismatch for partition $tp: " +
              s"expectedOffset = $expectedLogEndOffset, logEndOffset = $mirrorEndOffset")
          }
          firstOffset = nextOffset
        }
        // Example with K2 end 100: base 95 is rejected as truncation, base 100 is appended
        // directly, and base 105 first skips offsets 100 to 105 with an empty data ref and is then
        // appended at 105.
        if (nextOffset < mirrorEndOffset) {
          val message = s"Truncation of $tp from offset $mirrorEndOffset to $nextOffset not supported for K2"
          warn(message)
          throw new InvalidRecordException(message);
        } else if (nextOffset > mirrorEndOffset) {
          debug(s"Skipping offsets for $tp from $mirrorEndOffset to $nextOffset for preserving source offsets")
          addEmptyDataRef(topicIdPartition, mirrorEndOffset, nextOffset)
        } //else we are adding a new data ref to the end of the mirror log

        if (iterator.hasNext) {
          val message = s"Rejecting appends for $tp due to unexpected batch after slicing"
          warn(message)
          throw new InvalidRecordException(message);
        }
        val request = new PartitionRequest(topicIdPartition, batchRecords)
        // A single request is sent, so result 0 belongs to this batch; any exception from the call
        // or the wait becomes a KafkaException.
        val result = try {
          k2RequestHandler.appendMirrorRecords(Collections.singletonList(request))
            .block(CALL_TIMEOUT).get(0)
        } catch {
          case e: Exception =>
            val message = s"Failed to mirror records for partition $tp"
            error(message, e)
            throw new KafkaException(message, e)
        }
        val errorCode= result.response.errorCode
        if (errorCode != Errors.NONE.code) {
          warn(s"Mirror append failed with error ${result.response}")
          // A non-zero error code from K2 is rethrown as the matching Kafka error exception.
          throw Errors.forCode(errorCode).exception()
        }

        val baseOffset = result.response.baseOffset
        // K2 must place the batch at the requested base offset, otherwise mirrored offsets would
        // no longer match the source.
        if (baseOffset != nextOffset) {
          val errorMessage = s"Unexpected K2 mirror append offset for $tp, expected $nextOffset, got $baseOffset"
          warn(errorMessage)
          throw new IllegalStateException(errorMessage)
        }

        bufferPosition += size
        // Example: a batch with base 105 and last offset 109 gives nextOffset 110, which becomes
        // the mirror log end; on the first batch, lastOffsetOfFirstBatch becomes 109.
        nextOffset = baseOffset + (inputBatch.lastOffset - inputBatch.baseOffset) + 1L
        mirrorLog.updateLogEndOffset(nextOffset)
        if (lastOffsetOfFirstBatch == -1L)
          lastOffsetOfFirstBatch = nextOffset - 1L
        compressionType = inputBatch.compressionType
        lastLeaderEpoch = Optional.of(inputBatch.partitionLeaderEpoch)
      }
    }

    // Timestamps are not tracked and validation stats are empty. The reported range runs from the
    // first batch's base to nextOffset - 1, with the log start taken from the mirror log after the
    // last refresh.
    val logAppendInfo = new LogAppendInfo(
      firstOffset, nextOffset - 1,
      lastLeaderEpoch,
      RecordBatch.NO_TIMESTAMP,
      RecordBatch.NO_TIMESTAMP,
      mirrorLog.logStartOffset,
      RecordValidationStats.EMPTY,
      compressionType,
      records.sizeInBytes,
      lastOffsetOfFirstBatch)

    // Bytes are charged to the quota only while the partition is throttled, but replication
    // bytes-in always counts the whole input size.
    if (quota.isThrottled(tp))
      quota.record(records.sizeInBytes.toLong)
    brokerTopicStats.updateReplicationBytesIn(tp.topic, records.sizeInBytes)
    Some(logAppendInfo)
  }

  override def maybeCreateK2MirrorLog(partition: Partition, logConfig: LogConfig): Option[FollowerLog] = {
    // The truncation callback reads K2's current end offset and skips from there to the new
    // offset, moving the log end forward without deleting anything.
    val mirrorLog = new K2MirrorLog(partition.topicPartition(), partition.topicId.toJava, logConfig,
      (log: K2MirrorLog, newOffset: Long) => {
        val (_, mirrorEndOffset) = refreshK2StartAndEndOffset(log)
        truncateFullyAndStartAt(log, mirrorEndOffset, newOffset)
      })
    debug(s"Created K2 mirror log for ${partition.topicPartition()}")
    Some(mirrorLog)
  }

  override def maybeInitializeK2MirrorLogs(mirrorLogs: collection.Set[FollowerLog]): Unit = {
    mirrorLogs.foreach {
      case log: K2MirrorLog =>
        // Each log is initialized once: the refresh loads its start and end from K2 before it is
        // marked.
        if (!log.initialized) {
          refreshK2StartAndEndOffset(log)
          log.markInitialized()
        }
      case log =>
        throw new IllegalStateException(s"Mirror log is not a K2 log: $log")
    }
  }

  private def k2MirrorLog(tp: TopicPartition): K2MirrorLog = {
    val mirrorLog = replicaManager.getPartitionOrException(tp).mirrorLocalLogOrException
    mirrorLog match {
      case k2Log: K2MirrorLog => k2Log
      case _ => throw new IllegalStateException(s"Mirror log is not a K2 log: $mirrorLog")
    }
  }

  private def truncateFullyAndStartAt(mirrorLog: K2MirrorLog, endOffset: Long, newOffset: Long): Unit = {
    val tp = mirrorLog.topicPartition()
    try {
      // The skip is requested before the local end offset moves, so the log end only changes after
      // K2 has accepted the skip.
      addEmptyDataRef(toTopicIdPartition(tp), endOffset, newOffset)
      mirrorLog.updateLogEndOffset(newOffset)
    } catch {
      case e: Exception =>
        val message = s"Failed to truncate mirror log for $tp and start at $newOffset"
        error(message, e)
        throw new KafkaException(message, e)
    }
  }

  private def addEmptyDataRef(topicIdPartition: TopicIdPartition, curEndOffset: Long, newOffset: Long): Unit = {
    try {
      k2RequestHandler.skipMirrorOffsets(topicIdPartition, curEndOffset, newOffset).block(CALL_TIMEOUT)
      debug(s"Added empty data ref $topicIdPartition to skip offsets from $curEndOffset to $newOffset")
    } catch {
      case e: Exception =>
        val message = s"Failed to append empty data ref for $topicIdPartition to skip offsets from $curEndOffset to $newOffset"
        error(message, e)
        throw new KafkaException(message, e)
    }
  }

  private def toPartitionRequest(tp: TopicPartition): PartitionRequest[Void] = {
    // A metadata request needs only the topic-id partition, so the payload is null.
    new PartitionRequest[Void](toTopicIdPartition(tp), null)
  }

  private def toTopicIdPartition(tp: TopicPartition): TopicIdPartition = {
    val topicId = metadataCache.getTopicId(tp.topic)
    val topicIdPartition = new TopicIdPartition(topicId, tp)
    topicIdPartition
  }

  private def refreshK2StartAndEndOffset(mirrorLog: K2MirrorLog): (Long, Long) = {
    val tp = mirrorLog.topicPartition()
    try {
      val resp = k2RequestHandler.mirrorPartitionMetadata(toPartitionRequest(tp)).block(CALL_TIMEOUT)
      val metadata = resp.response

      // A pending log start offset beyond the K2 end offset moves the log end to it,
      // otherwise the log end offset follows the K2 end offset
      val logStartOffset = mirrorLog.pendingLogStartOffset
      // Example with K2 stop 150: a pending start of 200 skips 150 to 200 and gives end 200, while
      // a pending start of 120, or none, gives end 150.
      val logEndOffset = logStartOffset match {
        case Some(pendingStartOffset) if pendingStartOffset > metadata.stop =>
          truncateFullyAndStartAt(mirrorLog, metadata.stop, pendingStartOffset)
          pendingStartOffset;
        case _ =>
          mirrorLog.updateLogEndOffset(metadata.stop)
          metadata.stop
      }

      // The start offset always comes from K2, even when the end was moved to a pending start. The
      // result pairs K2's start with the effective end.
      mirrorLog.updateLogStartOffset(metadata.start)
      (metadata.start, logEndOffset)
    } catch {
      case e: Exception =>
        val message = s"Failed to refresh K2 offsets for $tp"
        error(message, e)
        throw new KafkaException(message, e)
    }
  }
}
