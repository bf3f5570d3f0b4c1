/*
 * Checks that K2KRaftClientQuotaClusterDescriber lists topics and partitions from both a KRaft
 * topics image and a K2 topics image. The KRaft image is built by replaying topic and partition
 * records into a delta over an empty image. The K2 image is built directly from name-to-id and
 * id-to-partition-replica maps. The test expects KRaft entries ahead of K2 entries, and a topic
 * name present in both images to be reported from each.
 */
package kafka.server.metadata

import java.util

import io.confluent.k2.kafka.image.publisher.{K2ReplicaDescriptor, K2TopicsImage}
import org.apache.kafka.common.{TopicIdPartition, Uuid}
import org.apache.kafka.common.metadata.{PartitionRecord, TopicRecord}
import org.apache.kafka.image.{MetadataDelta, MetadataImage, MetadataProvenance}
import org.apache.kafka.server.quota.ClientQuotaClusterDescriber.Partition
import org.junit.Assert._
import org.junit.Test

import scala.jdk.CollectionConverters._

class K2KRaftClientQuotaClusterDescriberTest {
  @Test
  def listsKRaftThenK2Partitions(): Unit = {
    // KRaft: "orders" with partition 0 led by node 1 and partition 1 led by node 2.
    val ordersId = Uuid.randomUuid()
    val delta = new MetadataDelta.Builder().setImage(MetadataImage.EMPTY).build()
    delta.replay(new TopicRecord().setName("orders").setTopicId(ordersId))
    for (p <- 0 to 1) {
      // Partition p is led by, and replicated only on, node p + 1, so partitions 0 and 1 sit on
      // nodes 1 and 2.
      delta.replay(new PartitionRecord().setTopicId(ordersId).setPartitionId(p).setLeader(p + 1)
        .setReplicas(util.List.of(p + 1)).setIsr(util.List.of(p + 1)))
    }
    val topicsImage = delta.apply(MetadataProvenance.EMPTY).topics()

    // K2: "k2t" partition 0 on node 3 and partition 1 without replicas, and partition 0 of its own "orders" on node 3.
    val k2tId = Uuid.randomUuid()
    val k2OrdersId = Uuid.randomUuid()
    // util.Map.of gives no iteration order, which is why only the first topic name is checked in
    // order.
    val k2Image = new K2TopicsImage(util.Map.of("k2t", k2tId, "orders", k2OrdersId), util.Map.of(
      k2tId, util.Map.of(new TopicIdPartition(k2tId, 0, "k2t"), util.List.of(new K2ReplicaDescriptor("3")),
        new TopicIdPartition(k2tId, 1, "k2t"), util.List.of()),
      k2OrdersId, util.Map.of(new TopicIdPartition(k2OrdersId, 0, "orders"), util.List.of(new K2ReplicaDescriptor("3")))))

    val describer = new K2KRaftClientQuotaClusterDescriber(topicsImage, k2Image)
    val names = describer.topicNames().asScala.toSeq
    assertEquals("orders", names.head)
    // The tail still holds orders, so a name found in both images appears once per image rather
    // than deduplicated.
    assertEquals(Set("k2t", "orders"), names.tail.toSet)
    // KRaft's two partitions come first, then K2's partition 0 on node 3, even though index 0
    // repeats.
    assertEquals(Seq(new Partition(0, 1), new Partition(1, 2), new Partition(0, 3)),
      describer.partitionsForTopic("orders").asScala.toSeq)
    // Partition 1 of k2t has no replicas and is expected to be left out.
    assertEquals(Seq(new Partition(0, 3)), describer.partitionsForTopic("k2t").asScala.toSeq)
    assertEquals(Seq(), describer.partitionsForTopic("missing").asScala.toSeq)
  }
}
