/*
 * Checks how the task manager hands out local admins and when it queues mirror state changes,
 * using a link manager that records every local admin it builds. The test takes the shared admin
 * first. It then gives two links of one tenant a batch admin and removes both links. Finally it
 * offers a mirror change before and after the link's coordinator partition is elected here. After
 * shutdown the task manager refuses to build a shared admin.
 */
package kafka.server.link

import kafka.server.link.ClusterLinkTopicState.Mirror
import kafka.server.link.LinkTestSupport._
import org.apache.kafka.clients.admin.ConfluentAdmin
import org.apache.kafka.common.{TopicIdAndName, Uuid}
import org.apache.kafka.common.utils.Time
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

class ClusterLinkTaskManagerTest {
  private val config = brokerConfig("cluster.link.local.admin.multitenant.enable" -> "true")
  private val metadata = metadataManager(config, metadataCache())

  /**
   * Counts the local admins it creates, by tenant prefix.
   */
  private class CountingLinkManager extends ClusterLinkManager(config, metadata,
    java.util.Map.of[String, AnyRef]("bootstrap.servers", s"127.0.0.1:${freePort()}")) {
    /**
     * Tenant prefixes in creation order; the shared admin is expected to show up as None, with no
     * prefix.
     */
    val created = mutable.Buffer[Option[String]]()
    override def createLocalAdmin(scheduler: ClusterLinkScheduler, index: Int, tenantPrefix: Option[String],
                                  interBrokerAdmin: Option[ConfluentAdmin]): ClusterLinkLocalAdmin = {
      created += tenantPrefix
      super.createLocalAdmin(scheduler, index, tenantPrefix, interBrokerAdmin)
    }
  }

  @Test
  def testLocalAdminsAreSharedByLinksAndMirrorChangesNeedTheCoordinator(): Unit = {
    val linkManager = new CountingLinkManager
    val taskManager = new ClusterLinkTaskManager(0, linkManager, config, Time.SYSTEM)
    try {
      val shared = taskManager.getOrCreateSharedLocalAdmin()
      assertSame(shared, taskManager.getOrCreateSharedLocalAdmin())
      // The second call reuses the first admin, so exactly one creation is recorded.
      assertEquals(Seq(None), linkManager.created)
      assertTrue(taskManager.schedulerStarted)

      // Links of one tenant share its batch admin, which is shut down with the tenant's last link.
      val link1 = ClusterLinkData("link-1", Uuid.randomUuid, Some("t1_"))
      val link2 = ClusterLinkData("link-2", Uuid.randomUuid, Some("t1_"))
      val batchAdmin = taskManager.getOrCreateLocalBatchAdmin(link1)
      assertSame(batchAdmin, taskManager.getOrCreateLocalBatchAdmin(link2))
      taskManager.removeLink(link1)
      assertFalse(batchAdmin.isShutdown)
      taskManager.removeLink(link2)
      assertTrue(batchAdmin.isShutdown)
      // After the tenant's last link is removed, a later request builds a new admin instead of
      // returning the one that was shut down.
      assertNotSame(batchAdmin, taskManager.getOrCreateLocalBatchAdmin(link1))

      val topic = new TopicIdAndName(Uuid.randomUuid, "mirror")
      taskManager.processMirrorStateChange(topic, Mirror("link-1"), None, new ClusterLinkDestClientManager)
      // Nothing is queued while this broker does not coordinate link-1.
      assertTrue(taskManager.clusterLinkStopMirrors.stateChanges.isEmpty)
      // After the election for link-1's partition, the same change is expected at the head of the
      // stop-mirrors queue, paired with its new state.
      metadata.onElection(metadata.linkNameToPartitionIdWithLock("link-1"), 0)
      taskManager.processMirrorStateChange(topic, Mirror("link-1"), None, new ClusterLinkDestClientManager)
      assertEquals(topic -> Mirror("link-1"), taskManager.clusterLinkStopMirrors.stateChanges.peek)
    } finally taskManager.shutdown()
    // Shutdown runs in finally, so the scheduler stops even when an assertion fails; once it has
    // run, no shared admin can be created.
    assertThrows(classOf[IllegalStateException], () => taskManager.getOrCreateSharedLocalAdmin())
  }
}
