/*
 * Drives K2MirrorLog and the K2 replica manager against an in-memory K2 service holding one
 * single-partition topic named "mirror". Each test seeds records into K2 and then checks several
 * behaviours. These are how a log initializes and takes a writer token, bumps its leader epoch to
 * the source epoch and reports end offsets per epoch. They also cover how mirror promotion and
 * failback start new epochs in K2. The replica manager's asynchronous work runs on a single-thread
 * executor that is stopped after each test.
 */
package kafka.server.link

import io.confluent.k2.kafka.{InMemoryK2Service, PartitionRequest}
import io.confluent.kafka.common.StorageClass
import kafka.server.metadata.K2KRaftMetadataCache
import org.apache.kafka.common.{TopicIdPartition, TopicPartition}
import org.apache.kafka.common.errors.NotLeaderOrFollowerException
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.record.internal.SimpleRecord
import org.apache.kafka.server.common.{KRaftVersion, OffsetAndEpoch}
import org.junit.Assert._
import org.junit.{After, Test}

import java.util.Optional
import java.util.concurrent.{CompletableFuture, Executors, TimeUnit}

class K2MirrorLogTest {
  private val executor = Executors.newSingleThreadExecutor()
  private val k2 = new InMemoryK2Service
  private val topicId = k2.createTopic("mirror", 1)
  private val tp = new TopicPartition("mirror", 0)
  private val storageClass = new StorageClass("standard")
  /**
   * Every partition's storage class lookup answers "standard", the same class that the K2 requests
   * below use.
   */
  private val replicaManager = new K2ClusterLinkReplicaManager(LinkTestSupport.brokerConfig(), null, null, k2, k2,
    _ => Optional.of(storageClass), executor)

  @After
  def tearDown(): Unit = {
    executor.shutdownNow()
    executor.awaitTermination(10, TimeUnit.SECONDS)
  }

  /**
   * Reads the partition's mirror metadata back from K2, so the stop offset, leader epoch and
   * writer token can be compared with the log's own view.
   */
  private def k2Metadata = k2.mirrorPartitionMetadata(new PartitionRequest[Void](new TopicIdPartition(topicId, tp), storageClass, null)).get()

  private def bump(log: K2MirrorLog, epoch: Int): Errors = {
    val result = new CompletableFuture[Errors]
    // The bump reports its outcome through a callback; completing a future with it lets the test
    // wait at most ten seconds.
    log.maybeBumpLeaderEpochToSourceEpoch(epoch, result.complete(_))
    result.get(10, TimeUnit.SECONDS)
  }

  @Test
  def testInitializeBumpAndFenceEpochsAndRefuseUseAfterClose(): Unit = {
    k2.append(new TopicIdPartition(topicId, tp), new SimpleRecord("a".getBytes), new SimpleRecord("b".getBytes))
    val log = new K2MirrorLog(tp, Optional.of(topicId), storageClass, topicId, None, None, replicaManager)

    // Truncation before initialization waits for it.
    log.truncateFullyAndStartAt(10)
    // The requested offset already shows as the end offset, but the log is not yet ready for
    // fetching.
    assertEquals(10L, log.logEndOffset())
    assertFalse(log.isReadyForFetch())
    log.maybeInitialize()
    // Initialization completes asynchronously, so the test waits on the pending future before
    // checking K2.
    log.pendingFuture.get(10, TimeUnit.SECONDS)
    assertTrue(log.isReadyForFetch())
    assertEquals(10L, log.logEndOffset())
    // K2's stop offset is 10 although only two records were appended: the truncation requested
    // earlier was applied during initialization.
    assertEquals(10L, k2Metadata.stop)
    assertEquals(Optional.of(log.writerTokenOrException.value), k2Metadata.mirrorWriterToken)
    assertEquals(Optional.of(0), log.latestEpoch())
    // Once the log is initialized, truncating to 5 is refused.
    assertThrows(classOf[IllegalStateException], () => log.truncateTo(5))

    assertEquals(Errors.NONE, bump(log, 5))
    assertEquals(5, log.currentLeaderEpoch)
    assertEquals(5, k2Metadata.leaderEpoch)
    // Epoch 4 is below the current epoch 5, so it is fenced.
    assertEquals(Errors.FENCED_LEADER_EPOCH, bump(log, 4))
    // Epoch 3 was never started, so the lookup answers with epoch 0 and its end at offset 10.
    assertEquals(Optional.of(new OffsetAndEpoch(10L, 0)), log.endOffsetForEpoch(3))

    // A new log for the partition takes a new writer token, which fences the old one in K2.
    val next = log.closeAndRecreate()
    // After recreation the old log refuses bumps with NOT_LEADER_OR_FOLLOWER and throws when
    // initialized again.
    assertEquals(Errors.NOT_LEADER_OR_FOLLOWER, bump(log, 6))
    assertThrows(classOf[NotLeaderOrFollowerException], () => log.maybeInitialize())
    next.maybeInitialize()
    next.pendingFuture.get(10, TimeUnit.SECONDS)
    assertNotEquals(log.writerTokenOrException, next.writerTokenOrException)
    // A truncation carrying the old log's fenced token fails in K2.
    assertThrows(classOf[java.util.concurrent.ExecutionException], () => replicaManager.truncateFullyAndStartAt(log, 10, 12).toCompletableFuture.get())
    assertEquals(Errors.NONE, bump(next, 6))
    // Epoch 5, started by the old log, still ends at offset 10 when read through the new log.
    assertEquals(Optional.of(new OffsetAndEpoch(10L, 5)), next.endOffsetForEpoch(5))
  }

  @Test
  def testFirstSourceEpochOfNewLogStartsAtK2EndOffset(): Unit = {
    val partition = new TopicIdPartition(topicId, tp)
    (0 until 20).foreach(i => k2.append(partition, new SimpleRecord(s"v$i".getBytes)))
    // K2 now holds twenty records and has moved to epoch 2 before any log exists.
    k2.updateLeaderEpoch(new PartitionRequest[Void](partition, storageClass, null), 0, 2, 10).get()
    val log = new K2MirrorLog(tp, Optional.of(topicId), storageClass, topicId, None, None, replicaManager)

    // The new log's first bump starts epoch 5 where K2's data ends, so epoch 2 is reported as
    // ending at offset 20.
    assertEquals(Errors.NONE, bump(log, 5))
    assertEquals(Optional.of(new OffsetAndEpoch(20L, 2)), log.endOffsetForEpoch(2))
    // K2 refuses an epoch that would start below the one before.
    assertThrows(classOf[java.util.concurrent.ExecutionException],
      () => k2.updateLeaderEpoch(new PartitionRequest[Void](partition, storageClass, null), 5, 6, 15).get())
  }

  @Test
  def testMirrorTransitionsStartEpochsInK2AndFailbackTruncates(): Unit = {
    val partition = new TopicIdPartition(topicId, tp)
    (0 until 6).foreach(i => k2.append(partition, new SimpleRecord(s"v$i".getBytes)))
    val cache = new K2KRaftMetadataCache(1, () => KRaftVersion.KRAFT_VERSION_0)
    cache.onK2MetadataUpdate(k2.image())
    val transitions = new K2ClusterLinkReplicaManager(LinkTestSupport.brokerConfig(), null, cache, k2, k2,
      _ => Optional.of(storageClass), executor)

    // Promotion to a non-mirror epoch starts epoch 1 at K2's end offset, 6.
    val promoted = transitions.maybeBumpK2LeaderEpochForMirrorTransition(Set(tp), newEpochIsMirror = false).toCompletableFuture.get()(tp)
    assertEquals((1, 6L), (promoted.leaderEpoch, promoted.startOffset))
    // Failback to offset 4 truncates K2 there and starts epoch 2 at 4, as the stop offset and
    // epoch read back from K2 confirm.
    val failback = transitions.maybeTruncateAndBumpK2LeaderEpochForFailback(Map(tp -> 4L)).toCompletableFuture.get()(tp)
    assertEquals((2, 4L), (failback.leaderEpoch, failback.startOffset))
    assertEquals((4L, 2), (k2Metadata.stop, k2Metadata.leaderEpoch))
    // A failback to offset 7, past the end offset of 6, fails.
    assertThrows(classOf[java.util.concurrent.ExecutionException],
      () => transitions.maybeTruncateAndBumpK2LeaderEpochForFailback(Map(tp -> 7L)).toCompletableFuture.get())
  }
}
