package kafka.server.link

import java.util.concurrent.CompletableFuture

import org.apache.kafka.common.Node
import org.apache.kafka.common.network.ListenerName

/**
 * Finds the broker that coordinates the links of one link-metadata partition.
 */
trait ClusterLinkCoordinatorEndpointResolver {
  def getPartitionEndpoint(partition: Int, listenerName: ListenerName): CompletableFuture[Option[Node]]
}
