/*
 * Tests three cluster-link helpers with ManualTime, so idle and retry limits can be crossed to the
 * millisecond. LazyResource creates its value on first use and closes it only once the idle time
 * has strictly passed. StateChangeRetryHandler keeps retrying within its retry time and then
 * reports a failure. MetadataRequestReason must give every reason its own name.
 */
package kafka.server.link

import kafka.server.link.ClusterLinkScheduler.{CompletedTaskResult, InProgressTaskResult, TaskContext, TaskResult}
import kafka.server.link.LinkTestSupport.ManualTime
import kafka.utils.Logging
import org.apache.kafka.common.MirrorTopicError
import org.junit.Assert._
import org.junit.Test

class ClusterLinkHelpersTest {

  @Test
  def testLazyResourceIsClosedWhenIdleAndNotAfterShutdown(): Unit = {
    val time = new ManualTime()
    var created = 0
    var closed = 0
    // The factory counts creations and returns the count, so each new instance has a distinct
    // value. The idle time is 30000 ms.
    val resource = new LazyResource[Int](() => { created += 1; created }, _ => closed += 1, time, () => 30000L)
    assertEquals(1, resource.getOrCreate(autoStartIdle = true))
    assertEquals(1, resource.getOrCreate(autoStartIdle = true))
    time.ms += 30000
    // Being idle for exactly 30000 ms is not past the limit. One more millisecond closes the
    // resource and clears value.
    resource.closeIdleResource()
    assertEquals(0, closed)
    time.ms += 1
    resource.closeIdleResource()
    assertEquals((1, None), (closed, resource.value))
    // In use without the idle timer, the resource stays open however long it is idle.
    assertEquals(2, resource.getOrCreate(autoStartIdle = false))
    time.ms += 60000
    resource.closeIdleResource()
    assertEquals(Some(2), resource.value)
    // shutdown closes the open instance, and any later getOrCreate throws IllegalStateException.
    resource.shutdown()
    assertEquals(2, closed)
    assertThrows(classOf[IllegalStateException], () => resource.getOrCreate(autoStartIdle = true))
  }

  @Test
  def testStateChangeRetryHandlerFailsOnceRetryTimeIsUsed(): Unit = {
    val time = new ManualTime()
    val retried = CompletedTaskResult(Seq("retried"))
    var failure: Option[MirrorTopicError] = None
    // The retry time is 30000 ms. The third function supplies each retry's result, and the fourth
    // receives the error once retries run out.
    val handler = new StateChangeRetryHandler(() => 30000L, time, _ => retried,
      (_, error) => { failure = Some(error); InProgressTaskResult(Seq.empty) }, new Logging {})
    val context = new TaskContext(Seq.empty)
    def retry(): TaskResult = handler.maybeRetry(context, "Change failed.", None)
    assertEquals(retried, retry())
    time.ms += 29999
    assertEquals(retried, retry())
    time.ms += 1
    // At 29999 ms the handler still retries; at 30000 it calls the failure function instead, with
    // MirrorTopicError.UNKNOWN.
    retry()
    assertEquals(Some(MirrorTopicError.UNKNOWN), failure)
    // A reset starts the retry time again.
    handler.reset()
    failure = None
    assertEquals(retried, retry())
    assertEquals(None, failure)
  }

  @Test
  def testMetadataRequestReasonNames(): Unit = {
    import MetadataRequestReason._
    // There must be 23 distinct reasons, and the last check requires that no two of them share a
    // reason string.
    assertEquals(23, allReasons.toSet.size)
    assertEquals("LinkAvailable", toReasonString(LinkAvailable))
    assertEquals("MirrorFailure-RecordTooLarge", toReasonString(MirrorFailure(MirrorFailureType.RecordTooLarge)))
    assertEquals(allReasons.size, allReasons.map(toReasonString).toSet.size)
  }
}
