// Stand-in for the replica states that cluster-link fetchers add to the fetch states of the
// broker's replica fetchers.
package io.confluent.kafka.server

import kafka.server.OffsetTruncationState
import kafka.server.link.ReplicaState
import org.apache.kafka.common.message.MetadataResponseData.MetadataResponseTopic
import org.apache.kafka.common.message.OffsetForLeaderEpochRequestData.OffsetForLeaderPartition
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData.EpochEndOffset

import java.util.Optional
import java.util.function.{Function, Supplier}

object ClusterLinkReplicaState {
  /** Waits for the source's latest offset to decide where to truncate. */
  val FETCHING_LATEST_OFFSET: ReplicaState = new ReplicaState("FETCHING_LATEST_OFFSET")
  /** Waits for the source's earliest offset to decide where to start. */
  val FETCHING_EARLIEST_OFFSET: ReplicaState = new ReplicaState("FETCHING_EARLIEST_OFFSET")
  /** Waits until the partition may be mirrored. */
  val WAITING: ReplicaState = new ReplicaState("WAITING")

  /**
   * A truncation that waits for checks against the source before it is done.
   */
  class ValidatingTruncation(val truncationState: OffsetTruncationState,
                             val processTopicIdResponse: Optional[Function[MetadataResponseTopic, java.lang.Boolean]],
                             val failOnHigherLogEpoch: Optional[Supplier[java.lang.Boolean]],
                             val processSourceEpochResponse: Optional[Function[Optional[EpochEndOffset], java.lang.Boolean]],
                             val failOnTruncationBelowHwmDisallowed: Optional[Supplier[java.lang.Boolean]],
                             val sourceEpochValidationData: Optional[OffsetForLeaderPartition])
    extends ReplicaState("VALIDATING_TRUNCATION") {
    def hasValidationsPending: Boolean = processTopicIdResponse.isPresent || processSourceEpochResponse.isPresent
  }
}
