// Stand-in for the two helpers of Apache Kafka's kafka.utils.CoreUtils that the cluster-link code
// calls; the object left kafka_2.13 before 4.4.
package kafka.utils

import java.util.concurrent.locks.Lock

import org.slf4j.event.Level

object CoreUtils {
  def inLock[T](lock: Lock)(fun: => T): T = {
    lock.lock()
    try fun
    finally lock.unlock()
  }

  /**
   * Runs the action and logs, at the given level, anything it throws instead of passing it on.
   */
  def swallow(action: => Unit, logging: Logging, logLevel: Level = Level.WARN): Unit = {
    try action
    catch {
      case e: Throwable => logLevel match {
        case Level.ERROR => logging.error(e.getMessage, e)
        case Level.WARN => logging.warn(e.getMessage, e)
        case Level.INFO => logging.info(e.getMessage, e)
        case Level.DEBUG => logging.debug(e.getMessage, e)
        case Level.TRACE => logging.trace(e.getMessage, e)
      }
    }
  }
}
