package kafka.server.link

import kafka.server.ClusterLinkRequestQuota
import kafka.server.link.ClusterLinkScheduler.PeriodicTask
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.internals.KafkaFutureImpl
import org.apache.kafka.common.utils.Time

/**
 * A task of one cluster link, for example one mirror topic's state transition.
 */
abstract class ClusterLinkTask(scheduler: ClusterLinkScheduler,
                               name: String,
                               intervalMs: Int,
                               time: Time,
                               quota: ClusterLinkRequestQuota)
  extends PeriodicTask(scheduler, name, intervalMs, time, quota) {

  def taskDescription: Option[TaskDescription] = None
}

/**
 * What a task reports about itself.
 */
case class TaskDescription(state: TaskState, errorCode: Option[TaskErrorCode])

object ClusterLinkTask {

  /**
   * A task queued in a batch: it is ready once intervalMs has passed since its last run ended, and
   * each run completes its future.
   */
  class TaskInfo(val task: ClusterLinkTask, val linkId: Uuid, val tenant: Option[String]) {
    @volatile private var currentFuture: KafkaFutureImpl[Void] = {
      val done = new KafkaFutureImpl[Void]
      done.complete(null)
      done
    }
    @volatile private var lastRun: Long = -1L

    def future: KafkaFutureImpl[Void] = currentFuture

    def lastRunMs: Long = lastRun

    def updateLastRunMs(ms: Long): Unit = lastRun = ms

    def ready(nowMs: Long): Boolean = lastRun < 0 || nowMs - lastRun >= task.intervalMs

    def runOnce(): Unit = {
      val future = new KafkaFutureImpl[Void]
      currentFuture = future
      task.runOnce(_ => future.complete(null))
    }

    def cancel(): Unit = currentFuture.cancel(true)

    override def toString: String = s"TaskInfo(${task.name}, link=$linkId, tenant=$tenant)"
  }
}
