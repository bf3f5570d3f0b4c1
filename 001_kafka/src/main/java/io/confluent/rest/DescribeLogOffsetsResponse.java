package io.confluent.rest;

import java.util.List;

/**
 * One broker's answer to {@code POST /v1/logoffsets/describe}: a row per requested partition.
 */
public record DescribeLogOffsetsResponse(int brokerId, List<PartitionOffsets> replicas) {

    /**
     * The offsets of one replica. Values are boxed: an error row, or a value the replica doesn't have, leaves them
     * null.
     */
    public record PartitionOffsets(String topic, int partition, int brokerId, Boolean leader, Integer leaderEpoch,
                                   Long logStartOffset, Long localLogStartOffset, Long logEndOffset,
                                   Long highWatermark, Long lastStableOffset, Long recoveryPoint,
                                   Long tierStartOffset, Long tierEndOffset, String error) {

        public static PartitionOffsets forError(String topic, int partition, int brokerId, String error) {
            return new PartitionOffsets(topic, partition, brokerId, null, null, null, null, null, null, null, null,
                null, null, error);
        }

        public static PartitionOffsets forHosted(String topic, int partition, int brokerId, Boolean leader,
                                                 Integer leaderEpoch, Long logStartOffset, Long localLogStartOffset,
                                                 Long logEndOffset, Long highWatermark, Long lastStableOffset,
                                                 Long recoveryPoint, Long tierStartOffset, Long tierEndOffset) {
            return new PartitionOffsets(topic, partition, brokerId, leader, leaderEpoch, logStartOffset,
                localLogStartOffset, logEndOffset, highWatermark, lastStableOffset, recoveryPoint, tierStartOffset,
                tierEndOffset, null);
        }
    }
}
