/*
 * Stand-in for the refiller that reads a segment's wrapped data key from its partition's tier
 * state. The Apache Kafka ReplicaManager keeps no tier state, so no key is ever found there: get()
 * answers null, which the store reports as a missing key.
 */
package kafka.tier.store.encryption;

import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.state.TierPartitionState;

import java.util.Optional;
import java.util.UUID;

import kafka.server.ReplicaManager;

public class FtpsEncryptionKeyCacheRefiller implements EncryptionKeyCacheRefiller<Void> {
    public FtpsEncryptionKeyCacheRefiller(ReplicaManager replicaManager) {
    }

    @Override
    public TierPartitionState.EncryptedDekWithMetadata get(String logicalClusterId, TopicIdPartition topicIdPartition,
                                                           UUID objectId, Optional<Void> objectSpecificMetadataOpt) {
        return null;
    }
}
