/*
 * Tells client quota logic which topics and partitions exist by merging the KRaft topics image
 * with a separate K2 topics image. Both methods return the KRaft results first and the K2 results
 * after them, and a name found in both images appears twice.
 */
package kafka.server.metadata

import java.util.Spliterators
import java.util.stream.{Stream, StreamSupport}

import io.confluent.k2.kafka.image.publisher.K2TopicsImage
import org.apache.kafka.image.{KRaftClientQuotaClusterDescriber, TopicsImage}
import org.apache.kafka.server.quota.ClientQuotaClusterDescriber
import org.apache.kafka.server.quota.ClientQuotaClusterDescriber.Partition

class K2KRaftClientQuotaClusterDescriber(image: TopicsImage, k2TopicsImage: K2TopicsImage) extends ClientQuotaClusterDescriber{
  /**
   * Partition lookups for KRaft topics go through the standard describer.
   */
  private val kraftClientQuotaDescriber: KRaftClientQuotaClusterDescriber = new KRaftClientQuotaClusterDescriber(image)

  override def topicNames(): java.util.Iterator[String] = {
    val kraftNames = StreamSupport.stream(image.topicsByName().keySet().spliterator(), false)
    val k2Names = k2TopicsImage.topicNameToId.keySet.stream()

    Stream.concat(kraftNames, k2Names).iterator()
  }

  override def partitionsForTopic(topicName: String): java.util.Iterator[ClientQuotaClusterDescriber.Partition] = {
    // The delegate returns an iterator, so it is wrapped as a sequential stream; 16 is the
    // Spliterator.ORDERED flag.
    val kraftPartitions = StreamSupport.stream(
      Spliterators.spliteratorUnknownSize(kraftClientQuotaDescriber.partitionsForTopic(topicName), 16), false)

    // K2 partitions with replicas report the node id of their first assigned replica
    val k2Partitions = (Option(k2TopicsImage.topicNameToId.get(topicName)) match {
      case Some(topicId) =>
        // A null assignment map gives no K2 partitions rather than failing.
        Option(k2TopicsImage.assignmentsForTopic(topicId)) match {
          case Some(topicAssignments) =>
            // Partitions with no replicas are left out, and the replica id string is parsed as an
            // integer, so replicas ["3","5"] give node 3.
            topicAssignments.entrySet().stream().filter(topicIdPartitionReplicaEntry => !topicIdPartitionReplicaEntry.getValue.isEmpty)
              .map[Partition](topicIdPartitionReplicaEntry =>
                new ClientQuotaClusterDescriber.Partition(
                  topicIdPartitionReplicaEntry.getKey.partition(), Integer.parseInt(topicIdPartitionReplicaEntry.getValue.get(0).id)))
          case None => Stream.empty()
        }
      case None => Stream.empty()
    })

    Stream.concat(kraftPartitions, k2Partitions).iterator()
  }
}
