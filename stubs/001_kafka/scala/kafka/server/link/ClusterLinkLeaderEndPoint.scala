// Stand-in for the cluster-link leader endpoint machinery: it builds the Fetch, OffsetForLeaderEpoch,
// ListOffsets and Metadata requests that a link's fetcher sends to the source leader and reads their
// responses, with the served Apache Kafka request classes.
package kafka.server.link

import kafka.server.{BlockingSend, FollowerThrottler, KafkaConfig}
import kafka.utils.Logging
import org.apache.kafka.clients.{ClientResponse, FetchSessionHandler, KafkaClient}
import org.apache.kafka.common.{IsolationLevel, TopicPartition}
import org.apache.kafka.common.message.FetchResponseData.PartitionData
import org.apache.kafka.common.message.ListOffsetsRequestData.{ListOffsetsPartition, ListOffsetsTopic}
import org.apache.kafka.common.message.ListOffsetsResponseData.ListOffsetsPartitionResponse
import org.apache.kafka.common.message.OffsetForLeaderEpochRequestData.{OffsetForLeaderPartition, OffsetForLeaderTopic, OffsetForLeaderTopicCollection}
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData.EpochEndOffset
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests._
import org.apache.kafka.server.quota.ReplicaQuota

import java.{util => ju}
import scala.jdk.CollectionConverters._

class ClusterLinkNetworkClient(val networkClient: KafkaClient)

class ClusterLinkLeaderRequestBuilder {
  def buildMetadataRequest(topics: ju.List[String]): AbstractRequest.Builder[_ <: AbstractRequest] =
    new MetadataRequest.Builder(topics, false)
}

class ClusterLinkPartitionProvider

class ClusterLinkMetrics

class ClusterLinkLeaderEndPoint(logPrefix: String,
                                sender: BlockingSend,
                                clusterLinkClient: ClusterLinkNetworkClient,
                                private[server] val fetchSessionHandler: FetchSessionHandler,
                                private[server] val requestBuilder: ClusterLinkLeaderRequestBuilder,
                                throttler: FollowerThrottler,
                                brokerConfig: KafkaConfig,
                                clusterLinkConfig: ClusterLinkConfig,
                                partitionProvider: ClusterLinkPartitionProvider,
                                replicaManager: ClusterLinkReplicaManager,
                                quota: ReplicaQuota,
                                clusterLinkMetrics: ClusterLinkMetrics) extends Logging {
  logIdent = logPrefix

  def isNonBlocking: Boolean = false

  def close(): Unit = sender.close()

  def processFetchResponse(response: ClientResponse): ju.Map[TopicPartition, PartitionData] = {
    val fetchResponse = response.responseBody.asInstanceOf[FetchResponse]
    if (fetchResponse.error != Errors.NONE)
      throw fetchResponse.error.exception
    // Because the topic-id map passed here is empty, Kafka's FetchResponse keeps only responses
    // below version 13, which name their topics. At version 13 or later, every topic is looked up
    // by id, finds no name and is dropped, so the result is empty.
    fetchResponse.responseData(ju.Map.of(), response.requestHeader.apiVersion)
  }

  def processFetchException(t: Throwable): Unit = warn("Fetch from the source leader failed", t)

  def createEpochEndOffsetsRequest(partitions: ju.Map[TopicPartition, OffsetForLeaderPartition]): AbstractRequest.Builder[_ <: AbstractRequest] = {
    val topics = new OffsetForLeaderTopicCollection()
    partitions.asScala.groupBy(_._1.topic).foreach { case (topic, parts) =>
      topics.add(new OffsetForLeaderTopic().setTopic(topic).setPartitions(parts.values.toList.asJava))
    }
    OffsetsForLeaderEpochRequest.Builder.forConsumer(topics)
  }

  def processEpochEndOffsetsResponse(response: ClientResponse): ju.Map[TopicPartition, EpochEndOffset] = {
    val data = response.responseBody.asInstanceOf[OffsetsForLeaderEpochResponse].data
    data.topics.asScala.flatMap { topic =>
      topic.partitions.asScala.map(p => new TopicPartition(topic.topic, p.partition) -> p)
    }.toMap.asJava
  }

  def processEpochEndOffsetsFailure(partitions: ju.Map[TopicPartition, OffsetForLeaderPartition], t: Throwable): Unit =
    warn(s"Epoch end offsets of ${partitions.keySet} could not be fetched", t)

  /**
   * Each partition comes with its current leader epoch and the timestamp to look up.
   */
  def createListOffsetsRequest(partitions: collection.Map[TopicPartition, (Int, Long)]): AbstractRequest.Builder[_ <: AbstractRequest] = {
    val isolation = if (clusterLinkConfig.linkReadCommitted) IsolationLevel.READ_COMMITTED else IsolationLevel.READ_UNCOMMITTED
    val topics = partitions.groupBy(_._1.topic).map { case (topic, parts) =>
      new ListOffsetsTopic().setName(topic).setPartitions(parts.map { case (tp, (epoch, timestamp)) =>
        new ListOffsetsPartition().setPartitionIndex(tp.partition).setCurrentLeaderEpoch(epoch).setTimestamp(timestamp)
      }.toList.asJava)
    }
    ListOffsetsRequest.Builder.forConsumer(false, isolation).setTargetTimes(topics.toList.asJava)
  }

  def processListOffsetsResponse(response: ClientResponse): collection.Map[TopicPartition, ListOffsetsPartitionResponse] = {
    val data = response.responseBody.asInstanceOf[ListOffsetsResponse].data
    data.topics.asScala.flatMap { topic =>
      topic.partitions.asScala.map(p => new TopicPartition(topic.name, p.partitionIndex) -> p)
    }.toMap
  }
}
