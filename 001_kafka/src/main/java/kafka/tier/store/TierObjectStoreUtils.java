/*
 * Static helpers for the tier object store: deriving an object's key from its metadata, choosing
 * the local file behind one checksum-protected part of a segment upload, and building the payload
 * of the bucket probe.
 */
package kafka.tier.store;

import io.confluent.kafka.storage.checksum.E2EChecksumProtectedObjectType;
import io.confluent.kafka.storage.tier.store.objects.TierSegmentUpload;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Optional;

public final class TierObjectStoreUtils {
    private TierObjectStoreUtils() {
    }

    /**
     * Each metadata type decides its own key layout through objectPath, and the prefix is handed
     * over unchanged.
     */
    public static String keyPath(String prefix, ObjectStoreMetadata objectMetadata, ObjectType objectType) {
        return objectMetadata.objectPath(prefix, objectType);
    }

    /** The local file of the upload's part of this type; empty for parts held in buffers. */
    public static Optional<File> getCurrentPutObjectFile(TierSegmentUpload<?> tierSegmentUpload,
                                                         E2EChecksumProtectedObjectType objectType) {
        // The null check comes first because a switch on a null enum would throw a
        // NullPointerException.
        if (objectType == null) {
            return Optional.empty();
        }
        switch (objectType) {
            case SEGMENT:
                return Optional.of(tierSegmentUpload.segment());
            case OFFSET_INDEX:
                return Optional.of(tierSegmentUpload.offsetIdx());
            case TIMESTAMP_INDEX:
                return Optional.of(tierSegmentUpload.timestampIdx());
            case PRODUCER_STATE:
                // The snapshot has the generic type, so only a snapshot that really is a File is
                // returned; a snapshot of any other kind gives empty.
                return tierSegmentUpload.producerStateSnapshotOpt()
                    .filter(File.class::isInstance).map(File.class::cast);
            default:
                return Optional.empty();
        }
    }

    /** The bucket probe's payload: the current time in milliseconds. */
    public static ByteBuffer timeHealthPayload() {
        // Eight big-endian bytes; flip sets position 0 and limit 8 so the buffer is ready to be
        // read.
        return ByteBuffer.allocate(Long.BYTES).putLong(System.currentTimeMillis()).flip();
    }
}
