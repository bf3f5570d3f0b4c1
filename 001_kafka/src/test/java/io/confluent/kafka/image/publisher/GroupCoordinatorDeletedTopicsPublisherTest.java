/*
 * Checks which partitions the publisher reports as deleted, from two sources of topic metadata.
 * The publish helper replays records into a MetadataDelta built on the previous image, applies it
 * and passes delta and new image to onMetadataUpdate, as a metadata loader would. The K2 feed is
 * driven directly through onK2MetadataUpdate. Both sources report through the callback given to
 * newInstance into the shared deleted list. Any fault lands in faults, which must stay empty.
 */
package io.confluent.kafka.image.publisher;

import static org.junit.Assert.assertEquals;

import io.confluent.k2.kafka.image.publisher.K2ReplicaDescriptor;
import io.confluent.k2.kafka.image.publisher.K2TopicsImage;
import io.confluent.k2.kafka.image.publisher.K2TopicsImageAndVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metadata.PartitionRecord;
import org.apache.kafka.common.metadata.RemoveTopicRecord;
import org.apache.kafka.common.metadata.TopicRecord;
import org.apache.kafka.image.MetadataDelta;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.MetadataProvenance;
import org.apache.kafka.image.loader.SnapshotManifest;
import org.junit.Test;

public class GroupCoordinatorDeletedTopicsPublisherTest {
    /**
     * Each entry is one call of the deletion callback. The partitions are copied into a HashSet,
     * so the assertions compare sets regardless of the order within a call.
     */
    private final List<Set<TopicPartition>> deleted = new ArrayList<>();
    private final List<String> faults = new ArrayList<>();
    /**
     * The fault handler records the message and returns the exception instead of throwing it, so
     * the faults list is what shows a failure.
     */
    private final GroupCoordinatorDeletedTopicsPublisher publisher = GroupCoordinatorDeletedTopicsPublisher.newInstance(
        (message, cause) -> {
            faults.add(message);
            return new RuntimeException(message, cause);
        },
        (partitions, bufferSupplier) -> deleted.add(new HashSet<>(partitions)));
    /**
     * One manifest with empty provenance and zero as its number is passed with every update.
     */
    private final SnapshotManifest manifest = new SnapshotManifest(MetadataProvenance.EMPTY, 0L);

    // The metadata loader's part: builds the next image from the records and publishes it with its delta.
    private MetadataImage publish(MetadataImage image, Object... records) {
        // The delta starts from the previous image, so a RemoveTopicRecord is matched against the
        // topics that image holds.
        MetadataDelta delta = new MetadataDelta.Builder().setImage(image).build();
        // Only these three record types are replayed; any other object passed here is silently
        // ignored.
        for (Object record : records) {
            if (record instanceof TopicRecord r) delta.replay(r);
            if (record instanceof PartitionRecord r) delta.replay(r);
            if (record instanceof RemoveTopicRecord r) delta.replay(r);
        }
        // The returned image is the base for the next publish call, which is how the second call
        // sees the topic created by the first.
        MetadataImage next = delta.apply(MetadataProvenance.EMPTY);
        publisher.onMetadataUpdate(delta, next, manifest);
        return next;
    }

    @Test
    public void reportsThePartitionsOfDeletedTopicsOnce() {
        Uuid orders = Uuid.randomUuid();
        MetadataImage image = publish(MetadataImage.EMPTY, new TopicRecord().setName("orders").setTopicId(orders),
            new PartitionRecord().setTopicId(orders).setPartitionId(0).setLeader(1).setReplicas(List.of(1)).setIsr(List.of(1)),
            new PartitionRecord().setTopicId(orders).setPartitionId(1).setLeader(1).setReplicas(List.of(1)).setIsr(List.of(1)));
        // Creating a topic with two partitions reports nothing.
        assertEquals(List.of(), deleted);
        publish(image, new RemoveTopicRecord().setTopicId(orders));
        // Removing the topic reports both partitions in a single callback, so the list holds
        // exactly one set.
        assertEquals(List.of(Set.of(new TopicPartition("orders", 0), new TopicPartition("orders", 1))), deleted);

        // The K2 feed's part: an image with k2t-0 and k2t-1, the same names version without them (not a new
        // version, so not compared), then a new version without them, then that version again.
        deleted.clear();
        Uuid k2t = Uuid.randomUuid();
        K2TopicsImage k2Image = new K2TopicsImage(Map.of("k2t", k2t), Map.of(k2t, Map.of(
            new TopicIdPartition(k2t, 0, "k2t"), List.of(new K2ReplicaDescriptor("1")),
            new TopicIdPartition(k2t, 1, "k2t"), List.of(new K2ReplicaDescriptor("2")))));
        // The first update seeds the publisher with k2t-0 and k2t-1 under version 1.
        publisher.onK2MetadataUpdate(new K2TopicsImageAndVersion(k2Image, 1, 1));
        publisher.onK2MetadataUpdate(new K2TopicsImageAndVersion(K2TopicsImage.EMPTY, 1, 2));
        // The empty image under the same version 1 is not compared, so nothing is reported yet.
        assertEquals(List.of(), deleted);
        // Version 2 without the partitions is compared with version 1, and both partitions are
        // reported.
        publisher.onK2MetadataUpdate(new K2TopicsImageAndVersion(K2TopicsImage.EMPTY, 2, 3));
        // The same version again adds no second entry, which is the "once" of the test name.
        publisher.onK2MetadataUpdate(new K2TopicsImageAndVersion(K2TopicsImage.EMPTY, 2, 3));
        assertEquals(List.of(Set.of(new TopicPartition("k2t", 0), new TopicPartition("k2t", 1))), deleted);
        // Neither source raised a fault.
        assertEquals(List.of(), faults);
    }
}
