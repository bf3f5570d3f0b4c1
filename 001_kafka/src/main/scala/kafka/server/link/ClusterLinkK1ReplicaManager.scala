/*
 * Implements the cluster-link replica operations by forwarding nearly every call to the broker's
 * local ReplicaManager and its metadata cache. Fetcher setup scans the leader partitions whose
 * partition state names the given link id and hands them to the link manager. Offset and epoch
 * queries resolve the partition and then read its local mirror log. The two K2 mirror-log hooks do
 * nothing here, and the K2 subclass overrides them along with the append path.
 */
package kafka.server.link

import java.util.Optional

import io.confluent.kafka.storage.log.FollowerLog
import kafka.cluster.Partition
import kafka.server.link.ClusterLinkFactory.LinkManager
import kafka.server._
import kafka.utils.Logging
import org.apache.kafka.common.{TopicPartition, Uuid}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.record.MemoryRecords
import org.apache.kafka.common.utils.ExponentialBackoff
import org.apache.kafka.server.LeaderEndPoint
import org.apache.kafka.server.common.OffsetAndEpoch
import org.apache.kafka.storage.internals.log.{AppendOrigin, LogAppendInfo, LogConfig}
import org.apache.kafka.storage.log.metrics.BrokerTopicStats

import scala.jdk.CollectionConverters._

/**
  * Cluster link replica manager that delegates to the local ReplicaManager.
  */
class ClusterLinkK1ReplicaManager(val brokerConfig: KafkaConfig, val replicaManager: ReplicaManager)
    extends ClusterLinkReplicaManager with Logging {

  /**
    * Adds fetchers for any existing leader partitions associated with the specified cluster link.
    */
  override def addFetcherForLeaderPartitions(linkId: Uuid, linkManager: LinkManager): Unit = {
    // Get the list of mirror partitions directly from the partition state of the leader partitions.
    val mirrorPartitions = replicaManager.leaderPartitionsIterator.filter { partition =>
      // Only partitions whose state carries a cluster link with exactly this id count as mirrors
      // of it; a partition with no link gives None, and exists on None is false.
      partition.partitionState.clusterLink.exists(_.linkId == linkId)
    }.toSet
    if (mirrorPartitions.nonEmpty) {
      val added = linkManager.addPartitions(mirrorPartitions)
      // addPartitions reports how many it accepted, and a smaller count than the set size is only
      // logged, not retried.
      if (added != mirrorPartitions.size)
        warn(s"Attempted to add $mirrorPartitions, but only $added partitions were added")
    }
  }

  /**
    * Returns the partition count for the given topic
    */
  override def partitionCount(topic: String): Int = {
    val topicMetadata = replicaManager.metadataCache.getTopicMetadata(
      java.util.Set.of(topic), brokerConfig.interBrokerListenerName, false, false).asScala
    // An unknown topic comes back as an empty result and is reported as 0 partitions; otherwise
    // the single requested topic is the head, and its partition list size is the count.
    if (topicMetadata.isEmpty) 0 else topicMetadata.head.partitions.size
  }

  /**
    * Returns the next offset of the mirror of the given partition, or -1 if the partition is not online.
    */
  override def destLogEndOffset(tp: TopicPartition): Long = {
    replicaManager.onlinePartition(tp) match {
      // The sentinel -1 covers two cases: the partition is offline, or it is online but its mirror
      // leader log is not local to this broker.
      case Some(partition) => partition.mirrorLeaderLogIfLocal.map(_.logEndOffset).getOrElse(-1)
      case None => -1
    }
  }

  /**
    * Return the local log end offset of the specified partition.
    */
  override def logEndOffset(tp: TopicPartition): Long =  {
    // Unlike destLogEndOffset, this throws when the partition is missing or has no local mirror
    // log instead of returning -1.
    replicaManager.getPartitionOrException(tp).mirrorLocalLogOrException.logEndOffset
  }

  /**
   * Like logEndOffset, this and the two epoch reads below throw rather than return a sentinel when
   * the partition or its mirror log is absent.
   */
  override def logStartOffset(tp: TopicPartition): Long =  {
    replicaManager.getPartitionOrException(tp).mirrorLocalLogOrException.logStartOffset
  }

  override def latestEpoch(tp: TopicPartition): Optional[Integer] = {
    replicaManager.getPartitionOrException(tp).mirrorLocalLogOrException.latestEpoch
  }

  override def endOffsetForEpoch(tp: TopicPartition, epoch: Int): Optional[OffsetAndEpoch] = {
    replicaManager.getPartitionOrException(tp).mirrorLocalLogOrException.endOffsetForEpoch(epoch)
  }

  override def markClusterLinkReplicaThrottle(): Unit = {
    replicaManager.markClusterLinkReplicaThrottle()
  }

  override def completeDelayedFetchRequests(topicPartitions: scala.collection.Seq[TopicPartition]): Unit = {
    replicaManager.completeDelayedFetchRequests(topicPartitions)
  }

  override def brokerTopicStats: BrokerTopicStats = replicaManager.brokerTopicStats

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
    // maxBatchSize is accepted but not forwarded here, so no per-link batch size check happens on
    // this path; only the K2 override applies it.
    replicaManager.appendRecordsToFollowerReplica(tp, expectedLogEndOffset, appendOrigin,
      replicationSessionId, leaderEpoch, records, leaderHighWatermark, leaderLogStartOffset, quota)
  }

  override def fetchTierStateMachine(leader: LeaderEndPoint, exponentialBackoff: ExponentialBackoff): TierStateMachine =
    new ConfluentReplicaFetcherTierStateMachine(leader, replicaManager, exponentialBackoff)

  override def onlinePartition(tp: TopicPartition): Option[Partition] =  replicaManager.onlinePartition(tp)
  override def getPartitionOrError(tp: TopicPartition): Either[Errors, Partition] =  replicaManager.getPartitionOrError(tp)
  override def getPartitionOrException(tp: TopicPartition): Partition =  replicaManager.getPartitionOrException(tp)

  /**
   * None means no K2 mirror log is made for the partition, so the matching initialize hook below
   * has nothing to do.
   */
  override def maybeCreateK2MirrorLog(partition: Partition, logConfig: LogConfig): Option[FollowerLog] = None
  override def maybeInitializeK2MirrorLogs(mirrorLogs: collection.Set[FollowerLog]): Unit = {}
}
