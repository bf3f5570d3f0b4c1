/*
 * Starts a KRaft broker and its controller in one process from a properties file. Storage is
 * formatted on first start, and the log directories are read. One SharedServer is built and handed
 * to both the controller and the broker. A JDK HttpServer carries the broker's REST endpoints.
 * Startup and shutdown run the three parts in opposite orders.
 */
package kafka.server

import com.sun.net.httpserver.HttpServer
import io.confluent.rest.DescribeLogOffsetsHandler
import kafka.tier.tools.TierToolsUtils
import kafka.tools.StorageTool
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.utils.{Time, Utils}
import org.apache.kafka.common.utils.internals.Exit
import org.apache.kafka.raft.QuorumConfig
import org.apache.kafka.server.ServerSocketFactory
import org.slf4j.LoggerFactory

import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture

/**
 * The program's start: a broker and its controller in one process (KRaft), built from a properties file over one
 * SharedServer as the served KafkaRaftServer builds them, and the broker's REST endpoints on its advertised host at the
 * port that `rest.port` names. The storage is formatted first if it isn't yet.
 */
class BrokerMain(propertiesFile: String) {
  private val props = Utils.loadProps(propertiesFile)
  val config: KafkaConfig = KafkaConfig.fromProps(props, false)
  // Formatting runs only when the metadata log dir has no meta.properties, with a fresh random
  // cluster id, so a restart keeps the existing storage and id.
  if (!new File(config.metadataLogDir, "meta.properties").exists)
    StorageTool.execute(Array("format", "-t", Uuid.randomUuid.toString, "-c", propertiesFile), System.out)
  /**
   * This must follow formatting, since it reads the metadata properties and bootstrap metadata
   * that formatting writes.
   */
  private val (metaProps, bootstrapMetadata) =
    KafkaRaftServer.initializeLogDirs(config, LoggerFactory.getLogger(classOf[BrokerMain]), "")
  private val sharedServer = new SharedServer(config, metaProps, Time.SYSTEM,
    Server.initializeMetrics(config, Time.SYSTEM, metaProps.clusterId.get),
    CompletableFuture.completedFuture(QuorumConfig.parseVoterConnections(config.quorumConfig.voters)),
    QuorumConfig.parseBootstrapServers(config.quorumConfig.bootstrapServers), new StandardFaultHandlerFactory,
    ServerSocketFactory.INSTANCE)
  val controller = new ControllerServer(sharedServer, KafkaRaftServer.configSchema, bootstrapMetadata)
  val broker = new BrokerServer(sharedServer)
  /**
   * The host is the first advertised broker listener, and the port comes from rest.port if set,
   * else the default. A backlog of 0 lets the JDK pick its default.
   */
  val restServer: HttpServer = HttpServer.create(new InetSocketAddress(config.effectiveAdvertisedBrokerListeners.head.host,
    Option(props.getProperty(BrokerMain.RestPortProp)).fold(TierToolsUtils.DEFAULT_REST_SERVER_PORT_OVERRIDE)(_.toInt)), 0)
  restServer.createContext(DescribeLogOffsetsHandler.PATH, new DescribeLogOffsetsHandler(DescribeLogOffsetsHandlerAdaptor(broker)))

  /**
   * The controller starts before the broker.
   */
  def startup(): Unit = {
    controller.startup()
    broker.startup()
    restServer.start()
  }

  /**
   * Shutdown runs in reverse: REST stops first without delay, then the broker, then the
   * controller.
   */
  def shutdown(): Unit = {
    restServer.stop(0)
    broker.shutdown()
    controller.shutdown()
  }
}

object BrokerMain {
  val RestPortProp = "rest.port"

  def main(args: Array[String]): Unit = {
    val server = new BrokerMain(args(0))
    Exit.addShutdownHook("broker-main-shutdown", () => server.shutdown())
    server.startup()
    println(s"Broker ${server.config.nodeId} started; REST on ${server.restServer.getAddress}")
    // This blocks the main thread until the broker has shut down.
    server.broker.awaitShutdown()
  }
}
