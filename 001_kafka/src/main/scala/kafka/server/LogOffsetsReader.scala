/*
 * Builds one broker's response listing the local log offsets for chosen partitions of a single
 * topic. describeLogOffsets walks the requested partition ids in order and hands each to
 * describeOne. describeOne looks up the online partition and turns its offset snapshot, its
 * absence or an exception into a single row.
 */
package kafka.server

import io.confluent.rest.DescribeLogOffsetsResponse
import org.apache.kafka.common.TopicPartition
import scala.jdk.CollectionConverters._

object LogOffsetsReader {
  /**
   * Describes the local log offsets of the given partitions of a topic.
   * A null partition list is treated as empty. Partitions that are not
   * hosted online here, or whose log is unavailable, get an error row.
   */
  def describeLogOffsets(replicaManager: ReplicaManager,
                         brokerId: Int,
                         topic: String,
                         partitions: java.util.List[Integer]): DescribeLogOffsetsResponse = {
    // A null list is swapped for an empty one, so the response then carries no rows instead of
    // throwing.
    val partitionIds = if (partitions == null) java.util.Collections.emptyList[Integer]() else partitions
    val rows = new java.util.ArrayList[DescribeLogOffsetsResponse.PartitionOffsets](partitionIds.size())
    for (pid <- partitionIds.asScala) {
      // Ids are not deduplicated, so a repeated id produces a repeated row.
      val tp = new TopicPartition(topic, pid)
      rows.add(describeOne(replicaManager, brokerId, tp))
    }
    new DescribeLogOffsetsResponse(brokerId, rows)
  }

  private def describeOne(replicaManager: ReplicaManager, brokerId: Int, tp: TopicPartition): DescribeLogOffsetsResponse.PartitionOffsets = {
    // Exceptions are caught per partition, so one failing partition becomes an error row without
    // aborting the rows for the others.
    try {
      replicaManager.onlinePartition(tp) match {
        case Some(partition) =>
          partition.describeLogOffsets() match {
            // An online partition whose offset snapshot is an empty Optional is reported as "log
            // not available" instead of "not hosted".
            case ro if ro.isPresent =>
              val desc = ro.get()
              DescribeLogOffsetsResponse.PartitionOffsets.forHosted(
                tp.topic(), tp.partition(), brokerId,
                desc.leader,
                desc.leaderEpoch,
                desc.logStartOffset,
                desc.localLogStartOffset,
                desc.logEndOffset,
                desc.highWatermark,
                desc.lastStableOffset,
                desc.recoveryPoint,
                desc.tierStartOffset,
                desc.tierEndOffset)
            case _ =>
              DescribeLogOffsetsResponse.PartitionOffsets.forError(tp.topic(), tp.partition(), brokerId, "log not available")
          }
        case None =>
          DescribeLogOffsetsResponse.PartitionOffsets.forError(tp.topic(), tp.partition(), brokerId, "not hosted")
      }
    } catch {
      case ex: Exception =>
        // getMessage can be null, so the simple class name is used instead, e.g. a bare
        // NullPointerException yields "NullPointerException".
        val msg = Option(ex.getMessage).getOrElse(ex.getClass.getSimpleName)
        DescribeLogOffsetsResponse.PartitionOffsets.forError(tp.topic(), tp.partition(), brokerId, msg)
    }
  }
}
