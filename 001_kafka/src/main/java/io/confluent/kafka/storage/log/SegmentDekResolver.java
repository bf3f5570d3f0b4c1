package io.confluent.kafka.storage.log;

import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Finds the wrapped data key of a tiered segment, named by the KeySha in the segment's OpaqueData.
 */
public interface SegmentDekResolver {
    /** Answers from memory only; empty when the key was not resolved yet. */
    Optional<ResolvedDekInfo> getCachedDekInfo(ObjectStoreMetadata objectMetadata);

    CompletableFuture<ResolvedDekInfo> fetchDekInfoAsync(ObjectStoreMetadata objectMetadata);
}
