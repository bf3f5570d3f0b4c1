/*
 * Exercises K2 cluster linking against an in-memory K2 service that holds three topics: m1 with
 * two partitions, and m2 and plain with one each. At construction only m1 is registered as a
 * mirror, on link L1. The first test reads mirror states and partitions through the K2 metadata
 * manager, takes coordination of L1 and sends truncate-and-restore operations. The second checks
 * which broker the endpoint resolver picks as link coordinator. The third feeds K2 images to the
 * mirror listener and records what reaches a stub link manager.
 */
package kafka.server.link

import io.confluent.k2.kafka.InMemoryK2Service
import io.confluent.link.api.MirrorTopic
import kafka.server.link.ClusterLinkTopicState.{Mirror, PausedMirror}
import kafka.server.metadata.K2KRaftMetadataCache
import org.apache.kafka.common.{MirrorTopicError, TopicIdAndName, TopicPartition, Uuid}
import org.apache.kafka.common.message.AlterMirrorsRequestData
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.server.common.KRaftVersion
import org.junit.Assert._
import org.junit.Test

import java.util.concurrent.{CountDownLatch, Executor, TimeUnit}
import scala.collection.mutable
import scala.jdk.CollectionConverters._

class K2ClusterLinkTest {
  private val config = LinkTestSupport.brokerConfig()
  private val listener = new ListenerName("PLAINTEXT")
  /**
   * Runs each task on the calling thread, so work handed to this executor runs inline in the test.
   */
  private val direct: Executor = _.run()
  private val k2 = new InMemoryK2Service
  private val linkId = Uuid.randomUuid
  private val m1 = k2.createTopic("m1", 2)
  private val m2 = k2.createTopic("m2", 1)
  k2.createTopic("plain", 1)
  k2.putMirror(mirror("m1", m1, MirrorTopic.State.MIRROR))

  private def mirror(name: String, id: Uuid, state: MirrorTopic.State): MirrorTopic =
    // The flag that follows the state is true only for PAUSED, which is why the paused change
    // later reads PausedMirror("L1", false, true, NO_ERROR).
    new MirrorTopic(name, id, linkId, "L1", state, false, state == MirrorTopic.State.PAUSED, MirrorTopicError.NO_ERROR,
      false, java.util.List.of(), java.util.List.of(), Uuid.ZERO_UUID, "", 0L, java.util.List.of())

  /**
   * A K2 broker's cache with the given live brokers, each on 127.0.0.1:(9091 + id), fed the K2 image.
   */
  private def cache(brokerIds: Int*): K2KRaftMetadataCache = {
    val cache = LinkTestSupport.withImage(new K2KRaftMetadataCache(1, () => KRaftVersion.KRAFT_VERSION_0), brokerIds)
    // The broker image is set first, and the K2 image is applied on top so that the mirror topics
    // appear in the cache.
    cache.onK2MetadataUpdate(k2.image())
    cache
  }

  @Test
  def testMetadataManagerListsMirrorsFromItsCacheAndTruncatesAndRestoresThroughK2(): Unit = {
    val metadataCache = cache(1)
    val resolver = new K2ClusterLinkCoordinatorEndpointResolver(metadataCache, direct, k2)
    val coordinators = new K1LinkCoordinatorManager(config, null, null, () => null, null, resolver)
    val manager = new K2ClusterLinkMetadataManager(metadataCache,
      new KRaftLinkMetadataManager(config, metadataCache, null, null), coordinators, k2, direct)

    val m1IdAndName = new TopicIdAndName(m1, "m1")
    assertEquals(Map(m1IdAndName -> Mirror("L1")), manager.mirrorTopicStatesFromMetadataCache())
    // Filtering by name drops "plain", which is not a mirror, and "gone", which does not exist,
    // and keys the result by name only.
    assertEquals(Map("m1" -> Mirror("L1")), manager.mirrorTopicStatesFromMetadataCache(Set("m1", "plain", "gone")))
    // m2 exists but is not a mirror yet, so only m1 comes back.
    assertEquals(Map(m1IdAndName -> Mirror("L1")), manager.mirrorTopicStatesWithTopicIdAndNameFromMetadataCache(Set(m1, m2)))
    assertEquals(Map(m1IdAndName -> Mirror("L1")), manager.mirrorTopicStatesFromMetadataCache(linkId))
    assertEquals(Set(new TopicPartition("m1", 0), new TopicPartition("m1", 1)), manager.topicPartitions("m1"))
    // The cache holds three topics: m1, m2 and plain.
    assertEquals(3, manager.getAllTopicsInCluster().size)
    // Links are KRaft records, read from the same cache: it holds none here.
    assertEquals(None, manager.getClusterLinkData("L1"))

    coordinators.startup()
    // The cache already knows m1 is a mirror on L1, but until L1's partition is elected here this
    // broker is not its coordinator.
    assertFalse(manager.isLinkCoordinatorForMirrorTopic("m1"))
    manager.onElection(manager.linkNameToPartitionIdWithLock("L1"), 0)
    assertTrue(manager.isLinkCoordinatorForMirrorTopic("m1"))
    assertFalse(manager.isLinkCoordinatorForMirrorTopic("plain"))
    // L1's coordinator resolves to broker 1, the only live broker in this cache.
    assertEquals(Some(1), manager.linkCoordinator("L1", listener).map(_.id))

    val operations = Seq("m1", "plain", "gone").map(new AlterMirrorsRequestData.MirrorOperation().setTopic(_))
    val response = manager.truncateAndRestore(new AlterMirrorsRequestData().setMirrorOperations(operations.asJava), 1000)
      .get(10, TimeUnit.SECONDS)
    // Results keep the order of the operations: the mirror succeeds, the non-mirror gets
    // INVALID_REQUEST and the missing topic gets UNKNOWN_TOPIC_OR_PARTITION.
    assertEquals(Seq("m1" -> Errors.NONE, "plain" -> Errors.INVALID_REQUEST, "gone" -> Errors.UNKNOWN_TOPIC_OR_PARTITION),
      response.responseData.results.asScala.map(r => r.topic -> Errors.forCode(r.errorCode)))
    // Changing a mirror's state this way is rejected on K2, even in validate-only mode.
    assertThrows(classOf[UnsupportedOperationException], () => manager.alterMirrorTopicState("m1", _ => None, validateOnly = true))
  }

  @Test
  def testCoordinatorIsTheFirstLiveAssignedBrokerElseAnyLiveOne(): Unit = {
    val resolver = new K2ClusterLinkCoordinatorEndpointResolver(cache(1, 3), direct, k2)
    def coordinator(partition: Int) = resolver.getPartitionEndpoint(partition, listener).get.map(_.id)
    // Partition 0 is assigned brokers 2, 3 and 1 in that order; partition 1 is assigned only
    // broker 2.
    k2.assignLinkCoordinators(0, 2, 3, 1)
    k2.assignLinkCoordinators(1, 2)
    // Broker 2 is not live, so 3 is chosen as the first live broker in assignment order, ahead of
    // 1.
    assertEquals(Some(3), coordinator(0))
    // Partition 1's only assignee is not live, so the resolver may fall back to either live
    // broker.
    assertTrue(Set(1, 3).map(Option(_)).contains(coordinator(1)))
    // With no live brokers the resolver returns None instead of failing.
    assertEquals(None, new K2ClusterLinkCoordinatorEndpointResolver(cache(), direct, k2).getPartitionEndpoint(0, listener).get)
  }

  @Test
  def testListenerHandsChangedMirrorsToTheLinkManagerAndRetriesFailures(): Unit = {
    val tasks = mutable.Buffer[(String, ClusterLinkTopicState, Option[ClusterLinkTopicState])]()
    val assignments = mutable.Buffer[(String, Uuid)]()
    // A change for any topic in this set reports failure, so the listener is expected to offer it
    // again on the next image.
    var failTasks = Set("m2")
    val linkManager = new ClusterLinkManager(config, null, java.util.Map.of()) {
      override def processMirrorStateChange(topic: TopicIdAndName, state: ClusterLinkTopicState,
                                            oldState: Option[ClusterLinkTopicState]): MirrorStateChangeResult = {
        tasks += ((topic.name, state, oldState))
        MirrorStateChangeResult(!failTasks.contains(topic.name))
      }
      override def refreshAssignments(topicId: Uuid, topicName: String, linkId: Uuid): Boolean = {
        assignments += topicName -> linkId
        true
      }
    }
    val listener = new K2MirrorTopicMetadataChangeListener(linkManager)
    def publish(): Unit = {
      listener.onK2MetadataUpdate(k2.image())
      val handled = new CountDownLatch(1)
      // Before asserting, the test waits for a marker task scheduled on the shared scheduler after
      // the image was handed over.
      linkManager.sharedScheduler.scheduleOnce("handled", () => handled.countDown())
      assertTrue(handled.await(10, TimeUnit.SECONDS))
    }
    linkManager.sharedScheduler.startup()
    try {
      k2.putMirror(mirror("m2", m2, MirrorTopic.State.MIRROR))
      publish()
      // On the first image both mirrors are new, so each gets a change with no old state and one
      // assignment refresh.
      assertEquals(Set(("m1", Mirror("L1"), None), ("m2", Mirror("L1"), None)), tasks.toSet)
      assertEquals(Set("m1" -> linkId, "m2" -> linkId), assignments.toSet)

      // Unchanged: only the failed task change is offered again.
      tasks.clear(); assignments.clear()
      failTasks = Set.empty
      publish()
      assertEquals(Seq(("m2", Mirror("L1"), None)), tasks)
      // The assignment refreshes succeeded the first time, so none is repeated.
      assertEquals(Seq.empty, assignments)
      publish()
      // The retried m2 change succeeded, so a third unchanged image offers nothing new.
      assertEquals(1, tasks.size)

      tasks.clear()
      k2.putMirror(mirror("m1", m1, MirrorTopic.State.PAUSED))
      k2.deleteTopic("m2")
      publish()
      assertEquals(Seq(("m1", PausedMirror("L1", false, true, MirrorTopicError.NO_ERROR), Some(Mirror("L1")))), tasks)
      // Deleting m2 triggers an assignment refresh but no task change, while m1's pause is
      // reported together with its previous Mirror state.
      assertEquals(Seq("m2" -> linkId), assignments)
    } finally linkManager.sharedScheduler.shutdown()
  }
}
