/*
 * Defines what cluster-link fetchers need from the broker's replica layer. It lists leader
 * partitions per link and appends mirrored records to follower logs asynchronously. It also drives
 * K2 mirror-log setup and epoch changes when a partition moves between mirror and non-mirror.
 * Default methods delegate to the wrapped ReplicaManager or fix a policy, and implementers supply
 * the rest.
 */
package kafka.server.link

import io.confluent.kafka.storage.log.FollowerLog
import kafka.server.{KafkaConfig, ReplicaManager, TierStateMachine}
import org.apache.kafka.common.{TopicPartition, Uuid}
import org.apache.kafka.common.message.FetchResponseData
import org.apache.kafka.common.record.internal.MemoryRecords
import org.apache.kafka.common.utils.internals.ExponentialBackoff
import org.apache.kafka.server.LeaderEndPoint
import org.apache.kafka.server.quota.ReplicaQuota
import org.apache.kafka.storage.internals.log.LogAppendInfo
import org.apache.kafka.storage.log.metrics.BrokerTopicStats

import java.util.Optional
import java.util.concurrent.{CompletionStage, ExecutorService}

/**
 * What cluster-link fetchers need from the broker's replicas: the leader partitions of a link,
 * appending mirrored records at their source offsets, and the K2 mirror-log hooks.
 */
trait ClusterLinkReplicaManager {
  def brokerConfig: KafkaConfig

  def replicaManager: ReplicaManager

  def executorService: ExecutorService

  protected def logWarn(msg: String, e: Exception): Unit

  def startup(): Unit

  def shutdown(): Unit

  /**
   * Delegates to the wrapped ReplicaManager, so implementers need not supply stats.
   */
  def brokerTopicStats: BrokerTopicStats = replicaManager.brokerTopicStats

  /**
   * Recovery offsets are checkpointed unless an implementation overrides this default.
   */
  def shouldCheckpointRecoveryOffsets(): Boolean = true

  def addFetcherForLeaderPartitions(linkId: Uuid, linkManager: ClusterLinkFactory.LinkManager): Unit

  /**
   * Completes asynchronously with the append info, or None when nothing was appended.
   * expectedLogEndOffset ties the records to where the follower log should stand.
   */
  def appendRecordsToFollowerReplica(tp: TopicPartition,
                                     mirrorLog: FollowerLog,
                                     expectedLogEndOffset: Long,
                                     replicationSessionId: Long,
                                     leaderEpoch: Optional[Integer],
                                     records: MemoryRecords,
                                     abortedTransactions: java.util.List[FetchResponseData.AbortedTransaction],
                                     leaderHighWatermark: Long,
                                     leaderLogStartOffset: Optional[Long],
                                     maxBatchSize: Option[Int],
                                     quota: ReplicaQuota): CompletionStage[Option[LogAppendInfo]]

  def fetchTierStateMachine(leader: LeaderEndPoint, exponentialBackoff: ExponentialBackoff): TierStateMachine

  /**
   * Gives None when no K2 mirror log is created for the partition. The logs returned have the type
   * that maybeInitializeK2MirrorLogs takes.
   */
  def maybeCreateK2MirrorLog(partition: ClusterLinkPartition): Option[FollowerLog]

  def maybeInitializeK2MirrorLogs(mirrorLogs: collection.Set[FollowerLog]): Unit

  /**
   * newEpochIsMirror tells which way the transition goes. The result maps each partition to a
   * Long.
   */
  def updateK2PartitionWriterTokensForMirrorTransition(partitions: collection.Set[TopicPartition],
                                                       newEpochIsMirror: Boolean): CompletionStage[collection.Map[TopicPartition, Long]]

  /**
   * Each partition in the result maps to its new leader epoch and the offset that epoch starts at.
   */
  def maybeBumpK2LeaderEpochForMirrorTransition(partitions: collection.Set[TopicPartition],
                                                newEpochIsMirror: Boolean): CompletionStage[collection.Map[TopicPartition, MirrorTransitionMetadata]]

  /**
   * Takes a truncation offset per partition and returns the same per-partition epoch and start
   * offset as the mirror transition.
   */
  def maybeTruncateAndBumpK2LeaderEpochForFailback(truncateOffsets: collection.Map[TopicPartition, Long]): CompletionStage[collection.Map[TopicPartition, MirrorTransitionMetadata]]
}
