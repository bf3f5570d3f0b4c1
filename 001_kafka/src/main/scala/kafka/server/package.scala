package kafka

import java.util.Optional

import kafka.cluster.Partition

package object server {

  // ---- Partition.describeLogOffsets(), read by LogOffsetsReader (DescribeLogOffsets) ----

  /**
   * One replica's log offsets. The tier offsets are null unless the log has segments in remote storage.
   */
  case class LogOffsetsDescription(leader: java.lang.Boolean,
                                   leaderEpoch: Integer,
                                   logStartOffset: java.lang.Long,
                                   localLogStartOffset: java.lang.Long,
                                   logEndOffset: java.lang.Long,
                                   highWatermark: java.lang.Long,
                                   lastStableOffset: java.lang.Long,
                                   recoveryPoint: java.lang.Long,
                                   tierStartOffset: java.lang.Long,
                                   tierEndOffset: java.lang.Long)

  implicit class PartitionLogOffsets(val partition: Partition) extends AnyVal {
    /**
     * The offsets of this replica's local log, or empty when the partition has no local log.
     */
    def describeLogOffsets(): Optional[LogOffsetsDescription] = partition.log match {
      case Some(log) =>
        val tiered = log.remoteLogEnabled() && log.highestOffsetInRemoteStorage() >= 0
        Optional.of(LogOffsetsDescription(partition.isLeader, partition.getLeaderEpoch, log.logStartOffset,
          log.localLogStartOffset, log.logEndOffset, log.highWatermark, log.lastStableOffset, log.recoveryPoint,
          if (tiered) java.lang.Long.valueOf(log.logStartOffset) else null,
          if (tiered) java.lang.Long.valueOf(log.highestOffsetInRemoteStorage) else null))
      case None => Optional.empty()
    }
  }

  // ---- end of Partition.describeLogOffsets() ----
}
