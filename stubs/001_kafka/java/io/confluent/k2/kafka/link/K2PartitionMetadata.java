// Stand-in for the K2 service client: what K2 holds for a mirror partition, its start and end
// ("stop") offsets and its tokens.
package io.confluent.k2.kafka.link;

import io.confluent.k2.kafka.K2PartitionToken;

import java.util.Map;
import java.util.Optional;

public record K2PartitionMetadata(long start, long stop, Map<String, Long> tokens) {
    public Optional<Long> mirrorWriterToken() {
        return Optional.ofNullable(tokens.get(K2PartitionToken.MIRROR_WRITER));
    }

    /**
     * The leader epoch token, 0 before any epoch was set; a leader epoch change must name it.
     */
    public int leaderEpoch() {
        return tokens.getOrDefault(K2PartitionToken.LEADER_EPOCH, 0L).intValue();
    }
}
