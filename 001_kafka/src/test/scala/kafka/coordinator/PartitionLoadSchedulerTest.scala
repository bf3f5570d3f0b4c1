/*
 * Checks that PartitionLoadScheduler, built with the arguments 4, "load-" and false, never runs
 * two tasks of the same partition at once. Thirty tasks over three partitions each record how many
 * of their partition's tasks are active, and each partition's peak must be exactly 1.
 */
package kafka.coordinator

import java.util.concurrent.{ConcurrentHashMap, CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert._
import org.junit.Test

class PartitionLoadSchedulerTest {
  @Test
  def loadsOfOnePartitionNeverOverlap(): Unit = {
    val scheduler = new PartitionLoadScheduler(4, "load-", false)
    val active = new ConcurrentHashMap[Int, AtomicInteger]()
    val maxActive = new ConcurrentHashMap[Int, AtomicInteger]()
    val done = new CountDownLatch(30)
    try {
      for (_ <- 1 to 10; partition <- 0 to 2) {
        scheduler.schedule(partition, () => {
          val now = active.computeIfAbsent(partition, _ => new AtomicInteger()).incrementAndGet()
          // accumulateAndGet with Math.max keeps the highest count seen. The 2 ms sleep widens the
          // window in which an overlapping task of the same partition would push the count to 2.
          maxActive.computeIfAbsent(partition, _ => new AtomicInteger()).accumulateAndGet(now, Math.max)
          Thread.sleep(2)
          active.get(partition).decrementAndGet()
          done.countDown()
        })
      }
      assertTrue(done.await(10, TimeUnit.SECONDS))
    } finally scheduler.shutdown()
    (0 to 2).foreach(p => assertEquals(s"partition $p", 1, maxActive.get(p).get))
  }
}
