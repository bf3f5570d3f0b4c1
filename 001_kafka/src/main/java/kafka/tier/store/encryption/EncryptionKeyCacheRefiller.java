package kafka.tier.store.encryption;

import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.state.TierPartitionState;

import java.util.Optional;
import java.util.UUID;

/**
 * Finds the wrapped data key of a tiered object when the key manager doesn't hold it. T is what the
 * source needs to locate the object (nothing, a key path, a blob id).
 */
public interface EncryptionKeyCacheRefiller<T> {
    /** Null when no wrapped key is found. */
    TierPartitionState.EncryptedDekWithMetadata get(String logicalClusterId, TopicIdPartition topicIdPartition,
                                                    UUID objectId, Optional<T> objectSpecificMetadataOpt);
}
