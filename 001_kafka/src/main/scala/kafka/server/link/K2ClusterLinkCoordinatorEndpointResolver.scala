/*
 * Resolves a link coordinator partition to a live broker node on a given listener. The assignment
 * provider's asynchronous result is turned into a CompletableFuture on the supplied executor. Each
 * assigned node is mapped to a broker id and looked up among alive brokers, and the first match is
 * returned. If none matches, any alive broker is returned instead.
 */
package kafka.server.link

import io.confluent.conflux.concurrent.CxCompletableFutureUtil
import io.confluent.k2.kafka.link.K2LinkAssignmentProvider
import kafka.server.metadata.K2MetadataCache
import org.apache.kafka.common.Node
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.metadata.MetadataCache

import java.util.concurrent.{CompletableFuture, Executor}
import scala.jdk.OptionConverters.RichOptional

class K2ClusterLinkCoordinatorEndpointResolver(metadataCache: MetadataCache,
                                               ex: Executor,
                                               linkAssignmentProvider: K2LinkAssignmentProvider
                                              ) extends ClusterLinkCoordinatorEndpointResolver {

  override def getPartitionEndpoint(partition: Int, listenerName: ListenerName): CompletableFuture[Option[Node]] = {
    CxCompletableFutureUtil.toCompletableFuture(linkAssignmentProvider.linkCoordinatorAssignments(partition), ex)
      .thenApply(nodes => {
        // The stream is lazy, so lookups stop at the first alive assigned coordinator; dead ones
        // yield empty Optionals that flatMap drops.
        val firstNode = nodes.stream()
          .flatMap(n => metadataCache.getAliveBrokerNode(K2MetadataCache.toBrokerId(n), listenerName).stream())
          .findFirst()
        if (firstNode.isPresent) {
          firstNode.toScala
        } else {
          // None of the assigned coordinators is alive; fall back to any alive broker
          metadataCache.getAliveBrokerNodes(listenerName).stream().findAny().toScala
        }
      })
  }
}
