// Stand-in for the K2 service client: the mirror-partition operations of cluster linking.
package io.confluent.k2.kafka.link;

import io.confluent.conflux.concurrent.CxFuture;
import io.confluent.k2.kafka.K2PartitionToken;
import io.confluent.k2.kafka.PartitionRequest;

import java.util.Map;

import org.apache.kafka.common.record.internal.MemoryRecords;

public interface K2LinkRequestHandler {
    CxFuture<K2PartitionMetadata> mirrorPartitionMetadata(PartitionRequest<Void> request);

    /**
     * Takes a new mirror writer token if the partition's tokens are still the given ones.
     */
    CxFuture<Long> updateMirrorWriterToken(PartitionRequest<Map<String, Long>> expectedTokens);

    /**
     * Moves the end offset from `from` to `to` with no records between, for the holder of the
     * writer token.
     */
    CxFuture<Void> skipMirrorOffsets(PartitionRequest<K2PartitionToken.Token> writerToken, long from, long to);

    /**
     * Appends one record batch at the end offset, for the holder of the writer token; returns the
     * offset it starts at.
     */
    CxFuture<Long> appendMirrorRecords(PartitionRequest<K2PartitionToken.Token> writerToken, MemoryRecords records);

    /**
     * Moves the end offset back to `offset`, dropping the batches and leader epochs from there, if
     * the leader epoch is still expectedEpoch.
     */
    CxFuture<Void> truncateMirror(PartitionRequest<Void> request, int expectedEpoch, long offset);

    /**
     * Sets the leader epoch if the current one is expectedEpoch and newEpoch is not older; a new
     * epoch starts at startOffset, which may not be below the previous epoch's start.
     */
    CxFuture<LeaderEpochIndex> updateLeaderEpoch(PartitionRequest<Void> request, int expectedEpoch, int newEpoch,
                                                 long startOffset);
}
