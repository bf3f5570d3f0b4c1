// Stand-in for the K2 service client: the leader epochs of a K2 partition, each with the offset
// it starts at, as a leader epoch cache keeps them.
package io.confluent.k2.kafka.link;

import java.util.List;
import java.util.Optional;

import org.apache.kafka.server.common.OffsetAndEpoch;

public final class LeaderEpochIndex {
    public static final LeaderEpochIndex UNDEFINED_EPOCH_INDEX = new LeaderEpochIndex(List.of(), false);

    public record Entry(int epoch, long startOffset) {
    }

    private final List<Entry> entries;
    private final boolean valid;

    private LeaderEpochIndex(List<Entry> entries, boolean valid) {
        this.entries = List.copyOf(entries);
        this.valid = valid;
    }

    /**
     * Entries in increasing epoch order.
     */
    public LeaderEpochIndex(List<Entry> entries) {
        this(entries, true);
    }

    public boolean isValid() {
        return valid;
    }

    public Optional<Entry> latestEntry() {
        return entries.isEmpty() ? Optional.empty() : Optional.of(entries.get(entries.size() - 1));
    }

    public int currentLeaderEpoch() {
        return latestEntry().map(Entry::epoch).orElse(-1);
    }

    /**
     * The end offset of the latest epoch at or below the given one, which is where the next epoch
     * starts (logEndOffset for the latest), with that epoch; (-1, -1) if the epoch precedes all.
     */
    public OffsetAndEpoch endOffsetFor(int epoch, long logEndOffset) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).epoch() <= epoch) {
                long end = i == entries.size() - 1 ? logEndOffset : entries.get(i + 1).startOffset();
                return new OffsetAndEpoch(end, entries.get(i).epoch());
            }
        }
        return new OffsetAndEpoch(-1L, -1);
    }

    @Override
    public String toString() {
        return "LeaderEpochIndex" + entries;
    }
}
