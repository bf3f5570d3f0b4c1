/*
 * Drives the global AuditManager through its whole life. Requests submitted before initialize are
 * filtered into pendingRegistration. initialize followed by startAuditManager moves the survivors
 * onto the instance's auditRequestsQueue, and later requests are routed by the event types the
 * config allows. Because this state outlives a test instance, tearDown stops the manager after
 * each test.
 */
package kafka.durability.audit

import kafka.durability.events.DurabilityEventType._
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.utils.Time
import org.junit.Assert._
import org.junit.{After, Test}

import scala.jdk.CollectionConverters._

class AuditManagerTest {
  private val orders0 = new TopicPartition("orders", 0)
  private val orders1 = new TopicPartition("orders", 1)

  @After
  def tearDown(): Unit = AuditManager.stopAuditManager()

  @Test
  def buffersRegistrationsUntilInitialisedThenRoutesByTheAllowedEvents(): Unit = {
    AuditManager.submitAuditRequest(RegisterPartitionRequest(orders0))
    AuditManager.submitAuditRequest(RegisterPartitionRequest(orders1))
    // The delete cancels orders1's pending registration. Neither the audit topic's own partition
    // nor the epoch change is kept, which leaves only orders0.
    AuditManager.submitAuditRequest(DeletePartitionRequest(orders1))
    AuditManager.submitAuditRequest(RegisterPartitionRequest(new TopicPartition(DurabilityAuditConstants.TOPIC_NAME, 0)))
    AuditManager.submitAuditRequest(EpochChangeRequest(orders0))
    assertEquals(Set(orders0), AuditManager.pendingRegistration.keySet.asScala)

    // Taking requests needs neither the broker's ReplicaManager nor a tier store.
    val config = new DurabilityAuditConfig(true, Set(OffsetChangeType, EpochChangeType))
    val manager = AuditManager.initialize(config, null, None, Time.SYSTEM).get
    AuditManager.startAuditManager()
    assertTrue(AuditManager.pendingRegistration.isEmpty)
    // The buffered registration is handed to the new instance, and the pending map is emptied.
    assertEquals(Seq(RegisterPartitionRequest(orders0)), manager.auditRequestsQueue.asScala.toSeq)

    manager.auditRequestsQueue.clear()
    // The orders0 update, whose two values are both 5, is not kept. The orders1 update, 5 and 9,
    // is stored in highWatermarkUpdateRequests, keyed by partition.
    AuditManager.submitAuditRequest(HighWatermarkUpdateRequest(orders0, 5, 5))
    AuditManager.submitAuditRequest(HighWatermarkUpdateRequest(orders1, 5, 9))
    AuditManager.submitAuditRequest(EpochChangeRequest(orders0))
    AuditManager.submitAuditRequest(ISRExpandRequest(orders0))
    AuditManager.submitAuditRequest(StartOffsetChangeRequest(orders0, 0, 3))
    AuditManager.submitAuditRequest(DeletePartitionRequest(orders0))
    assertEquals(Map(orders1 -> HighWatermarkUpdateRequest(orders1, 5, 9)), manager.highWatermarkUpdateRequests.asScala)
    // Of the remaining requests, only the epoch change and the delete reach the queue, in the
    // order they were submitted.
    assertEquals(Seq(EpochChangeRequest(orders0), DeletePartitionRequest(orders0)), manager.auditRequestsQueue.asScala.toSeq)

    AuditManager.stopAuditManager()
    // Stopping clears the singleton and also stops the instance captured earlier.
    assertNull(AuditManager.instance)
    assertFalse(manager.isRunning)
  }
}
