// Stand-in for the metadata cache of a broker on K2: brokers, features and cluster-link records come
// from the KRaft image, as in the KRaft broker's cache; topics and mirror topics come from the latest
// K2 topics image that the K2 metadata service published to it.
package kafka.server.metadata

import io.confluent.k2.kafka.image.publisher.{K2MetadataPublisher, K2ReplicaDescriptor, K2TopicsImage, K2TopicsImageAndVersion}
import io.confluent.link.api.MirrorTopic
import org.apache.kafka.common.{TopicPartition, Uuid}
import org.apache.kafka.metadata.KRaftImageMetadataCache
import org.apache.kafka.server.common.KRaftVersion

import java.util
import java.util.Optional
import java.util.function.Supplier
import scala.jdk.CollectionConverters._

class K2KRaftMetadataCache(brokerId: Int, kraftVersionSupplier: Supplier[KRaftVersion])
  extends KRaftImageMetadataCache(brokerId, kraftVersionSupplier) with K2MetadataPublisher {

  @volatile private var k2Image: K2TopicsImage = K2TopicsImage.EMPTY

  override def onK2MetadataUpdate(imageAndVersion: K2TopicsImageAndVersion): Unit = k2Image = imageAndVersion.image

  override def topicIdsToNames(): util.Map[Uuid, String] =
    k2Image.topicNameToId.asScala.map { case (name, id) => id -> name }.asJava

  override def getTopicId(topic: String): Uuid = k2Image.topicNameToId.getOrDefault(topic, Uuid.ZERO_UUID)

  override def getTopicName(topicId: Uuid): Optional[String] = Optional.ofNullable(topicIdsToNames().get(topicId))

  override def contains(topic: String): Boolean = k2Image.topicNameToId.containsKey(topic)

  override def numPartitions(topic: String): Optional[Integer] =
    Optional.ofNullable(k2Image.topicNameToId.get(topic)).map(id => Int.box(getTopicPartitions(id).size))

  override def getTopicPartitions(topicId: Uuid): util.Set[TopicPartition] =
    Option(k2Image.assignmentsForTopic(topicId)).map(_.keySet.asScala.map(_.topicPartition).asJava)
      .getOrElse(util.Set.of())

  override def getTopicPartitions(topic: String): util.Set[TopicPartition] =
    Option(k2Image.topicNameToId.get(topic)).map(getTopicPartitions).getOrElse(util.Set.of())

  def mirrors(): Set[MirrorTopic] = k2Image.linkIdToMirrors.values.asScala.flatMap(_.values.asScala).toSet

  def mirrorTopicState(topic: String): Optional[MirrorTopic] =
    Optional.ofNullable(k2Image.topicNameToId.get(topic)).flatMap(id => Optional.ofNullable(mirrors().find(_.topicId == id).orNull))

  def getTopicIdToMirrors(linkId: Uuid): util.Map[Uuid, MirrorTopic] =
    k2Image.linkIdToMirrors.getOrDefault(linkId, util.Map.of())
}

object K2MetadataCache {
  /**
   * K2 names the node of a replica by its broker id, in decimal.
   */
  def toBrokerId(replica: K2ReplicaDescriptor): Int = Integer.parseInt(replica.id)
}
