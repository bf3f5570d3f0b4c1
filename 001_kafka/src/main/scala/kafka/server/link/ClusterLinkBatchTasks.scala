/*
 * Schedules keyed subtasks from one periodic task and starts at most taskBatchSize of them at
 * once. Each run first drops subtasks that are shutting down. It then picks ready subtasks that
 * are not already running and starts them outside the lock. If they don't all fit, free slots go
 * first to tenants with nothing running, then to the tenants with the fewest running, oldest
 * lastRunMs first. A completion callback records the run time and frees the slot. activeSubtasks
 * and runningTasks are shared with these callbacks and guarded by the activeSubtasks monitor.
 */
package kafka.server.link

import kafka.server.link.ClusterLinkScheduler._
import kafka.server.link.ClusterLinkTask.TaskInfo
import kafka.server.{KafkaConfig, UnboundedClusterLinkRequestQuota}
import org.apache.kafka.common.KafkaFuture
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.Uuid

import java.util.concurrent.CancellationException
import scala.collection.{Set, mutable}

/**
  * A task that manages batches of partition level tasks.
  */
abstract class ClusterLinkBatchTasks[T](name: String,
                                        brokerConfig: KafkaConfig,
                                        linkManager: ClusterLinkManager,
                                        scheduler: ClusterLinkScheduler,
                                        time: Time,
                                        intervalMs: Int)
  extends ClusterLinkScheduler.PeriodicTask(scheduler,name, intervalMs, time, UnboundedClusterLinkRequestQuota) {

  logIdent = s"[$name brokerId=${brokerConfig.brokerId}] "

  /**
   * Subtasks by caller key; guarded by its own monitor, which also guards runningTasks.
   */
  private val activeSubtasks = mutable.Map.empty[T, TaskInfo]
  /**
   * Subtasks started and not yet completed; they use up batch slots and are skipped when picking
   * ready tasks.
   */
  private val runningTasks = mutable.Set.empty[TaskInfo]
  /**
   * One shared result, returned by every run.
   */
  private val completedResult = completedTask(Seq.empty)

  override protected[link] def run(): TaskResult = {

    def start(runnableTasks: Iterable[TaskInfo]): Unit = {
      runnableTasks.foreach { task =>
        // Marked running before runOnce, so a concurrent run cannot pick the same task while it is
        // in flight.
        activeSubtasks.synchronized(runningTasks += task)
        task.runOnce()
        // If the future is already complete, the callback runs at once, freeing the slot straight
        // away.
        task.future.whenComplete((_, _) => handleTaskResult(task))
      }
      debug(s"Started iteration for tasks $runnableTasks")
    }
    // Selection happens under the lock, but the chosen tasks are started after it is released.
    val runnable = activeSubtasks.synchronized {
      val completedTasks = activeSubtasks.filter(_._2.task.isShuttingDown).keySet
      if (completedTasks.nonEmpty) {
        activeSubtasks --= completedTasks
        debug(s"Removing completed tasks $completedTasks")
      }

      val nowMs = time.milliseconds
      val readyTasks = activeSubtasks.values.filter( task => !runningTasks.contains(task) && task.ready(nowMs))

      if (readyTasks.isEmpty) {
        trace("No ready tasks to run")
        Seq.empty
      } else {
        // Example: batch size 10, 3 running, 6 ready gives 9, so all 6 start; with 8 ready, the
        // per-tenant allocation below applies.
        if (runningTasks.size + readyTasks.size <= taskBatchSize) {
          trace(s"Starting all ready tasks $readyTasks")
          readyTasks
        } else {
          val runnableTasks = mutable.Buffer.empty[TaskInfo]
          // Each tenant's ready tasks are sorted by lastRunMs ascending, so the head is the one
          // that has waited longest.
          val readyTasksPerTenant = mutable.Map(readyTasks.groupBy(_.tenant).filter(_._2.nonEmpty)
            .map(t => t._1 -> mutable.ListBuffer(t._2.toSeq: _*).sortBy ( task => task.lastRunMs)).toSeq: _*)
          val numRunningPerTenant = mutable.Map(runningTasks.groupBy(_.tenant)
            .map(e => e._1 -> e._2.size).toSeq: _*)
          var availableSlots = taskBatchSize - runningTasks.size
          // Moves a task from its tenant's ready list to the runnable list and drops a tenant
          // whose list empties. It also counts one more running task for the tenant and uses up a
          // slot.
          def addRunnable(task: TaskInfo): Unit = {
            runnableTasks += task
            val tenant = task.tenant
            readyTasksPerTenant(tenant) -= task
            if (readyTasksPerTenant(tenant).isEmpty)
              readyTasksPerTenant -= tenant
            numRunningPerTenant += tenant -> (numRunningPerTenant.getOrElse(tenant, 0) + 1)
            availableSlots -= 1
          }

          // Allocate one task for each tenant if there are available slots
          readyTasksPerTenant.filter(t => numRunningPerTenant.getOrElse(t._1, 0) == 0)
            .map(_._2.head).toSeq.sortBy(_.lastRunMs).take(availableSlots).foreach(addRunnable)

          // Allocate remaining tasks fairly by tenant
          while (availableSlots > 0 && readyTasksPerTenant.nonEmpty) {
            // If slots remain after the first pass, every tenant with nothing running got a task,
            // so each tenant still ready has a count here. Example: A has 2 running and B has 1,
            // so minTasks is 1 and only B's oldest task is added this round.
            val minTasks = numRunningPerTenant.filter(e => readyTasksPerTenant.contains(e._1)).values.min
            val initialSlots = availableSlots
            readyTasksPerTenant.filter(t => numRunningPerTenant(t._1) == minTasks)
              .map(_._2.head).toSeq.sortBy(_.lastRunMs)
              .take(availableSlots)
              .foreach(addRunnable(_))
            // Each round must place at least one task; otherwise the loop would never end.
            if (availableSlots >= initialSlots)
              throw new IllegalStateException(s"Task allocation not making progress, initialSlots=$initialSlots newSlots=$availableSlots")
          }

          trace(s"Starting ready tasks $runnableTasks, availableSlots $availableSlots " +
            s"${readyTasks.count(!runnableTasks.contains(_))} remaining, ${runningTasks.size} running")
          runnableTasks
        }
      }
    }
    if (runnable.nonEmpty)
      start(runnable)

    completedResult
  }

  def taskBatchSize: Int

  /**
   * A key already present is replaced. With an unbounded batch size the task is started directly
   * and never tracked here.
   */
  def addTask(taskKey: T, taskInfo: TaskInfo) : Unit = {
    if (isShuttingDown)
      throw new IllegalStateException("Sub task cannot be added since this task is shutting down")
    if (taskBatchSize == Int.MaxValue) {
      taskInfo.task.startup()
    } else {
      activeSubtasks.synchronized {
        activeSubtasks += taskKey -> taskInfo
      }
      debug(s"Queued task $taskInfo, ${activeSubtasks.size} task(s) active")
    }
  }

  /**
   * An empty tasksToShutdown matches every subtask of linkId. Otherwise only the listed tasks are
   * matched, whatever their link. Subtasks are cancelled under the lock but shut down after it is
   * released.
   */
  def shutdownTasks(linkId: Uuid, reason: String, tasksToShutdown: Set[PeriodicTask] = Set.empty): Unit = {
    val tasks = activeSubtasks.synchronized {
      val linkTasks = activeSubtasks.filter { case (_, taskInfo) =>
        (taskInfo.linkId == linkId && tasksToShutdown.isEmpty) || tasksToShutdown.contains(taskInfo.task)
      }
      if (linkTasks.nonEmpty) {
        activeSubtasks --= linkTasks.keySet // remove from map so that tasks are not rescheduled
        linkTasks.values.foreach(_.cancel())
        debug(s"Removed ${linkTasks.size} tasks for cluster link $linkId due to $reason")
      }
      linkTasks.values
    }
    tasks.foreach(_.task.shutdown())
  }

  /**
   * Runs when a started future completes. The future is already done, so get() does not block and
   * only surfaces the outcome for logging.
   */
  private def handleTaskResult(task: TaskInfo): Unit = {
    activeSubtasks.synchronized {
      task.updateLastRunMs(time.milliseconds)
      runningTasks -= task
    }
    try {
      task.future.get()
    } catch {
      case e: CancellationException =>
        debug(s"Task $task was cancelled", e)
      case e: Throwable =>
        warn(s"Task $task failed due to internal issues", e)
    }
  }

  /**
   * Snapshots and clears the map under the lock, then shuts tasks down outside it.
   */
  def shutdownAllTasks(): Unit = {
    val taskInfos =  activeSubtasks.synchronized {
      val result = activeSubtasks.values.toSet
      result.foreach(_.cancel())
      activeSubtasks.clear()
      result
    }
    debug(s"Cleared active tasks. Shutting down tasks via copied set $taskInfos.")
    taskInfos.foreach(_.task.shutdown())
  }

  override protected def onCompletion(result: CompletedTaskResult): Unit = {}

  def taskDescription(): Option[TaskDescription] = None

  def taskDescription(key: T): Option[TaskDescription] =
    activeSubtasks.synchronized {
      activeSubtasks.get(key).flatMap(_.task.taskDescription)
    }

  /**
   * Runs batches one after another: all of the head batch runs, then handleBatchResult starts the
   * next once allOf completes. An empty batches argument makes head throw.
   */
  private def runBatch(batches: Seq[Seq[TaskInfo]]): TaskResult = {
    val batch = batches.head
    val remainingBatches = batches.tail
    debug(s"Running iteration for batch with tasks $batch, ${remainingBatches.size} batches remaining")
    batch.foreach(_.runOnce())
    val allFuture = KafkaFuture.allOf(batch.map(_.future):_*)
    scheduleWhenComplete(allFuture, TaskExecutionState(_ => handleBatchResult(batch, remainingBatches), new TaskContext(Seq.empty)))
    inProgressTask(Seq.empty)
  }

  /**
   * Failures are logged per task and do not stop the remaining batches.
   */
  private def handleBatchResult(tasks: Seq[TaskInfo], remainingBatches: Seq[Seq[TaskInfo]]): TaskResult = {
    tasks.foreach { task =>
      try {
        task.future.get()
      } catch {
        case e: Throwable =>
          warn(s"Mirror state transition task $task failed due to internal issues", e)
      }
    }
    debug(s"Completed iteration for batch with tasks ${tasks}")
    if (remainingBatches.isEmpty) {
      debug("Completed iteration for all batches")
      completedTask(Seq.empty)
    } else
      runBatch(remainingBatches)
  }

  /**
   * Longest time since the last run among ready, idle and live subtasks, or 0 if there are none.
   * Example: now 5000, lastRunMs 3000 gives 2000; a future lastRunMs clamps to 0.
   */
  def maxTaskWaitMs: Long = {
    def waitTime(task: TaskInfo, nowMs: Long): Long = Math.max(0, nowMs - task.lastRunMs)
    val now = time.milliseconds()
    activeSubtasks.synchronized {
      activeSubtasks.values
        .filterNot(_.task.isShuttingDown)
        .filterNot(runningTasks.contains)
        .filter(_.ready(now))
        .map(waitTime(_, now))
        .foldLeft(0L)((x, y) => math.max(x, y))
    }
  }

  def subTask(key: T): Option[TaskInfo] = {
    activeSubtasks.synchronized {
      activeSubtasks.get(key)
    }
  }

  private[link] def subTaskCount: Int = {
    activeSubtasks.synchronized {
      // Excludes subtasks that are shutting down but not yet pruned by run.
      activeSubtasks.count(t => !t._2.task.isShuttingDown)
    }
  }

  def containsTask(key: T): Boolean = activeSubtasks.synchronized {
    activeSubtasks.contains(key)
  }
}
