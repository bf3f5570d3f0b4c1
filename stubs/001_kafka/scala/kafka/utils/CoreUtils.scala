// Stand-in for the two helpers of Apache Kafka's kafka.utils.CoreUtils that the cluster-link code
// calls; the object left kafka_2.13 before 4.4.
package kafka.utils

import java.util.concurrent.locks.Lock

object CoreUtils {
  def inLock[T](lock: Lock)(fun: => T): T = {
    lock.lock()
    try fun
    finally lock.unlock()
  }

  /**
   * Runs the action and logs, as a warning, anything it throws instead of passing it on.
   */
  def swallow(action: => Unit, logging: Logging): Unit = {
    try action
    catch {
      case e: Throwable => logging.warn(e.getMessage, e)
    }
  }
}
