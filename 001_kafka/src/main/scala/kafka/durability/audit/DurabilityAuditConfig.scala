package kafka.durability.audit

import kafka.durability.events.DurabilityEventType.DurabilityEventType

/**
 * Whether audit runs are enabled, and which partition changes the audit follows.
 */
class DurabilityAuditConfig(auditRunEnabled: Boolean, events: Set[DurabilityEventType]) {
  def enableAuditRun(): Boolean = auditRunEnabled

  def allowedEvents(): Set[DurabilityEventType] = events

  override def toString: String = s"DurabilityAuditConfig(enableAuditRun=$auditRunEnabled, allowedEvents=$events)"
}

object DurabilityAuditConstants {
  /** The topic the audit writes to; changes to its own partitions are not audited. */
  val TOPIC_NAME = "__durability_audit"
}
