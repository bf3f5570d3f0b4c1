/*
 * Tests a keyed synchronizer whose synchronize call runs the body at once when the key is idle and
 * otherwise queues it, returning an incomplete Future. The first test holds key "a" in a thread,
 * queues five calls behind it, and checks their order and that one failure stays in its own
 * Future; the second checks that 80 calls from 8 threads never run together.
 */
package kafka.coordinator

import java.util.concurrent.{CountDownLatch, Executors, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class NonBlockingSynchronizerTest {
  private val synchronizer = new NonBlockingSynchronizer[String]

  @Test
  def queuedCallsRunInArrivalOrderAndOnlyTheFailingOneFails(): Unit = {
    val entered = new CountDownLatch(1)
    val release = new CountDownLatch(1)
    // The body blocks until release opens, so key "a" stays busy and the five calls below must
    // queue.
    val leader = new Thread(() => synchronizer.synchronize("a", () => { entered.countDown(); release.await(10, TimeUnit.SECONDS) }))
    leader.start()
    assertTrue(entered.await(10, TimeUnit.SECONDS))

    val order = mutable.Buffer[Int]()
    val futures = (1 to 5).map { i =>
      synchronizer.synchronize("a", () => {
        order.synchronized(order += i)
        if (i == 3) throw new IllegalStateException("boom")
      })
    }
    // Queued behind the busy leader: the callers returned without running anything.
    assertTrue(futures.forall(!_.isCompleted))
    // Another key runs at once, in the caller's thread, while "a" is busy.
    var ranB = false
    assertTrue(synchronizer.synchronize("b", () => ranB = true).isCompleted)
    assertTrue(ranB)

    release.countDown()
    futures.foreach(f => Await.ready(f, 10.seconds))
    leader.join(10000)
    assertEquals(Seq(1, 2, 3, 4, 5), order.toSeq)
    assertEquals("boom", futures(2).value.get.failed.get.getMessage)
    // patch(2, Nil, 1) drops the future for i == 3, leaving those of 1, 2, 4 and 5.
    assertTrue(futures.patch(2, Nil, 1).forall(_.value.get.isSuccess))
  }

  @Test
  def concurrentCallsOnOneKeyNeverOverlap(): Unit = {
    val active = new AtomicInteger()
    val maxActive = new AtomicInteger()
    val ran = new AtomicInteger()
    val pool = Executors.newFixedThreadPool(8)
    try {
      val submitted = (1 to 80).map { _ =>
        pool.submit(() => synchronizer.synchronize("a", () => {
          // maxActive keeps the peak of bodies running at once; a peak above 1 would mean two
          // bodies overlapped.
          maxActive.accumulateAndGet(active.incrementAndGet(), Math.max)
          Thread.sleep(1)
          ran.incrementAndGet()
          active.decrementAndGet()
        }))
      }
      val futures: Seq[Future[Unit]] = submitted.map(_.get(10, TimeUnit.SECONDS))
      futures.foreach(f => Await.ready(f, 10.seconds))
    } finally pool.shutdownNow()
    assertEquals(80, ran.get)
    assertEquals(1, maxActive.get)
  }
}
