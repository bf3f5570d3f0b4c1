package kafka.durability.events

/**
 * The partition changes that the durability audit can follow.
 */
object DurabilityEventType extends Enumeration {
  type DurabilityEventType = Value
  val OffsetChangeType, StartOffsetChangeType, EpochChangeType, RetentionChangeType, IsrExpandType, DeleteRecordsType = Value
}
