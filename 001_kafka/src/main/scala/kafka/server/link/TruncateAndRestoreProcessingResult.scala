/*
 * Bundles the outcome of a truncate-and-restore pass as string-keyed maps: errors, stopped log end
 * offsets, epochs and sequence numbers, source topic ids and names, truncated message counts and
 * partition-level response data, together with the metadata manager.
 */
package kafka.server.link

import java.util

import org.apache.kafka.common.Uuid
import org.apache.kafka.common.message.AlterMirrorsResponseData.MirrorPartitionResponseData
import org.apache.kafka.common.protocol.Errors

import scala.collection.Map

case class TruncateAndRestoreProcessingResult(
  errors: Map[String, Errors],
  successStoppedLogEndOffsets: Map[String, util.List[Long]],
  successStoppedEpochs: Map[String, util.List[Integer]],
  successStoppedSequenceNumbers: Map[String, Long],
  sourceTopicIds: Map[String, Uuid],
  sourceTopicNames: Map[String, String],
  truncatedMessages: Map[String, Long],
  partitionLevelTruncationData: Map[String, util.List[MirrorPartitionResponseData]],
  clusterLinkMetadataManager: ClusterLinkMetadataManager)
