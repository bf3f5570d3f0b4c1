package kafka.server.link

/**
 * Defines the reasons for triggering a metadata refresh.
 *
 * This includes enumeration of various reasons, like MirrorFailure with reference to specific mirror failure type.
 * It also provides a method to convert each reason to a string.
 */
private[link] sealed trait MetadataRequestReason

private[link] object MetadataRequestReason {

  /**
   * Metadata is requested because the link became available.
   */
  case object LinkAvailable extends MetadataRequestReason

  /**
   * Metadata is requested because a waiting partition recovered.
   */
  case object WaitingPartitionRecovered extends MetadataRequestReason

  /**
   * Metadata is requested because of a stale metadata error.
   */
  case object StaleMetadataError extends MetadataRequestReason

  /**
   * Metadata is requested because a leader epoch update failed.
   */
  case object EpochUpdateFailed extends MetadataRequestReason

  /**
   * Metadata is requested because a partition was removed.
   */
  case object PartitionRemoved extends MetadataRequestReason

  /**
   * Metadata is requested because of unassigned partitions.
   */
  case object UnassignedPartitions extends MetadataRequestReason

  /**
   * Metadata is requested because of a mirror failure of the given type.
   */
  case class MirrorFailure(failureType: MirrorFailureType) extends MetadataRequestReason

  /**
   * Typed as the trait so callers get a MetadataRequestReason, not the case class.
   */
  def fromMirrorFailureType(failureType: MirrorFailureType): MetadataRequestReason = {
    MirrorFailure(failureType)
  }

  /**
   * This list is kept by hand. A failure type left out here never appears in allReasons.
   */
  def allMirrorFailureTypes: List[MirrorFailureType] = List(
    MirrorFailureType.TopicAuthorizationFailed,
    MirrorFailureType.AuthenticationFailed,
    MirrorFailureType.LinkNotAvailable,
    MirrorFailureType.StaleMetadata,
    MirrorFailureType.SourceTopicMayBeDeleted,
    MirrorFailureType.NonMonotonicSourceLeaderEpoch,
    MirrorFailureType.NonMonotonicLogAppendEpoch,
    MirrorFailureType.K2AppendConflict,
    MirrorFailureType.RecordTooLarge,
    MirrorFailureType.SourcePartitionsDecreased,
    MirrorFailureType.UnexpectedTruncation,
    MirrorFailureType.SourceTopicIdChanged,
    MirrorFailureType.UnsupportedMessageFormat,
    MirrorFailureType.NoSourceRecords,
    MirrorFailureType.SourceLeaderNotAvailable,
    MirrorFailureType.IllegalState,
    MirrorFailureType.TruncationBelowHighWatermark
  )

  /**
   * A list of metadata request reasons, excluding failure reasons.
   */
  def predefinedReasons: Seq[MetadataRequestReason] = Seq(
    LinkAvailable,
    WaitingPartitionRecovered,
    StaleMetadataError,
    EpochUpdateFailed,
    PartitionRemoved,
    UnassignedPartitions,
  )

  /**
   * A list of metadata request reasons, including all failure reasons.
   */
  def allReasons: Seq[MetadataRequestReason] = {
    // The predefined reasons come first, then one MirrorFailure per listed type, in list order.
    predefinedReasons ++ allMirrorFailureTypes.map(MirrorFailure(_))
  }

  /**
   * String representation of a metadata request reason.
   */
  def toReasonString(reason: MetadataRequestReason): String = {
    reason match {
      case MirrorFailure(failureType) =>
        // A Scala object's runtime class name ends in "$", so removing it leaves the declared
        // name. The failure case is matched separately because the default branch would give only
        // "MirrorFailure" and lose the failure type.
        val failureName = failureType.getClass.getSimpleName.replace("$","")
        // prepend with MirrorFailure- to disambiguate the failures from reasons with the same name
        s"MirrorFailure-$failureName"
      case _ =>
        // For example, the class of LinkAvailable is LinkAvailable$, which yields "LinkAvailable".
        reason.getClass.getSimpleName.replace("$","")
    }
  }
}
