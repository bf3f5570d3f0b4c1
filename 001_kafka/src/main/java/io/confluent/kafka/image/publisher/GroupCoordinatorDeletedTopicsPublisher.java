/*
 * Notifies the group coordinator of deleted topic partitions, taking deletions either from KRaft
 * metadata deltas or from K2 topics images. Both update entry points hand their input to one
 * shared helper, which calls back into doPublish with a flag that says which source triggered the
 * call. doPublish builds the list of deleted partitions for that source and passes any non-empty
 * list to the coordinator. Any throwable is given to the fault handler instead of reaching the
 * caller. Instances must come from newInstance, because the constructor leaves the helper unset.
 */
package io.confluent.kafka.image.publisher;

import io.confluent.k2.kafka.image.publisher.K2MetadataPublisher;
import io.confluent.k2.kafka.image.publisher.K2TopicsImageAndVersion;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.internals.BufferSupplier;
import org.apache.kafka.image.MetadataDelta;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.TopicsDelta;
import org.apache.kafka.image.loader.LoaderManifest;
import org.apache.kafka.image.publisher.MetadataPublisher;
import org.apache.kafka.server.fault.FaultHandler;

public class GroupCoordinatorDeletedTopicsPublisher implements
  MetadataPublisher,
  K2MetadataPublisher,
  K2KRaftMetadataPublisherHelper.Callback<MetadataImage, MetadataDelta> {
  private final FaultHandler faultHandler;
  private final GroupCoordinator groupCoordinator;

  /**
   * Stays null until newInstance assigns it, since the helper needs this publisher as its
   * callback; both update methods dereference it and would throw on an instance built any other
   * way.
   */
  private K2KRaftMetadataPublisherHelper<MetadataImage, MetadataDelta> k2KRaftMetadataPublisherHelper =
    null;

  public static GroupCoordinatorDeletedTopicsPublisher newInstance(
    FaultHandler faultHandler,
    GroupCoordinator groupCoordinator
  ) {
    final GroupCoordinatorDeletedTopicsPublisher publisher = new GroupCoordinatorDeletedTopicsPublisher(
      faultHandler,
      groupCoordinator
    );

    // The KRaft filter accepts a delta only if it has a topics delta with at least one deleted
    // topic id, so a delta that only creates topics returns false; the publisher itself is passed
    // last as the callback.
    publisher.k2KRaftMetadataPublisherHelper = new K2KRaftMetadataPublisherHelper<>(
      MetadataImage.EMPTY,
      () -> new MetadataDelta.Builder().build(),
      (image, delta) -> delta.topicsDelta() != null &&
        !delta.topicsDelta().deletedTopicIds().isEmpty(),
      (image, delta) -> "KRaft MetadataDelta",
      // K2 updates are published only when the topic id to name version changes
      (prevK2, currentK2) -> currentK2.topicIdToNameVersion() !=
        prevK2.topicIdToNameVersion(),
      publisher
    );

    return publisher;
  }

  private GroupCoordinatorDeletedTopicsPublisher(
    FaultHandler faultHandler,
    GroupCoordinator groupCoordinator
  ) {
    this.faultHandler = Objects.requireNonNull(faultHandler);
    this.groupCoordinator = Objects.requireNonNull(groupCoordinator);
  }

  @Override
  public void doPublish(
    final MetadataImage currentKRaftImage,
    final MetadataDelta currentKRaftDelta,
    final LoaderManifest manifest,
    final K2TopicsImageAndVersion prevK2TopicsImageAndVersion,
    final K2TopicsImageAndVersion currentK2TopicsImageAndVersion,
    final boolean dueToKRaftChange,
    final String description
  ) {
    try {
      final List<TopicPartition> deletedTopicPartitions =
        getDeletedTopicPartitions(
          currentKRaftDelta,
          prevK2TopicsImageAndVersion,
          currentK2TopicsImageAndVersion,
          dueToKRaftChange
        );

      // An empty list skips the coordinator call, for example a K2 version change that removes no
      // partitions.
      if (!deletedTopicPartitions.isEmpty()) {
        groupCoordinator.onPartitionsDeleted(
          deletedTopicPartitions,
          BufferSupplier.NO_CACHING
        );
      }
    } catch (Throwable e) {
      // The message names the KRaft manifest provenance when a KRaft delta triggered the call, and
      // otherwise the current K2 topics and assignments versions.
      faultHandler.handleFault(
        "Failed to notify group coordinator of deleted partitions " +
          (dueToKRaftChange ? manifest.provenance() : (
            "K2 image at (local, soft-state) topics version " +
              currentK2TopicsImageAndVersion.topicIdToNameVersion() +
              " and assignments version " +
              currentK2TopicsImageAndVersion.assignmentsVersion() +
              ")"
            )),
        e
      );
    }
  }

  /**
   * Picks its source from dueToKRaftChange; a KRaft delta with no topics delta yields an empty
   * list.
   */
  private static List<TopicPartition> getDeletedTopicPartitions(
    final MetadataDelta currentKRaftDelta,
    final K2TopicsImageAndVersion prevK2TopicsImageAndVersion,
    final K2TopicsImageAndVersion currentK2TopicsImageAndVersion,
    final boolean dueToKRaftChange
  ) {
    if (dueToKRaftChange) {
      // Deleted topics are looked up in the image the delta was built on
      final TopicsDelta topicsDelta = currentKRaftDelta.topicsDelta();
      // Expands each deleted topic id into one TopicPartition per partition key of its image, so a
      // deleted topic "orders" with partitions 0, 1 and 2 gives orders-0, orders-1 and orders-2.
      return topicsDelta == null ? List.of() : topicsDelta
        .deletedTopicIds()
        .stream()
        .map(deletedTopicId -> topicsDelta.image().getTopic(deletedTopicId))
        .flatMap(deletedTopicImage ->
          deletedTopicImage
            .partitions()
            .keySet()
            .stream()
            .map(partitionId ->
              new TopicPartition(deletedTopicImage.name(), partitionId)
            )
        )
        .collect(Collectors.toList());
    } else {
      // For K2 updates the current image is compared with the previous image that the helper
      // passes in.
      return currentK2TopicsImageAndVersion
        .image()
        .partitionsDeletedRelativeTo(prevK2TopicsImageAndVersion.image());
    }
  }

  @Override
  public void onK2MetadataUpdate(
    final K2TopicsImageAndVersion currentK2TopicsImageAndVersion
  ) {
    // Only forwards the image to the helper, which decides through its version check whether
    // doPublish runs.
    k2KRaftMetadataPublisherHelper.maybePublishK2ImageAndVersion(
      currentK2TopicsImageAndVersion
    );
  }

  @Override
  public String name() {
    return "GroupCoordinatorDeletedTopicsPublisher";
  }

  @Override
  public void onMetadataUpdate(
    MetadataDelta delta,
    MetadataImage newImage,
    LoaderManifest manifest
  ) {
    // Only forwards the image, delta and manifest to the helper, which may call doPublish with
    // dueToKRaftChange set.
    k2KRaftMetadataPublisherHelper.maybePublishKRaftImageAndDelta(
      newImage,
      delta,
      manifest
    );
  }
}
