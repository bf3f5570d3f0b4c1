/*
 * Marks a segment upload produced by compaction; it adds no state or behaviour and passes every
 * part to TierSegmentUpload unchanged.
 */
package kafka.tier.store.objects;

import io.confluent.kafka.storage.tier.store.objects.TierSegmentUpload;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * The upload of a segment written by compaction, which replaces segments already tiered.
 */
public class CompactedSegmentUpload<T> extends TierSegmentUpload<T> {
    /**
     * Segment and both indexes are files, the snapshot is of type T, and the transaction index and
     * epoch state are optional buffers.
     */
    public CompactedSegmentUpload(ObjectMetadata objectMetadata, File segment, File offsetIdx, File timestampIdx,
                                  Optional<T> producerStateSnapshotOpt, Optional<ByteBuffer> txnIdxOpt,
                                  Optional<ByteBuffer> epochStateOpt) {
        super(objectMetadata, segment, offsetIdx, timestampIdx, producerStateSnapshotOpt, txnIdxOpt, epochStateOpt);
    }
}
