package io.confluent.kafka.storage.tier.store.objects.metadata;

import io.confluent.kafka.storage.tier.store.OpaqueData;
import io.confluent.kafka.storage.tier.store.objects.FragmentLocation;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;

import java.util.Map;
import java.util.Optional;

/**
 * What identifies stored objects: their keys, their fragments and the user metadata stored with
 * them.
 */
public interface ObjectStoreMetadata {
    /** A new mutable map on every call, so callers may add entries. */
    Map<String, String> objectMetadata(Optional<String> clusterId, Optional<Integer> brokerId);

    OpaqueData opaqueData();

    /** The key of the object of this type under the prefix. */
    String objectPath(String prefix, ObjectType objectType);

    /** Empty when no such fragment is stored for this metadata. */
    Optional<FragmentLocation> toFragmentLocation(String prefix, FragmentType fragmentType);
}
