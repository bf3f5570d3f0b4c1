/*
 * Sends fetch, leader-epoch end-offset, list-offsets and metadata requests to the source cluster's
 * leader over the link, without blocking the caller. Each method builds a request, hands it to the
 * shared AsyncSend along with a response handler and a send-failure handler, and returns at once.
 * On a response, the inherited process methods turn it into per-partition results for the caller's
 * callback. Any exception, whether from sending, from parsing or from the callback itself, ends in
 * the caller's failureCallback. Only the fetch and epoch paths first pass the error through
 * inherited failure handling.
 */
package kafka.server.link

import kafka.server.{AsyncSend, FollowerThrottler, KafkaConfig}
import org.apache.kafka.clients.ClientResponse
import org.apache.kafka.clients.FetchSessionHandler
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.message.FetchResponseData.PartitionData
import org.apache.kafka.common.message.ListOffsetsResponseData.ListOffsetsPartitionResponse
import org.apache.kafka.common.message.MetadataResponseData.MetadataResponseTopic
import org.apache.kafka.common.message.OffsetForLeaderEpochRequestData.OffsetForLeaderPartition
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData.EpochEndOffset
import org.apache.kafka.common.requests.{FetchRequest, MetadataResponse}
import org.apache.kafka.server.quota.ReplicaQuota

import java.{util => ju}
import scala.jdk.CollectionConverters._

/**
 * LeaderEndpoint for cluster linking.
 *
 * This class issues requests to the source leader over the cluster link asynchronously.
 */
class ClusterLinkAsyncLeaderEndPoint(logPrefix: String,
                                     sender: AsyncSend,
                                     clusterLinkClient: ClusterLinkNetworkClient,
                                     override private[server] val fetchSessionHandler: FetchSessionHandler,
                                     override private[server] val requestBuilder: ClusterLinkLeaderRequestBuilder,
                                     throttler: FollowerThrottler,
                                     brokerConfig: KafkaConfig,
                                     clusterLinkConfig: ClusterLinkConfig,
                                     partitionProvider: ClusterLinkPartitionProvider,
                                     replicaManager: ClusterLinkReplicaManager,
                                     quota: ReplicaQuota,
                                     clusterLinkMetrics: ClusterLinkMetrics)
  extends ClusterLinkLeaderEndPoint(logPrefix,
    sender,
    clusterLinkClient,
    fetchSessionHandler,
    requestBuilder,
    throttler,
    brokerConfig,
    clusterLinkConfig,
    partitionProvider,
    replicaManager,
    quota,
    clusterLinkMetrics) {

  /**
   * Because callback runs inside the try, an exception thrown by callback is also sent to
   * processFetchException and then failureCallback. So failureCallback can run after callback has
   * already partly run.
   */
  def asyncFetch(fetchRequest: FetchRequest.Builder,
                 callback: ju.Map[TopicPartition, PartitionData] => Unit,
                 failureCallback: Throwable => Unit): Unit = {
    trace(s"Sending fetch request $fetchRequest")
    sender.asyncSendRequest(fetchRequest, (response: ClientResponse) => {
      try {
        callback(processFetchResponse(response))
      } catch {
        case t: Throwable =>
          processFetchException(t)
          failureCallback(t)
      }
    }, (t: Throwable) => {
      // A failed send takes the same two steps as a failed parse, so callers see one failure path
      // for both.
      processFetchException(t)
      failureCallback(t)
    })
  }

  /**
   * An empty partitions map returns before any request is sent, and neither callback is ever
   * invoked. Callers must not wait on a callback for empty input.
   */
  def asyncFetchEpochEndOffsets(partitions: ju.Map[TopicPartition, OffsetForLeaderPartition],
                                callback: ju.Map[TopicPartition, EpochEndOffset] => Unit,
                                failureCallback: Throwable => Unit): Unit = {
    if (partitions.isEmpty) {
      return
    }
    val epochRequest = createEpochEndOffsetsRequest(partitions)
    debug(s"Sending offset for leader epoch request $epochRequest")
    sender.asyncSendRequest(epochRequest, (response: ClientResponse) => {
      try {
        callback(processEpochEndOffsetsResponse(response))
      } catch {
        case t: Throwable =>
          // The requested partitions are passed along with the error so that the failure handler
          // can act on exactly the partitions this request covered.
          processEpochEndOffsetsFailure(partitions, t)
          failureCallback(t)
      }
    }, (t: Throwable) => {
      processEpochEndOffsetsFailure(partitions, t)
      failureCallback(t)
    })
  }

  /**
   * Each map value is an (epoch, timestamp) pair for createListOffsetsRequest. Empty input returns
   * without a request or any callback. Unlike fetch and epoch requests, errors go straight to
   * failureCallback with no inherited handling.
   */
  def asyncListOffsets(partitionsWithEpochAndTimestamp: collection.Map[TopicPartition, (Int, Long)],
                       callback: collection.Map[TopicPartition, ListOffsetsPartitionResponse] => Unit,
                       failureCallback: Throwable => Unit): Unit = {
    if (partitionsWithEpochAndTimestamp.isEmpty) {
      return
    }

    val offsetRequest = createListOffsetsRequest(partitionsWithEpochAndTimestamp)
    debug(s"Sending offset list request $offsetRequest")
    sender.asyncSendRequest(offsetRequest, (response: ClientResponse) => {
      try {
        callback(processListOffsetsResponse(response))
      } catch {
        case t: Throwable => failureCallback(t)
      }
    }, (t: Throwable) => {
      failureCallback(t)
    })
  }

  /**
   * There is no empty check, so an empty topic set still sends a metadata request. The response is
   * keyed by topic name, and if a name appears twice the later entry wins.
   */
  def asyncFetchTopicMetadata(topics: Set[String],
                              callback: collection.Map[String, MetadataResponseTopic] => Unit,
                              failureCallback: Throwable => Unit): Unit = {
    val metadataRequest = requestBuilder.buildMetadataRequest(topics.toList.asJava)
    debug(s"Sending metadata request for topics $topics: $metadataRequest")
    sender.asyncSendRequest(metadataRequest, (response: ClientResponse) => {
      try {
        // If the response body is not a MetadataResponse, the cast throws and the error reaches
        // failureCallback.
        val responseBody = response.responseBody.asInstanceOf[MetadataResponse]
        callback(
          responseBody.data.topics.asScala.map(topic => {
            topic.name -> topic
          }).toMap
        )
      } catch {
        case t: Throwable => failureCallback(t)
      }
    }, (t: Throwable) => {
      failureCallback(t)
    })
  }
  /**
   * Reports that this endpoint's request methods return before their responses arrive, with
   * results delivered only through callbacks.
   */
  override def isNonBlocking: Boolean = true
  /**
   * Only the sender is closed here.
   */
  override def close(): Unit = {
    sender.close()
  }
}
