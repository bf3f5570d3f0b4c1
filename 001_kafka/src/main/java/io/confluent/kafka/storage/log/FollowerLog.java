package io.confluent.kafka.storage.log;

import java.util.Optional;

import org.apache.kafka.server.common.OffsetAndEpoch;

/**
 * The local log of a partition that copies another log: a mirror partition's log.
 */
public interface FollowerLog {
    long logStartOffset();

    long logEndOffset();

    long highWatermark();

    Optional<Integer> latestEpoch();

    Optional<OffsetAndEpoch> endOffsetForEpoch(int leaderEpoch);

    boolean truncateTo(long targetOffset);

    boolean truncateMirrorTo(long targetOffset);

    void truncateFullyAndStartAt(long newOffset);

    boolean isReadyForFetch();

    void close();
}
