package io.confluent.kafka.storage.tier.store.objects;

import java.util.EnumSet;
import java.util.Set;

/**
 * The logical pieces stored for tiered data. A piece is its own object, or a byte range of a
 * combined object.
 */
public enum FragmentType {
    SEGMENT,
    OFFSET_INDEX,
    TIMESTAMP_INDEX,
    PRODUCER_STATE,
    TRANSACTION_INDEX,
    EPOCH_STATE,
    HEALTH_CHECK,
    TIER_PARTITION_STATE_METADATA_SNAPSHOT,
    TIER_STATE_SNAPSHOT;

    private static final Set<FragmentType> SNAPSHOTS =
        EnumSet.of(TIER_PARTITION_STATE_METADATA_SNAPSHOT, TIER_STATE_SNAPSHOT, PRODUCER_STATE);

    /** True when getSnapshot must refuse the fragment type: it is not a snapshot. */
    public static boolean checkGetSnapshotSupported(FragmentType fragmentType) {
        return !SNAPSHOTS.contains(fragmentType);
    }
}
