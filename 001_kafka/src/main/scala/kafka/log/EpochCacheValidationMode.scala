package kafka.log

/**
 * Why a leader-epoch cache is validated, which decides what LeaderEpochCacheValidator checks.
 */
sealed trait EpochCacheValidationMode

object EpochCacheValidationMode {
  /** After a clean shutdown: only a sample of partitions is checked. */
  case object CLEAN_RESTART extends EpochCacheValidationMode
  /** After an unclean shutdown: only entries below the recovery point are checked. */
  case object UNCLEAN_RESTART extends EpochCacheValidationMode
  /** After an unclean leader election: every partition is checked. */
  case object UNCLEAN_LEADER_ELECTION extends EpochCacheValidationMode
}

/**
 * The outcome of a validation: success, or the failure messages.
 */
sealed trait ValidationResult {
  def isSuccess: Boolean
  def allFailures: Seq[String]
}

object ValidationResult {
  case object Success extends ValidationResult {
    override def isSuccess: Boolean = true
    override def allFailures: Seq[String] = Seq.empty
  }

  final case class Failure(failures: Seq[String]) extends ValidationResult {
    override def isSuccess: Boolean = false
    override def allFailures: Seq[String] = failures
  }
}
