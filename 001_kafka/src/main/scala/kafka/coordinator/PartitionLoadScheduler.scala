/*
 * Runs per-partition tasks on a fixed pool of daemon threads, passing each through a
 * NonBlockingSynchronizer keyed by partition, so tasks for one partition never overlap and later
 * ones run after the current one on the same thread. Failures are only logged.
 */
package kafka.coordinator

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{LinkedBlockingQueue, ThreadPoolExecutor, TimeUnit}

import scala.concurrent.ExecutionContext

import kafka.utils.Logging
import org.apache.kafka.common.utils.internals.KafkaThread

class PartitionLoadScheduler(val threads: Int, val threadNamePrefix: String, val trackStuckIO: Boolean) extends Logging {
  private val schedulerThreadId = new AtomicInteger(0)

  private val executor = new ThreadPoolExecutor(threads, threads, 1000, TimeUnit.MILLISECONDS,
    new LinkedBlockingQueue[Runnable](), r => new KafkaThread(threadNamePrefix + schedulerThreadId.getAndIncrement(), r, true))
  // Core threads also exit after 1000 ms idle.
  executor.allowCoreThreadTimeOut(true)

  private val synchronizer = new NonBlockingSynchronizer[Int]

  def shutdown(): Unit = {
    executor.shutdownNow()
    executor.awaitTermination(60, TimeUnit.SECONDS)
  }

  def schedule(partition: Int, fun: () => Unit): Unit = {
    executor.execute(() => {
      synchronizer.synchronize(partition, fun).onComplete(t => t.recover {
          case e: Throwable => error(s"Uncaught exception ${e.getMessage}")
        })(ExecutionContext.global)
    })
  }

  def size: Int = {
    // Ops waiting inside the synchronizer are not counted, since their pool tasks have already
    // returned.
    executor.getQueue.size() + executor.getActiveCount
  }
}
