/*
 * Supplies K1 cluster-link replica behavior by delegating to the local ReplicaManager. Mirror
 * partitions that this broker leads are handed to a link manager, fetched records are appended
 * synchronously, and tier fetching uses ConfluentReplicaFetcherTierStateMachine. The K2 mirror-log
 * hooks do nothing or return None. The K2 token, epoch-bump and failback-truncation operations
 * return stages that have already failed with UnsupportedOperationException. A single-thread
 * executor is created in startup and stopped in shutdown, so executorService returns null before
 * startup runs.
 */
package kafka.server.link

import io.confluent.kafka.storage.log.FollowerLog
import kafka.server.ConfluentReplicaFetcherTierStateMachine
import kafka.server.KafkaConfig
import kafka.server.ReplicaManager
import kafka.server.TierStateMachine
import kafka.utils.Logging
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.message.FetchResponseData
import org.apache.kafka.common.record.internal.MemoryRecords
import org.apache.kafka.common.utils.internals.ExponentialBackoff
import org.apache.kafka.common.utils.internals.ThreadUtils
import org.apache.kafka.server.LeaderEndPoint
import org.apache.kafka.server.quota.ReplicaQuota
import org.apache.kafka.storage.internals.log.AppendOrigin
import org.apache.kafka.storage.internals.log.LogAppendInfo

import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class K1ClusterLinkReplicaManager(val brokerConfig: KafkaConfig, val replicaManager: ReplicaManager)
  extends ClusterLinkReplicaManager with Logging {
  
  /**
   * Stays null until startup assigns it, and shutdown checks for null so it can run without a
   * prior startup.
   */
  private var executor: ExecutorService = _

  override def executorService: ExecutorService = executor

  override protected def logWarn(msg: String, e: Exception): Unit = warn(msg, e)
  
  override def startup(): Unit = {
    // The true argument makes the threads daemons, and the name pattern embeds the broker id.
    executor = Executors.newSingleThreadExecutor(
      ThreadUtils.createThreadFactory("cl-replica-manager-broker-" + brokerConfig.brokerId + "-%d", true))
  }

  override def addFetcherForLeaderPartitions(linkId: Uuid, linkManager: ClusterLinkFactory.LinkManager): Unit = {
    // Keeps only the partitions this broker leads whose partition state carries a cluster link
    // with exactly this linkId. Collecting them into a Set means the size compared below counts
    // distinct partitions.
    val mirrorPartitions = replicaManager.leaderPartitionsIterator.filter { partition =>
      partition.partitionState.clusterLink.filter(_.linkId == linkId).isPresent
    }.toSet
    if (mirrorPartitions.nonEmpty) {
      val added = linkManager.addPartitions(mirrorPartitions)
      // addPartitions returns how many partitions it accepted. A shortfall, such as 3 added out of
      // 5, is only logged, and nothing is retried.
      if (added != mirrorPartitions.size) {
        warn(s"Attempted to add $mirrorPartitions, but only $added partitions were added")
      }
    }
  }
  
  override def appendRecordsToFollowerReplica(
      tp: TopicPartition,
      mirrorLog: FollowerLog,
      expectedLogEndOffset: Long,
      replicationSessionId: Long,
      leaderEpoch: Optional[Integer],
      records: MemoryRecords,
      abortedTransactions: java.util.List[FetchResponseData.AbortedTransaction],
      leaderHighWatermark: Long,
      leaderLogStartOffset: Optional[Long],
      maxBatchSize: Option[Int],
      quota: ReplicaQuota
    ): CompletionStage[Option[LogAppendInfo]] =
    // The append runs on the calling thread, so the returned stage is already complete when this
    // method returns, and the append origin is always REPLICATION.
    CompletableFuture.completedStage(replicaManager.appendRecordsToFollowerReplica(tp, expectedLogEndOffset,
      AppendOrigin.REPLICATION, replicationSessionId, leaderEpoch, records, leaderHighWatermark,
      leaderLogStartOffset, quota))

  override def fetchTierStateMachine(leader: LeaderEndPoint, exponentialBackoff: ExponentialBackoff): TierStateMachine = {
    new ConfluentReplicaFetcherTierStateMachine(leader, replicaManager, exponentialBackoff)
  }
  
  /**
   * Always returns None, so callers never get a FollowerLog from this manager.
   */
  override def maybeCreateK2MirrorLog(partition: ClusterLinkPartition): Option[FollowerLog] = None

  override def maybeInitializeK2MirrorLogs(mirrorLogs: collection.Set[FollowerLog]): Unit = { }

  /**
   * Callers receive a failed stage instead of a thrown exception, so the error shows up only
   * through the stage's completion handlers.
   */
  override def updateK2PartitionWriterTokensForMirrorTransition(
    partitions: collection.Set[TopicPartition], newEpochIsMirror: Boolean): CompletionStage[collection.Map[TopicPartition, Long]] =
    CompletableFuture.failedStage(new UnsupportedOperationException("Tokens are not supported in K1"))

  override def maybeBumpK2LeaderEpochForMirrorTransition(
    partitions: collection.Set[TopicPartition], newEpochIsMirror: Boolean): CompletionStage[collection.Map[TopicPartition, MirrorTransitionMetadata]] =
    CompletableFuture.failedStage(new UnsupportedOperationException("Leader epochs are not bumped by link coordinator during mirror transition in K1"))
  
  override def maybeTruncateAndBumpK2LeaderEpochForFailback(
    truncateOffsets: collection.Map[TopicPartition, Long]): CompletionStage[collection.Map[TopicPartition, MirrorTransitionMetadata]] =
    CompletableFuture.failedStage(new UnsupportedOperationException("Truncation cannot be performed by link coordinator during failback in K1"))
  
  override def shutdown(): Unit = {
    if (executor != null)
      // shutdownNow interrupts running tasks and drops queued ones without waiting for them to
      // finish.
      executor.shutdownNow()
  }
}
