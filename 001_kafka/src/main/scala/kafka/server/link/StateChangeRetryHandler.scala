/*
 * Decides whether a failing task retries or fails, based on how long it has been failing. The
 * first maybeRetry call records the failure start in shared mutable state. Later calls measure
 * elapsed time against the timeout, calling onRetry while time remains and onFailure once it runs
 * out. reset clears the start, so the next failure gets a fresh window.
 */
package kafka.server.link

import kafka.server.link.ClusterLinkScheduler.{TaskContext, TaskResult}
import kafka.utils.Logging
import org.apache.kafka.common.MirrorTopicError
import org.apache.kafka.common.utils.Time

private[link] class StateChangeRetryHandler(retryTimeoutMs: () => Long,
                                            time: Time,
                                            onRetry: TaskContext => TaskResult,
                                            onFailure: (TaskContext, MirrorTopicError) => TaskResult,
                                            logging: Logging) {
  private var _failureStartMs: Option[Long] = None

  def maybeRetry(context: TaskContext, message: String, mirrorTopicError: Option[MirrorTopicError]): TaskResult = {
    val now = time.milliseconds()
    val remainingMs = _failureStartMs match {
      // The timeout is re-read on each call. With 30000 ms and a start at 1000, a call at 25000
      // leaves 6000 and retries, while a call at 31000 leaves 0 and fails.
      case Some(startMs) => retryTimeoutMs.apply() - (now - startMs)
      case None =>
        _failureStartMs = Some(now)
        retryTimeoutMs.apply()
    }
    // A timeout of zero or less fails on the very first call.
    if (remainingMs > 0) {
      logging.info(s"$message Will retry for $remainingMs milliseconds")
      onRetry(context)
    } else {
      mirrorTopicError match {
        case Some(err) =>
          logging.warn(s"$message Failing mirror topic with $err since retry time has expired.")
          onFailure(context, err)
        case None =>
          logging.warn(s"$message Shutting down task since retry time has expired.")
          // Falls back to UNKNOWN when no specific mirror topic error was supplied.
          onFailure(context, MirrorTopicError.UNKNOWN)
      }
    }
  }

  private[link] def failureStartMs: Option[Long] = _failureStartMs

  def reset(): Unit = {
    _failureStartMs = None
  }
}
