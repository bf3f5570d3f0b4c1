package kafka.server.link

/**
 * The state of a cluster-link task as it reports it.
 */
trait TaskState {
  val name: String
}

/**
 * The error of a cluster-link task, with the fixed id readers of the numeric code see.
 */
trait TaskErrorCode {
  val name: String
  val id: Short
}
