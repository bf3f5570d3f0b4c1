package io.confluent.kafka.storage.checksum;

/**
 * Objects whose uploads can carry an end-to-end CRC32C, which the object store checks against the
 * bytes it receives.
 */
public enum E2EChecksumProtectedObjectType {
    SEGMENT(false),
    OFFSET_INDEX(true),
    TIMESTAMP_INDEX(true),
    PRODUCER_STATE(true),
    SEGMENT_WITH_METADATA(false);

    private final boolean calculateBeforeUpload;

    E2EChecksumProtectedObjectType(boolean calculateBeforeUpload) {
        this.calculateBeforeUpload = calculateBeforeUpload;
    }

    /**
     * True when the CRC is computed from the file just before upload. Otherwise it was recorded
     * in the E2EChecksumStore when the file was written, so the upload also catches a change
     * of the file on disk since then.
     */
    public boolean shouldCalculateBeforeUpload() {
        return calculateBeforeUpload;
    }
}
