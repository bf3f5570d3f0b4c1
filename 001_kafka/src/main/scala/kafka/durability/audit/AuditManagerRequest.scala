/*
 * Defines the closed set of partition changes reported to the audit manager. Every case carries
 * the partition it concerns, so a receiver can route any request by partition before matching on
 * its kind. The watermark and start-offset cases also carry the value before and after the change.
 */
package kafka.durability.audit

import org.apache.kafka.common.TopicPartition

/**
 * A change to a partition that the audit manager is told about.
 */
sealed trait AuditManagerRequest {
  def topicPartition: TopicPartition
}

case class RegisterPartitionRequest(topicPartition: TopicPartition) extends AuditManagerRequest

case class DeletePartitionRequest(topicPartition: TopicPartition) extends AuditManagerRequest

/**
 * prev is the high watermark before the update and hwm is the one after it.
 */
case class HighWatermarkUpdateRequest(topicPartition: TopicPartition, prev: Long, hwm: Long) extends AuditManagerRequest

/**
 * prev is the start offset before the change and startOffset is the new one.
 */
case class StartOffsetChangeRequest(topicPartition: TopicPartition, prev: Long, startOffset: Long) extends AuditManagerRequest

case class EpochChangeRequest(topicPartition: TopicPartition) extends AuditManagerRequest

case class RetentionConfigChangeRequest(topicPartition: TopicPartition) extends AuditManagerRequest

case class ISRExpandRequest(topicPartition: TopicPartition) extends AuditManagerRequest

case class DeleteMessagesRequest(topicPartition: TopicPartition) extends AuditManagerRequest
