/*
 * Stand-in for the tier partition state (the per-partition record of tiered segments), which this
 * broker doesn't keep: only the record of a segment's wrapped data key that the tier store code
 * passes around.
 */
package io.confluent.kafka.storage.tier.state;

import java.nio.ByteBuffer;
import java.util.Optional;

public interface TierPartitionState {
    record EncryptedDekWithMetadata(ByteBuffer encryptedDek, Optional<String> pathToTenantMetadata) { }
}
