/*
 * Runs two brokers in this process, started once for the whole class, and mirrors data from the
 * source broker to the destination broker through the cluster-link client stack. The tests build
 * up layer by layer. First the async sender, which holds one pending request and is driven by
 * polling the network client. Then the leader endpoint's callback API, then the shared-thread
 * fetcher copying a partition into a local follower log, then the replica manager appending at
 * source offsets and epochs. Last, a K2 store, where a writer-token transition fences the mirror
 * log. Each test uses its own topic names because the brokers are shared.
 */
package kafka.server.link

import io.confluent.k2.kafka.{InMemoryK2Service, PartitionRequest}
import io.confluent.kafka.common.StorageClass
import kafka.cluster.Partition
import kafka.server.{FailedPartitions, FetcherPool, FollowerThrottler, PausedPartitions, UnboundedClusterLinkRequestQuota}
import kafka.server.link.LinkTestSupport._
import kafka.server.metadata.K2KRaftMetadataCache
import org.apache.kafka.clients.{ClientResponse, FetchSessionHandler, NetworkClient}
import org.apache.kafka.common.{TopicIdPartition, TopicPartition, Uuid}
import org.apache.kafka.common.compress.Compression
import org.apache.kafka.common.errors.InvalidRequestException
import org.apache.kafka.common.message.FetchRequestData.FetchPartition
import org.apache.kafka.common.record.internal.{MemoryRecords, SimpleRecord}
import org.apache.kafka.common.requests.{FetchRequest, FetchResponse, MetadataRequest, MetadataResponse}
import org.apache.kafka.common.utils.{Time, Utils}
import org.apache.kafka.common.utils.internals.{ExponentialBackoff, LogContext}
import org.apache.kafka.server.common.{KRaftVersion, MetadataVersion}
import org.apache.kafka.server.network.BrokerEndPoint
import org.apache.kafka.server.quota.ReplicaQuota
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import java.io.IOException
import java.util.Optional
import java.util.concurrent.{CompletableFuture, ExecutionException, Executors, TimeUnit}
import scala.jdk.CollectionConverters._

object ClusterLinkMirroringTest {
  /**
   * Shared by every test. Set in startBrokers and closed in stopBrokers.
   */
  var source: LinkTestBroker = _
  var destination: LinkTestBroker = _

  @BeforeClass def startBrokers(): Unit = {
    source = new LinkTestBroker(1)
    destination = new LinkTestBroker(2)
  }

  @AfterClass def stopBrokers(): Unit = {
    // The Option wrap skips a broker whose construction failed and left the field null.
    Option(source).foreach(_.close())
    Option(destination).foreach(_.close())
  }
}

/**
 * Mirrors partitions from a source broker to a destination broker, both in this process.
 */
class ClusterLinkMirroringTest {
  import ClusterLinkMirroringTest._

  /**
   * A replica quota that never throttles, so neither fetches nor appends are held back by it.
   */
  private val quota = new ReplicaQuota {
    override def record(value: Long): Unit = {}
    override def isThrottled(tp: TopicPartition): Boolean = false
    override def isQuotaExceeded: Boolean = false
  }

  private def sender(client: NetworkClient, port: Int, brokerId: Int = 1): ClusterLinkAsyncSender =
    new ClusterLinkAsyncSender(new BrokerEndPoint(brokerId, "127.0.0.1", port), destination.config, 5000, 10000, Time.SYSTEM,
      UnboundedClusterLinkRequestQuota, 0, new FetcherPool("pool"), client)

  /**
   * The endpoint sends through the given sender, and its ClusterLinkConfig points it at the
   * source's bootstrap address.
   */
  private def leader(client: NetworkClient, sender: ClusterLinkAsyncSender): ClusterLinkAsyncLeaderEndPoint =
    new ClusterLinkAsyncLeaderEndPoint("[leader] ", sender, new ClusterLinkNetworkClient(client),
      new FetchSessionHandler(new LogContext(), 1), new ClusterLinkLeaderRequestBuilder, new FollowerThrottler,
      destination.config, ClusterLinkConfig(source.bootstrap), new ClusterLinkPartitionProvider, null, quota, new ClusterLinkMetrics)

  /**
   * Marks an existing destination topic as a mirror on link "link" with the given link id, using
   * the id from the destination's metadata cache.
   */
  private def registerMirror(topic: String, linkId: Uuid): Unit =
    MirrorTopicsImage.update(mirrorTopic(topic, destination.broker.metadataCache.getTopicId(topic), "link", linkId))

  /**
   * Waits up to 30 s because the destination does not lead the partition immediately after
   * createTopic; it then returns the Partition.
   */
  private def localPartition(tp: TopicPartition): Partition = {
    val deadline = System.currentTimeMillis + 30000
    while (destination.broker.replicaManager.onlinePartition(tp).forall(!_.isLeader)) {
      assertTrue(s"$tp is not led by the destination", System.currentTimeMillis < deadline)
      Thread.sleep(50)
    }
    destination.broker.replicaManager.getPartitionOrException(tp)
  }

  @Test
  def testAsyncSenderSendsOneRequestAtATime(): Unit = {
    source.createTopic("sender-topic")
    val client = networkClient()
    try {
      val asyncSender = sender(client, source.port)
      var response: ClientResponse = null
      // The request is only queued at this point. The response callback stores it, and the failure
      // callback fails the test.
      asyncSender.asyncSendRequest(new MetadataRequest.Builder(java.util.List.of("sender-topic"), false),
        response = _, t => fail(s"Metadata request failed: $t"))
      assertTrue(asyncSender.hasPendingRequest)
      // While a request is pending, a second send throws IllegalStateException instead of
      // replacing the first.
      assertThrows(classOf[IllegalStateException], () =>
        asyncSender.asyncSendRequest(new MetadataRequest.Builder(java.util.List.of("x"), false), _ => (), _ => ()))
      // maybeSendPendingRequest is repeated inside pollUntil against client until the callback has
      // set response.
      pollUntil(client, "metadata response")(asyncSender.maybeSendPendingRequest())(response != null)
      // Once the request is answered, the sender holds nothing and can take another request.
      assertFalse(asyncSender.hasPendingRequest)
      assertEquals(List("sender-topic"),
        response.responseBody.asInstanceOf[MetadataResponse].data.topics.asScala.map(_.name).toList)

      // The blocking send is built on the asynchronous one.
      val blocking = asyncSender.sendRequest(new MetadataRequest.Builder(java.util.List.of("sender-topic"), false))
      assertEquals(1, blocking.responseBody.asInstanceOf[MetadataResponse].data.topics.size)

      // Nothing listens on a stopped broker's port: the failure callback gets the connection failure.
      val stopped = sender(client, freePort(), brokerId = 9)
      var failure: Throwable = null
      stopped.asyncSendRequest(new MetadataRequest.Builder(java.util.List.of("sender-topic"), false),
        _ => fail("A stopped broker answered"), failure = _)
      pollUntil(client, "connection failure")(stopped.maybeSendPendingRequest())(failure != null)
      assertTrue(failure.toString, failure.isInstanceOf[IOException])
      // A failed request is cleared as well, so the sender is free again.
      assertFalse(stopped.hasPendingRequest)
    } finally client.close()
  }

  @Test
  def testAsyncLeaderEndPointAnswersThroughCallbacks(): Unit = {
    source.createTopic("leader-topic")
    // Ten records, which puts the end of the partition at offset 10.
    source.produce("leader-topic", 10)
    val tp = new TopicPartition("leader-topic", 0)
    val client = networkClient()
    try {
      val asyncSender = sender(client, source.port)
      val endPoint = leader(client, asyncSender)
      // Turns a callback-style call into a blocking one. The success callback stores the result,
      // the failure callback fails the test, and the client is polled until the result is set.
      def await[T](send: (T => Unit, Throwable => Unit) => Unit): T = {
        var result: Option[T] = None
        send(r => result = Some(r), t => fail(s"Request failed: $t"))
        pollUntil(client, "leader response")(asyncSender.maybeSendPendingRequest())(result.isDefined)
        result.get
      }
      assertEquals(10L, await[collection.Map[TopicPartition, org.apache.kafka.common.message.ListOffsetsResponseData.ListOffsetsPartitionResponse]](
        endPoint.asyncListOffsets(Map(tp -> (-1, -1L)), _, _))(tp).offset)
      assertTrue(await[collection.Map[String, org.apache.kafka.common.message.MetadataResponseData.MetadataResponseTopic]](
        endPoint.asyncFetchTopicMetadata(Set("leader-topic"), _, _)).contains("leader-topic"))
      // Fetches from offset 0, with up to 1 << 20 bytes for the partition and the zero Uuid as
      // topic id.
      val fetchData = java.util.Map.of(tp, new FetchRequest.PartitionData(Uuid.ZERO_UUID, 0L, 0L, 1 << 20, Optional.empty[Integer]))
      val fetched = await[java.util.Map[TopicPartition, org.apache.kafka.common.message.FetchResponseData.PartitionData]](
        endPoint.asyncFetch(FetchRequest.Builder.forConsumer(12.toShort, 100, 1, fetchData), _, _))
      assertEquals(10, FetchResponse.recordsOrFail(fetched.get(tp)).records.asScala.size)

      val stoppedSender = sender(client, freePort(), brokerId = 9)
      var failure: Throwable = null
      // The same call against the unreachable broker: only the failure callback may fire.
      leader(client, stoppedSender).asyncListOffsets(Map(tp -> (-1, -1L)), _ => fail("A stopped broker answered"), failure = _)
      pollUntil(client, "connection failure")(stoppedSender.maybeSendPendingRequest())(failure != null)
    } finally client.close()
  }

  /**
   * Builds a shared-thread fetcher whose sender and leader endpoint both reach the source over
   * client. The given replica manager decides where mirrored records are written.
   */
  private def fetcher(client: NetworkClient, config: kafka.server.KafkaConfig,
                      replicaManager: ClusterLinkReplicaManager): ClusterLinkFetcherWithSharedThread = {
    val asyncSender = sender(client, source.port)
    val pool = new FetcherPool("pool")
    new ClusterLinkFetcherWithSharedThread("fetcher", Uuid.randomUuid, 0, pool, "client",
      new BrokerEndPoint(1, "127.0.0.1", source.port), new ClusterLinkSharedFetcherThread(pool), asyncSender,
      leader(client, asyncSender), config, ClusterLinkConfig(source.bootstrap), new ClusterLinkMetadata,
      new ClusterLinkFetcherManager(replicaManager), new FailedPartitions, new PausedPartitions,
      new ExponentialBackoff(100, 2, 1000, 0.2), replicaManager, quota, new ClusterLinkMetrics, Time.SYSTEM,
      new ClusterLinkFetchResponseAllocator, new ClusterLinkNetworkClient(client), new LogContext(), None,
      () => MetadataVersion.latestProduction)
  }

  /**
   * Each call returns a new fetch state in TRUNCATING. Every partition added to a fetcher in these
   * tests starts from it.
   */
  private def truncatingState = new PartitionFetchState(Optional.empty(), 0L, Optional.empty(), -1,
    ReplicaState.TRUNCATING, Optional.empty(), Optional.empty(), 0)

  @Test
  def testFetcherMirrorsSourcePartitionIntoFollowerLog(): Unit = {
    source.createTopic("mirrored")
    source.produce("mirrored", 8)
    destination.createTopic("mirrored")
    val tp = new TopicPartition("mirrored", 0)
    // Writes into the destination's own replica of the partition, which localPartition first waits
    // for the destination to lead.
    val followerLog = new LocalFollowerLog(localPartition(tp))
    val replicaManager = new K1ClusterLinkReplicaManager(destination.config, destination.broker.replicaManager)
    val client = networkClient()
    try {
      val fetcher = this.fetcher(client, destination.config, replicaManager)
      fetcher.addPartitions(Map(tp -> (followerLog, truncatingState)))

      // Each doWork call runs one fetcher iteration. Polling continues until the 8 records already
      // produced have arrived.
      pollUntil(client, "8 mirrored records")(fetcher.doWork())(followerLog.logEndOffset == 8)
      source.produce("mirrored", 4)
      // Records produced after the fetcher has caught up arrive through later iterations. The high
      // watermark follows the log end to 12.
      pollUntil(client, "12 mirrored records")(fetcher.doWork())(followerLog.logEndOffset == 12)
      assertEquals(12L, followerLog.highWatermark)
    } finally client.close()
  }

  @Test
  def testReplicaManagerAddsLinkPartitionsAndAppendsAtSourceOffsets(): Unit = {
    val linkId = Uuid.randomUuid
    // Three topics: one mirrored on this link, one mirrored on another link, and one not mirrored.
    // Only the first may be handed to the link.
    Seq("link-mirror", "other-mirror", "plain").foreach(destination.createTopic)
    val mirrorPartition = localPartition(new TopicPartition("link-mirror", 0))
    localPartition(new TopicPartition("other-mirror", 0))
    localPartition(new TopicPartition("plain", 0))
    registerMirror("link-mirror", linkId)
    registerMirror("other-mirror", Uuid.randomUuid)

    val replicaManager = new K1ClusterLinkReplicaManager(destination.config, destination.broker.replicaManager)
    replicaManager.startup()
    try {
      var added = Set.empty[TopicPartition]
      // The link manager stub records which partitions it is given and reports that all were
      // added.
      replicaManager.addFetcherForLeaderPartitions(linkId, new ClusterLinkFactory.LinkManager {
        override def addPartitions(partitions: collection.Set[Partition]): Int = {
          added = partitions.map(_.topicPartition).toSet
          partitions.size
        }
      })
      assertEquals(Set(new TopicPartition("link-mirror", 0)), added)

      val tp = mirrorPartition.topicPartition
      // Appends count records at baseOffset with batch epoch 0. expectedLogEndOffset is passed as
      // it stands, and baseOffset + count follows the batch.
      def append(baseOffset: Long, expectedLogEndOffset: Long, count: Int) = replicaManager.appendRecordsToFollowerReplica(tp,
        null, expectedLogEndOffset, -1L, Optional.empty(), MemoryRecords.withRecords(baseOffset, Compression.NONE, 0,
          (0 until count).map(i => new SimpleRecord(s"v$i".getBytes)): _*), null, baseOffset + count,
        Optional.of(0L), None, quota).toCompletableFuture.get()
      // Five records written at offset 0 end at offset 4.
      assertEquals(4L, append(0, 0, 5).get.lastOffset)
      // Source offsets are kept, so a gap in the source stays a gap here.
      val info = append(10, 5, 3).get
      // Three records at base 10 take offsets 10 to 12, and the log end becomes 13 even though
      // offsets 5 to 9 were never written.
      assertEquals((10L, 12L), (info.firstOffset, info.lastOffset))
      assertEquals(13L, mirrorPartition.localLogOrException.logEndOffset)
    } finally replicaManager.shutdown()
  }

  @Test
  def testMirroredBatchesKeepSourceEpochsAboveLocalEpoch(): Unit = {
    destination.createTopic("epoch-mirror")
    val partition = localPartition(new TopicPartition("epoch-mirror", 0))
    // The destination's own leader epoch is 0, below both source epochs used next.
    assertEquals(0, partition.getLeaderEpoch)
    val replicaManager = new K1ClusterLinkReplicaManager(destination.config, destination.broker.replicaManager)
    // As the fetcher appends when its fetch state has no leader epoch: the batches' own epochs are the source's.
    def append(baseOffset: Long, epoch: Int, count: Int) = replicaManager.appendRecordsToFollowerReplica(partition.topicPartition,
      null, baseOffset, -1L, Optional.empty(), MemoryRecords.withRecords(baseOffset, Compression.NONE, epoch,
        (0 until count).map(i => new SimpleRecord(s"v$i".getBytes)): _*), null, baseOffset + count,
      Optional.of(0L), None, quota).toCompletableFuture.get().get
    // Three records at epoch 3 take offsets 0 to 2, then two records at epoch 5 take offsets 3 and
    // 4.
    assertEquals(2L, append(0, 3, 3).lastOffset)
    assertEquals(4L, append(3, 5, 2).lastOffset)
    val log = partition.localLogOrException
    assertEquals(5L, log.logEndOffset)
    // Each source epoch starts where its first batch did. The local epoch 0 gets no entry.
    assertEquals(List((3, 0L), (5, 3L)), log.leaderEpochCache.epochEntries.asScala.map(e => (e.epoch, e.startOffset)).toList)
  }

  @Test
  def testFetcherMirrorsSourcePartitionIntoK2AndTokenTransitionFencesIt(): Unit = {
    source.createTopic("k2-mirrored")
    source.produce("k2-mirrored", 8)
    val tp = new TopicPartition("k2-mirrored", 0)
    val linkId = Uuid.randomUuid
    // The in-memory service fills both K2 roles the replica manager takes, and it also serves the
    // fetches this test uses to check the result.
    val k2 = new InMemoryK2Service
    val topicId = k2.createTopic("k2-mirrored", 1)
    k2.putMirror(mirrorTopic("k2-mirrored", topicId, "link", linkId))
    val cache = new K2KRaftMetadataCache(2, () => KRaftVersion.KRAFT_VERSION_0)
    // Feeds the cache K2's current image, so the topic and the mirror record registered just above
    // are visible.
    cache.onK2MetadataUpdate(k2.image())
    val storageClass = new StorageClass("standard")
    // Every partition maps to the "standard" storage class, and a single-thread executor is handed
    // to the manager.
    val replicaManager = new K2ClusterLinkReplicaManager(brokerConfig("cluster.link.k2.enable" -> "true"),
      destination.broker.replicaManager, cache, k2, k2, _ => Optional.of(storageClass), Executors.newSingleThreadExecutor())
    val client = networkClient()
    try {
      val fetcher = this.fetcher(client, replicaManager.brokerConfig, replicaManager)
      val mirrorLog = new CompletableFuture[K2MirrorLog]
      // The link manager here creates a K2 mirror log for each partition, adds it to the fetcher,
      // and publishes tp's log through mirrorLog.
      replicaManager.addFetcherForLeaderPartitions(linkId, new ClusterLinkFactory.LinkManager {
        override def addPartitions(partitions: collection.Set[Partition]): Int = {
          val logs = partitions.map(p => p.topicPartition -> replicaManager.maybeCreateK2MirrorLog(new ClusterLinkPartition(p)).get)
          fetcher.addPartitions(logs.map { case (tp, log) => tp -> (log, truncatingState) }.toMap)
          mirrorLog.complete(logs.toMap.apply(tp).asInstanceOf[K2MirrorLog])
          logs.size
        }
      })
      // Blocks until addPartitions has run and the mirror log exists.
      val log = mirrorLog.get(10, TimeUnit.SECONDS)

      val partition = new TopicIdPartition(topicId, tp)
      // Reads the partition back from K2, starting at offset 0, as (offset, value) pairs.
      def k2Records = FetchResponse.recordsOrFail(k2.fetch(null, null, java.util.List.of(new PartitionRequest(partition, storageClass,
        new FetchPartition().setFetchOffset(0).setPartitionMaxBytes(1 << 20))), false, false).get.get(0).response)
        .records.asScala.map(r => r.offset -> Utils.utf8(r.value)).toList
      pollUntil(client, "8 records in K2")(fetcher.doWork())(k2Records.size == 8)
      // The source's offsets 0 to 7 are kept, with values value-0 to value-7.
      assertEquals((0 until 8).map(i => i.toLong -> s"value-$i").toList, k2Records)
      assertEquals(8L, log.logEndOffset)

      // The transition takes a new writer token, so the mirror log's next append is refused.
      replicaManager.updateK2PartitionWriterTokensForMirrorTransition(Set(tp), newEpochIsMirror = false).toCompletableFuture.get
      // An append at the mirror log's end, offset 8, now fails inside the future with
      // InvalidRequestException.
      val fenced = assertThrows(classOf[ExecutionException], () => replicaManager.appendRecordsToFollowerReplica(tp, log, 8L, -1L,
        Optional.empty(), MemoryRecords.withRecords(8L, Compression.NONE, new SimpleRecord("v".getBytes)), null, 9L,
        Optional.of(0L), None, quota).toCompletableFuture.get)
      assertTrue(fenced.getCause.toString, fenced.getCause.isInstanceOf[InvalidRequestException])
      // K2 still holds 8 records, so the refused append wrote nothing.
      assertEquals(8, k2Records.size)
    } finally {
      client.close()
      // The replica manager is shut down after the client, and this also happens when an assertion
      // fails.
      replicaManager.shutdown()
    }
  }
}
