/*
 * Lists the kinds of failure a mirrored partition can report as case objects of a sealed trait, so
 * each kind is one shared instance and a match over them can be checked for exhaustiveness.
 */
package kafka.server.link

/**
 * Why mirroring a partition failed. Each type is a Scala object, so its class name is its name.
 */
sealed trait MirrorFailureType

/**
 * Because the trait is sealed, a new kind must be declared in this file, and its toString is its
 * own name, e.g. RecordTooLarge.
 */
object MirrorFailureType {
  case object TopicAuthorizationFailed extends MirrorFailureType
  case object AuthenticationFailed extends MirrorFailureType
  case object LinkNotAvailable extends MirrorFailureType
  case object StaleMetadata extends MirrorFailureType
  case object SourceTopicMayBeDeleted extends MirrorFailureType
  case object NonMonotonicSourceLeaderEpoch extends MirrorFailureType
  case object NonMonotonicLogAppendEpoch extends MirrorFailureType
  case object K2AppendConflict extends MirrorFailureType
  case object RecordTooLarge extends MirrorFailureType
  case object SourcePartitionsDecreased extends MirrorFailureType
  case object UnexpectedTruncation extends MirrorFailureType
  case object SourceTopicIdChanged extends MirrorFailureType
  case object UnsupportedMessageFormat extends MirrorFailureType
  case object NoSourceRecords extends MirrorFailureType
  case object SourceLeaderNotAvailable extends MirrorFailureType
  case object IllegalState extends MirrorFailureType
  case object TruncationBelowHighWatermark extends MirrorFailureType
}
