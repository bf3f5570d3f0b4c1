/*
 * Base for a synchronous sender to one source broker of a cluster link. It reuses the network
 * client that the link hands in rather than creating its own. Subclasses send through
 * networkClient to sourceNode.
 */
package kafka.server

import org.apache.kafka.clients.KafkaClient
import org.apache.kafka.common.{Node, Reconfigurable}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.server.network.BrokerEndPoint

/**
 * A sender to one source broker over a network client that the link hands in.
 */
abstract class ClusterLinkBlockingSender(sourceBroker: BrokerEndPoint,
                                         brokerConfig: KafkaConfig,
                                         socketTimeoutMs: Int,
                                         time: Time,
                                         fetcherId: Int,
                                         client: KafkaClient,
                                         reconfigurableChannelBuilder: Option[Reconfigurable]) extends BlockingSend {
  /**
   * The target Node is built from the endpoint's id, host and port, and is the address subclasses
   * give the client.
   */
  protected val sourceNode = new Node(sourceBroker.id, sourceBroker.host, sourceBroker.port)
  protected val networkClient: KafkaClient = client

  override def brokerEndPoint(): BrokerEndPoint = sourceBroker
}
