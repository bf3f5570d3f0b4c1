/*
 * Shared fixtures for the cluster link tests. They provide broker configs for tests that start no
 * broker, a plaintext network client, a poll loop with a deadline, and metadata caches built by
 * replaying KRaft records. They also provide a metadata manager wired to an in-process mirror
 * controller, a mirror topic builder and a settable clock. LinkTestBroker instead formats a
 * temporary directory, starts a real combined broker and controller on loopback ports, and offers
 * helpers for admin clients, topic creation and producing records. Its close method stops the
 * server and deletes the directory.
 */
package kafka.server.link

import kafka.server.{BrokerServer, KafkaConfig, KafkaRaftServer}
import org.apache.kafka.clients._
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.network.{NetworkReceive, PlaintextChannelBuilder, Selector}
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.kafka.common.utils.{Time, Utils}
import org.apache.kafka.common.utils.internals.LogContext
import org.apache.kafka.metadata.storage.Formatter
import org.apache.kafka.server.common.MetadataVersion

import io.confluent.link.api.MirrorTopic
import org.apache.kafka.common.{ClusterResource, Endpoint, MirrorTopicError, Uuid}
import org.apache.kafka.common.metadata.{FeatureLevelRecord, PartitionRecord, RegisterBrokerRecord, TopicRecord}
import org.apache.kafka.common.metadata.RegisterBrokerRecord.{BrokerEndpoint, BrokerEndpointCollection}
import org.apache.kafka.common.security.auth.SecurityProtocol
import org.apache.kafka.image.{MetadataDelta, MetadataImage, MetadataProvenance}
import org.apache.kafka.metadata.KRaftImageMetadataCache
import org.apache.kafka.server.authorizer.AuthorizerServerInfo
import org.apache.kafka.server.common.KRaftVersion

import java.io.{File, OutputStream, PrintStream}
import java.util.concurrent.CompletableFuture
import scala.jdk.OptionConverters._
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Properties
import scala.jdk.CollectionConverters._

object LinkTestSupport {
  def freePort(): Int = {
    // Binding port 0 lets the operating system pick a free port; the socket is closed before the
    // number is returned.
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  /**
   * A broker config for tests that start no broker.
   */
  def brokerConfig(extra: (String, String)*): KafkaConfig = {
    val props = new Properties()
    props.put("process.roles", "broker")
    props.put("node.id", "1")
    // Controller settings are included so that a broker-only config passes validation.
    props.put("controller.quorum.bootstrap.servers", "127.0.0.1:9093")
    props.put("controller.listener.names", "CONTROLLER")
    props.put("listeners", "PLAINTEXT://127.0.0.1:9092")
    props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT")
    // Extra pairs are applied last, so they override any default above with the same key.
    extra.foreach { case (k, v) => props.put(k, v) }
    KafkaConfig.fromProps(props)
  }

  def networkClient(): NetworkClient = {
    val logContext = new LogContext("[link-test] ")
    val channelBuilder = new PlaintextChannelBuilder(null)
    channelBuilder.configure(java.util.Map.of())
    val selector = new Selector(NetworkReceive.UNLIMITED, 60000L, 0, new Metrics(), Time.SYSTEM, "link-test",
      java.util.Map.of[String, String](), false, channelBuilder, logContext)
    // With a ManualMetadataUpdater the client does not fetch cluster metadata itself, so callers
    // choose nodes directly.
    new NetworkClient(selector, new ManualMetadataUpdater(), "link-test", 1, 50L, 1000L, -1, -1, 30000, 5000L, 5000L,
      Time.SYSTEM, true, new ApiVersions, logContext, MetadataRecoveryStrategy.NONE, BootstrapConfiguration.DISABLED, false)
  }

  /**
   * Polls the client until the condition holds, failing after 30 seconds.
   */
  def pollUntil(client: KafkaClient, message: String)(step: => Unit)(condition: => Boolean): Unit = {
    // The condition is checked before each round, so if it already holds, neither the step nor a
    // poll runs.
    val deadline = System.currentTimeMillis + 30000
    while (!condition) {
      if (System.currentTimeMillis > deadline)
        throw new AssertionError(s"Timed out: $message")
      step
      // Each round runs the step and then polls for up to 50 ms, so responses to the step's
      // requests get processed.
      client.poll(50, System.currentTimeMillis)
    }
  }

  /**
   * A metadata cache whose image has broker 1 on 127.0.0.1:9092 and the given topics, one
   * partition each, led by broker 1.
   */
  def metadataCache(topics: (String, Uuid)*): KRaftImageMetadataCache =
    withImage(new KRaftImageMetadataCache(1, () => KRaftVersion.KRAFT_VERSION_0), Seq(1), topics: _*)

  /**
   * Sets the cache's image: the given live brokers, each on 127.0.0.1:(9091 + id), and the given
   * topics, one partition each, led by broker 1.
   */
  def withImage[C <: KRaftImageMetadataCache](cache: C, brokerIds: Seq[Int], topics: (String, Uuid)*): C = {
    // Starts from the empty image; the feature record sets the latest production metadata version
    // before brokers and topics are replayed.
    val delta = new MetadataDelta.Builder().setImage(MetadataImage.EMPTY).build()
    delta.replay(new FeatureLevelRecord().setName(MetadataVersion.FEATURE_NAME)
      .setFeatureLevel(MetadataVersion.latestProduction.featureLevel))
    // Each broker is unfenced, has a random incarnation id and one PLAINTEXT endpoint; broker 1
    // gets port 9092, matching brokerConfig's listener.
    brokerIds.foreach(id => delta.replay(new RegisterBrokerRecord().setBrokerId(id).setIncarnationId(Uuid.randomUuid)
      .setFenced(false).setEndPoints(new BrokerEndpointCollection(java.util.List.of(new BrokerEndpoint().setName("PLAINTEXT")
        .setHost("127.0.0.1").setPort(9091 + id).setSecurityProtocol(SecurityProtocol.PLAINTEXT.id))))))
    topics.foreach { case (name, id) =>
      delta.replay(new TopicRecord().setName(name).setTopicId(id))
      // Replicas, ISR and leader are broker 1 even when broker 1 is not among brokerIds.
      delta.replay(new PartitionRecord().setTopicId(id).setPartitionId(0).setReplicas(java.util.List.of(1))
        .setIsr(java.util.List.of(1)).setLeader(1).setLeaderEpoch(0).setPartitionEpoch(0))
    }
    // Applying the delta yields the new image for the cache; returning the same cache keeps the
    // caller's subclass type.
    cache.setImage(delta.apply(MetadataProvenance.EMPTY))
    cache
  }

  /**
   * A metadata manager over the cache whose mirror changes go to the in-process controller, and
   * whose link coordinators are broker 1.
   */
  def metadataManager(config: KafkaConfig, cache: KRaftImageMetadataCache): K1ClusterLinkMetadataManager = {
    val endpoint = new Endpoint("PLAINTEXT", SecurityProtocol.PLAINTEXT, "127.0.0.1", 9092)
    val serverInfo = new AuthorizerServerInfo {
      override def clusterResource(): ClusterResource = new ClusterResource("cluster")
      override def brokerId(): Int = 1
      override def endpoints(): java.util.Collection[Endpoint] = java.util.List.of(endpoint)
      override def interBrokerEndpoint(): Endpoint = endpoint
      override def earlyStartListeners(): java.util.Collection[String] = java.util.List.of()
    }
    // The last argument resolves every link coordinator to broker 1's node on the given listener
    // in an already completed future, which is empty when broker 1 is not alive in the cache.
    new K1ClusterLinkMetadataManager(config, new ClusterLinkScheduler(0), cache, new InProcessMirrorController(cache),
      () => null, serverInfo, (_, listener) => CompletableFuture.completedFuture(
        cache.getAliveBrokerNode(1, listener).toScala))
  }

  def mirrorTopic(topic: String, topicId: Uuid, linkName: String, linkId: Uuid = Uuid.randomUuid): MirrorTopic =
    // Builds a mirror in MIRROR state on the named link, with a random link id unless one is
    // given.
    new MirrorTopic(topic, topicId, linkId, linkName, MirrorTopic.State.MIRROR, false, false,
      MirrorTopicError.NO_ERROR, false, java.util.List.of(), java.util.List.of(), Uuid.ZERO_UUID, "", 0L, java.util.List.of())

  /**
   * Time advances only through sleep or by setting ms; nanoseconds are derived from ms, so the
   * default 1000 ms reads as 1,000,000,000 ns.
   */
  class ManualTime(var ms: Long = 1000L) extends Time {
    override def milliseconds(): Long = ms
    override def nanoseconds(): Long = ms * 1000000L
    override def sleep(sleepMs: Long): Unit = ms += sleepMs
  }
}

/**
 * An Apache Kafka broker and controller in one process, on loopback ports.
 */
class LinkTestBroker(nodeId: Int) {
  /**
   * One temporary directory holds both the data logs and the metadata log.
   */
  private val dir: File = Files.createTempDirectory("link-broker").toFile
  val port: Int = LinkTestSupport.freePort()
  private val controllerPort = LinkTestSupport.freePort()
  private val props = new Properties()
  props.put("process.roles", "broker,controller")
  props.put("node.id", nodeId.toString)
  // A single-voter quorum: this node is the only controller, on its own free port.
  props.put("controller.quorum.voters", s"$nodeId@127.0.0.1:$controllerPort")
  props.put("controller.listener.names", "CONTROLLER")
  props.put("listeners", s"PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:$controllerPort")
  props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT")
  props.put("log.dirs", dir.getAbsolutePath)
  // Replication factors of 1 match the single broker, so the internal topics can be created.
  props.put("offsets.topic.replication.factor", "1")
  props.put("transaction.state.log.replication.factor", "1")
  props.put("transaction.state.log.min.isr", "1")
  val config: KafkaConfig = KafkaConfig.fromProps(props)

  // Storage is formatted with a random cluster id before the server starts, and the formatter's
  // output is discarded.
  new Formatter().setPrintStream(new PrintStream(OutputStream.nullOutputStream())).setNodeId(nodeId)
    .setClusterId(Uuid.randomUuid.toString).addDirectory(dir.getAbsolutePath)
    .setMetadataLogDirectory(dir.getAbsolutePath).setControllerListenerName("CONTROLLER")
    .setReleaseVersion(MetadataVersion.latestProduction).run()
  private val server = new KafkaRaftServer(config, Time.SYSTEM)
  server.startup()

  /**
   * Reads the started server's broker field by reflection; the final get throws if the server runs
   * no broker.
   */
  val broker: BrokerServer = {
    val field = classOf[KafkaRaftServer].getDeclaredField("broker")
    field.setAccessible(true)
    field.get(server).asInstanceOf[Option[BrokerServer]].get
  }

  def bootstrap: String = s"127.0.0.1:$port"

  def admin(): Admin = Admin.create(java.util.Map.of[String, AnyRef]("bootstrap.servers", bootstrap))

  def createTopic(topic: String): Unit = {
    val admin = this.admin()
    // Creates one partition with replication 1, waits for the result, and closes the admin even
    // when creation fails.
    try admin.createTopics(java.util.List.of(new NewTopic(topic, 1, 1.toShort))).all.get()
    finally admin.close()
  }

  def produce(topic: String, count: Int): Unit = {
    val producer = new KafkaProducer[String, String](Map[String, AnyRef]("bootstrap.servers" -> bootstrap).asJava,
      new StringSerializer, new StringSerializer)
    // Each send waits for its acknowledgement before the next, so key-0 onward land in order.
    try (0 until count).foreach(i => producer.send(new ProducerRecord(topic, s"key-$i", s"value-$i")).get())
    finally producer.close()
  }

  def close(): Unit = {
    // Waiting for the shutdown to finish ensures the server has stopped before its directory is
    // deleted.
    server.shutdown()
    server.awaitShutdown()
    Utils.delete(dir)
  }
}
