package kafka.server

import io.confluent.link.api.MirrorTopic
import kafka.cluster.Partition
import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopic
import org.apache.kafka.common.message.IncrementalAlterConfigsRequestData
import org.apache.kafka.common.message.MetadataResponseData.MetadataResponseTopic
import org.apache.kafka.common.record.internal.MemoryRecords
import org.apache.kafka.common.{TopicPartition, Uuid}
import org.apache.kafka.coordinator.group.GroupCoordinator
import org.apache.kafka.image.{TopicImage, TopicsImage}
import org.apache.kafka.metadata.MetadataCache
import org.apache.kafka.server.quota.ReplicaQuota
import org.apache.kafka.storage.internals.log.{AppendOrigin, LogAppendInfo}

import java.util.Optional
import scala.jdk.CollectionConverters._

/**
 * Members the cluster-link code calls on Apache Kafka classes that they lack, each computed from
 * the class's own state.
 */
package object link {

  /**
   * The FindCoordinator key type of cluster-link coordinators, next to GROUP (0), TRANSACTION (1)
   * and SHARE (2).
   */
  private[link] val ClusterLinkCoordinatorType: Byte = 3

  implicit class ClusterLinkKafkaConfig(val config: KafkaConfig) extends AnyVal {
    private def boolean(key: String, default: Boolean = false): Boolean =
      Option(config.originals.get(key)).fold(default)(_.toString.toBoolean)
    private def int(key: String, default: Int): Int = Option(config.originals.get(key)).map(_.toString.toInt).getOrElse(default)

    def clusterLinkK2Enable: Boolean = boolean("cluster.link.k2.enable")
    def clusterLinkLocalAdminMultiTenantEnable: Boolean = boolean("cluster.link.local.admin.multitenant.enable")
    def clusterLinkAdminRequestBatchSize: Int = int("cluster.link.admin.request.batch.size", 100)
    def clusterLinkAdminMaxInFlightRequests: Int = int("cluster.link.admin.max.in.flight.requests", 5)
    def k2LeaderEpochEnabled: Boolean = boolean("cluster.link.k2.leader.epoch.enable", default = true)
  }

  implicit class ClusterLinkReplicaManagerOps(val replicaManager: ReplicaManager) extends AnyVal {
    def leaderPartitionsIterator: Iterator[Partition] = replicaManager.logManager.allLogs.iterator.asScala
      .flatMap(log => replicaManager.onlinePartition(log.topicPartition)).filter(_.isLeader)

    /**
     * Appends records fetched from the source at their source offsets, as a follower does, if
     * the local log still ends at expectedLogEndOffset.
     */
    def appendRecordsToFollowerReplica(tp: TopicPartition,
                                       expectedLogEndOffset: Long,
                                       origin: AppendOrigin,
                                       replicationSessionId: Long,
                                       leaderEpoch: Optional[Integer],
                                       records: MemoryRecords,
                                       leaderHighWatermark: Long,
                                       leaderLogStartOffset: Optional[Long],
                                       quota: ReplicaQuota): Option[LogAppendInfo] = {
      val partition = replicaManager.getPartitionOrException(tp)
      val log = partition.localLogOrException
      if (log.logEndOffset != expectedLogEndOffset)
        throw new IllegalStateException(s"Log end offset of $tp is ${log.logEndOffset}, expected $expectedLogEndOffset")
      if (records.sizeInBytes == 0) {
        None
      } else {
        // A mirror keeps the source's batch epochs, which may be above the local partition's own.
        val epoch = records.batches.asScala.foldLeft(leaderEpoch.orElse(partition.getLeaderEpoch).intValue)(_ max _.partitionLeaderEpoch)
        val info = log.appendAsFollower(records, epoch)
        log.maybeUpdateHighWatermark(math.min(leaderHighWatermark, log.logEndOffset))
        quota.record(records.sizeInBytes)
        Some(info)
      }
    }
  }

  /**
   * The cluster-link state of a partition: the link its topic mirrors over, if any.
   */
  case class PartitionLinkState(clusterLink: Optional[ClusterLinkData])

  implicit class ClusterLinkPartitionOps(val partition: Partition) extends AnyVal {
    def partitionState: PartitionLinkState = PartitionLinkState(
      partition.topicId.fold(Optional.empty[MirrorTopic])(MirrorTopicsImage.mirrorTopic)
        .map(mirror => ClusterLinkData(mirror.linkName, mirror.linkId)))
  }

  implicit class MirrorTopicImage(val topic: TopicImage) extends AnyVal {
    def mirrorTopic(): Optional[MirrorTopic] = MirrorTopicsImage.mirrorTopic(topic.id)
  }

  implicit class MirrorTopicsByLink(val topics: TopicsImage) extends AnyVal {
    def topicsByLinkId(linkId: Uuid): java.util.Map[Uuid, TopicImage] =
      topics.topicsById.asScala.filter(_._2.mirrorTopic().filter(_.linkId == linkId).isPresent).asJava
  }

  implicit class MetadataCacheTopics(val cache: MetadataCache) extends AnyVal {
    def getAllTopics(filter: Optional[_]): java.util.Set[String] = cache.getAllTopics()
  }

  implicit class MetadataResponseTopicType(val topic: MetadataResponseTopic) extends AnyVal {
    /**
     * The response has no topic-type field, so the topic is returned as it is.
     */
    def setTopicType(topicType: Byte): MetadataResponseTopic = topic
  }

  implicit class MirrorCreatableTopic(val topic: CreatableTopic) extends AnyVal {
    /**
     * The request has no mirror fields, so no topic it carries is a mirror topic.
     */
    def linkName: String = null
    def mirrorStartOffsetSpec: Long = -1L
  }

  implicit class LinkGroupCoordinator(val coordinator: GroupCoordinator) extends AnyVal {
    def isK2GroupCoordinator(): Boolean = false
  }

  implicit class MirrorConfigsRequestData(val data: IncrementalAlterConfigsRequestData) extends AnyVal {
    /**
     * The request has no such flag, so it is sent as it is.
     */
    def setSkipMirrorTopicConfigValidation(skip: Boolean): IncrementalAlterConfigsRequestData = data
  }
}
