/*
 * Checks how ClusterLinkBatchTasks picks tasks to run when at most taskBatchSize may be in flight.
 * Every task is a GatedTask that stays in progress until its gate future completes, so the tasks
 * whose futures are not done are the ones running. Each batch.run call is expected to fill free
 * slots in lastRunMs order while preferring tenants that have nothing running.
 */
package kafka.server.link

import kafka.server.UnboundedClusterLinkRequestQuota
import kafka.server.link.ClusterLinkScheduler.{TaskContext, TaskExecutionState, TaskResult}
import kafka.server.link.ClusterLinkTask.TaskInfo
import kafka.server.link.LinkTestSupport._
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.internals.KafkaFutureImpl
import org.apache.kafka.common.utils.Time
import org.junit.Assert._
import org.junit.Test

class ClusterLinkBatchTasksTest {

  /**
   * A task whose run stays in progress until it is released.
   */
  private class GatedTask(scheduler: ClusterLinkScheduler, name: String) extends ClusterLinkTask(scheduler, name,
    3600000, Time.SYSTEM, UnboundedClusterLinkRequestQuota) {
    val gate = new KafkaFutureImpl[Void]
    override protected[link] def run(): TaskResult = {
      // Registers a follow-up that returns a completed result once gate completes. Until then, run
      // reports the task as in progress.
      scheduleWhenComplete(gate, TaskExecutionState(_ => completedTask(Seq.empty), new TaskContext(Seq.empty)))
      inProgressTask(Seq.empty)
    }
    override protected def onCompletion(result: ClusterLinkScheduler.CompletedTaskResult): Unit = {}
  }

  @Test
  def testBatchIsSharedFairlyAcrossTenantsWithinBatchSize(): Unit = {
    // The scheduler is started before any task is added and is shut down in finally, even when an
    // assertion fails.
    val scheduler = new ClusterLinkScheduler(0)
    scheduler.startup()
    try {
      val batch = new ClusterLinkBatchTasks[String]("batch", brokerConfig(), null, scheduler, Time.SYSTEM, 1000) {
        override def taskBatchSize: Int = 2
      }
      val linkId = Uuid.randomUuid
      // lastRunMs orders the tasks: a1, b1, c1, then a2.
      val tasks = Seq("a1" -> "A", "b1" -> "B", "c1" -> "C", "a2" -> "A").zipWithIndex.map { case ((name, tenant), i) =>
        val info = new TaskInfo(new GatedTask(scheduler, name), linkId, Some(tenant))
        info.updateLastRunMs(i + 1)
        batch.addTask(name, info)
        name -> info
      }.toMap
      // A task counts as running while its TaskInfo future is not done.
      def running = tasks.filter(!_._2.future.isDone).keySet

      batch.run()
      // A batch size of 2 admits the two oldest tasks, a1 and b1, which belong to different
      // tenants.
      assertEquals(Set("a1", "b1"), running)

      // With a1 done, tenant C has nothing running, so c1 runs before tenant A's second task.
      tasks("a1").task.asInstanceOf[GatedTask].gate.complete(null)
      // The gate completes on the scheduler, so the test polls for up to 10 seconds until a1's
      // future is done.
      val deadline = System.currentTimeMillis + 10000
      while (running.contains("a1")) {
        assertTrue(System.currentTimeMillis < deadline)
        Thread.sleep(10)
      }
      batch.run()
      assertEquals(Set("b1", "c1"), running)
    } finally scheduler.shutdown()
  }
}
