package io.confluent.kafka.storage.tier.store.objects;

import io.confluent.kafka.storage.checksum.E2EChecksumProtectedObjectType;

/**
 * The objects stored in the tier object store, each under its own key.
 */
public enum ObjectType {
    SEGMENT(E2EChecksumProtectedObjectType.SEGMENT),
    OFFSET_INDEX(E2EChecksumProtectedObjectType.OFFSET_INDEX),
    TIMESTAMP_INDEX(E2EChecksumProtectedObjectType.TIMESTAMP_INDEX),
    TRANSACTION_INDEX(null),
    PRODUCER_STATE(E2EChecksumProtectedObjectType.PRODUCER_STATE),
    EPOCH_STATE(null),
    SEGMENT_WITH_METADATA(E2EChecksumProtectedObjectType.SEGMENT_WITH_METADATA),
    HEALTH_CHECK(null);

    private final E2EChecksumProtectedObjectType protectedType;

    ObjectType(E2EChecksumProtectedObjectType protectedType) {
        this.protectedType = protectedType;
    }

    /** Null for objects that are uploaded without an end-to-end checksum. */
    public E2EChecksumProtectedObjectType toE2EChecksumProtectedObjectType() {
        return protectedType;
    }
}
