package kafka.server.link

import java.util.concurrent.{ScheduledThreadPoolExecutor, TimeUnit}

import kafka.server.ClusterLinkRequestQuota
import kafka.utils.Logging
import org.apache.kafka.common.KafkaFuture
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.utils.internals.ThreadUtils

/**
 * A single thread that runs the cluster-link tasks of one task manager, so a task's steps never
 * run concurrently.
 */
class ClusterLinkScheduler(index: Int) extends Logging {
  @volatile private var executor: ScheduledThreadPoolExecutor = _

  def isStarted: Boolean = executor != null

  def startup(): Unit = synchronized {
    if (executor == null)
      executor = new ScheduledThreadPoolExecutor(1,
        ThreadUtils.createThreadFactory(s"cluster-link-scheduler-$index-%d", true))
  }

  def shutdown(): Unit = synchronized {
    if (executor != null) {
      executor.shutdownNow()
      executor.awaitTermination(30, TimeUnit.SECONDS)
      executor = null
    }
  }

  def scheduleOnce(name: String, task: () => Unit, delayMs: Long = 0): Unit = {
    val current = executor
    if (current == null)
      throw new IllegalStateException(s"Scheduler $index is not running, cannot schedule $name")
    current.schedule((() => {
      try task()
      catch {
        case t: Throwable => error(s"Task $name failed", t)
      }
    }): Runnable, delayMs, TimeUnit.MILLISECONDS)
  }
}

object ClusterLinkScheduler {

  /**
   * The outcome of one step of a task: it is complete, or it waits for a future and then goes on.
   */
  sealed trait TaskResult
  case class CompletedTaskResult(results: Seq[Any]) extends TaskResult
  case class InProgressTaskResult(results: Seq[Any]) extends TaskResult

  class TaskContext(val args: Seq[Any])

  /**
   * The step to run once a future completes, and the context it runs with.
   */
  case class TaskExecutionState(fn: TaskContext => TaskResult, context: TaskContext)

  /**
   * A task that runs every intervalMs on the scheduler. A run is a chain of steps: run() first,
   * then each step scheduled by scheduleWhenComplete, until one returns a completed result.
   */
  abstract class PeriodicTask(scheduler: ClusterLinkScheduler,
                              val name: String,
                              val intervalMs: Int,
                              time: Time,
                              quota: ClusterLinkRequestQuota) extends Logging {
    @volatile private var shuttingDown = false
    @volatile private var periodic = false
    @volatile private var pendingState: Option[TaskExecutionState] = None
    @volatile private var runCompletion: Option[CompletedTaskResult => Unit] = None
    @volatile private var running = false
    @volatile private var runGeneration = 0L

    protected[link] def run(): TaskResult

    protected def onCompletion(result: CompletedTaskResult): Unit

    def isShuttingDown: Boolean = shuttingDown

    /**
     * Starts the periodic runs, the first one at once.
     */
    def startup(): Unit = {
      periodic = true
      startRun(0)
    }

    def shutdown(): Unit = {
      shuttingDown = true
    }

    /**
     * Runs the task once, outside its period, and calls onComplete with the completed result.
     */
    def runOnce(onComplete: CompletedTaskResult => Unit): Unit = {
      runCompletion = Some(onComplete)
      startRun(0)
    }

    def completedTask(results: Seq[Any]): TaskResult = CompletedTaskResult(results)

    def inProgressTask(results: Seq[Any]): TaskResult = InProgressTaskResult(results)

    /**
     * The step in executionState runs on the scheduler once the future completes, whatever its
     * outcome.
     */
    def scheduleWhenComplete(future: KafkaFuture[_], executionState: TaskExecutionState): Unit = {
      pendingState = Some(executionState)
      future.whenComplete((_, _) => scheduleRun(0))
    }

    private def scheduleRun(delayMs: Long): Unit = {
      if (!shuttingDown)
        scheduler.scheduleOnce(name, () => runStep(), delayMs)
    }

    private def startRun(delayMs: Long): Unit = {
      val generation = synchronized { runGeneration += 1; runGeneration }
      if (!shuttingDown)
        scheduler.scheduleOnce(name, () => if (!running && generation == runGeneration) {
          running = true
          runStep()
        }, delayMs)
    }

    private def runStep(): Unit = {
      if (shuttingDown) return
      val result = try {
        pendingState match {
          case Some(state) =>
            pendingState = None
            state.fn(state.context)
          case None => run()
        }
      } catch {
        case t: Throwable =>
          error(s"Task $name failed", t)
          CompletedTaskResult(Seq(t))
      }
      result match {
        case completed: CompletedTaskResult =>
          running = false
          onCompletion(completed)
          runCompletion.foreach { onComplete =>
            runCompletion = None
            onComplete(completed)
          }
          if (periodic)
            startRun(intervalMs)
        case _: InProgressTaskResult =>
      }
    }
  }
}
