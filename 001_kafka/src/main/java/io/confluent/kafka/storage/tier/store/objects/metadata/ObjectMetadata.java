/*
 * Describes one tiered segment and derives where its parts live in the object store. objectPath
 * builds every key from the prefix, topic id, partition, object id and object type.
 * toFragmentLocation maps a fragment to its own object, or, when there is a combined layout, to a
 * byte range inside the single SEGMENT_WITH_METADATA object, computed from the layout's lengths in
 * order.
 */
package io.confluent.kafka.storage.tier.store.objects.metadata;

import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.store.OpaqueData;
import io.confluent.kafka.storage.tier.store.objects.FragmentLocation;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * A tiered segment: its partition, the id of its objects, which optional parts it has and, for an
 * encrypted segment, the KeySha of its key in the OpaqueData. A segment is stored either as one
 * object per part, or as one combined object whose layout (each fragment's length, in stored
 * order) this metadata records.
 */
public class ObjectMetadata implements ObjectStoreMetadata {
    private final TopicIdPartition topicIdPartition;
    private final UUID objectId;
    private final boolean hasAbortedTxns;
    private final boolean hasProducerState;
    private final boolean hasEpochState;
    private final OpaqueData opaqueData;
    /**
     * Its iteration order is the byte order of the fragments in the combined object, so it must
     * stay insertion-ordered.
     */
    private final LinkedHashMap<FragmentType, Long> combinedLayout;

    /** An empty combinedLayout means one object per part. */
    public ObjectMetadata(TopicIdPartition topicIdPartition, UUID objectId, boolean hasAbortedTxns,
                          boolean hasProducerState, boolean hasEpochState, OpaqueData opaqueData,
                          Map<FragmentType, Long> combinedLayout) {
        this.topicIdPartition = topicIdPartition;
        this.objectId = objectId;
        this.hasAbortedTxns = hasAbortedTxns;
        this.hasProducerState = hasProducerState;
        this.hasEpochState = hasEpochState;
        this.opaqueData = opaqueData;
        // Copying into a LinkedHashMap keeps the given map's iteration order and keeps the
        // caller's later changes out.
        this.combinedLayout = new LinkedHashMap<>(combinedLayout);
    }

    public TopicIdPartition topicIdPartition() {
        return topicIdPartition;
    }

    public UUID objectId() {
        return objectId;
    }

    public boolean hasAbortedTxns() {
        return hasAbortedTxns;
    }

    public boolean hasProducerState() {
        return hasProducerState;
    }

    public boolean hasEpochState() {
        return hasEpochState;
    }

    public Map<FragmentType, Long> combinedLayout() {
        return combinedLayout;
    }

    /** The layout is recorded in the metadata, so every prefix stores the segment the same way. */
    public boolean isCombinedObject(String prefix) {
        return !combinedLayout.isEmpty();
    }

    @Override
    public OpaqueData opaqueData() {
        return opaqueData;
    }

    @Override
    public Map<String, String> objectMetadata(Optional<String> clusterId, Optional<Integer> brokerId) {
        // Holds topic and partition, adds cluster-id and broker-id only when they are given, and
        // is a new HashMap on each call.
        Map<String, String> metadata = new HashMap<>();
        metadata.put("topic", topicIdPartition.topic());
        metadata.put("partition", String.valueOf(topicIdPartition.partition()));
        clusterId.ifPresent(id -> metadata.put("cluster-id", id));
        brokerId.ifPresent(id -> metadata.put("broker-id", String.valueOf(id)));
        return metadata;
    }

    @Override
    public String objectPath(String prefix, ObjectType objectType) {
        // For prefix "tier", partition 3 and type SEGMENT this gives
        // "tier/<topicId>/3/<objectId>.segment"; an empty prefix drops the leading part and its
        // slash.
        return (prefix.isEmpty() ? "" : prefix + "/") + topicIdPartition.topicId() + "/"
            + topicIdPartition.partition() + "/" + objectId + "." + objectType.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<FragmentLocation> toFragmentLocation(String prefix, FragmentType fragmentType) {
        if (combinedLayout.isEmpty()) {
            // Each listed fragment type has an ObjectType of the same name, and the has* flags are
            // not consulted here. HEALTH_CHECK and the two metadata snapshot types give empty.
            switch (fragmentType) {
                case SEGMENT:
                case OFFSET_INDEX:
                case TIMESTAMP_INDEX:
                case PRODUCER_STATE:
                case TRANSACTION_INDEX:
                case EPOCH_STATE:
                    ObjectType objectType = ObjectType.valueOf(fragmentType.name());
                    return Optional.of(new FragmentLocation(objectPath(prefix, objectType), objectType, null, null));
                default:
                    return Optional.empty();
            }
        }
        // A fragment's start is the sum of the lengths before it: with layout {SEGMENT=100,
        // OFFSET_INDEX=16, TIMESTAMP_INDEX=24}, TIMESTAMP_INDEX gets bytes 116 to 140, end
        // exclusive.
        long start = 0;
        for (Map.Entry<FragmentType, Long> fragment : combinedLayout.entrySet()) {
            if (fragment.getKey() == fragmentType) {
                return Optional.of(new FragmentLocation(objectPath(prefix, ObjectType.SEGMENT_WITH_METADATA),
                    ObjectType.SEGMENT_WITH_METADATA, start, start + fragment.getValue()));
            }
            start += fragment.getValue();
        }
        // A fragment type missing from the layout is not stored in the combined object.
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "ObjectMetadata(" + topicIdPartition + ", objectId=" + objectId + ", combinedLayout="
            + combinedLayout + ")";
    }
}
