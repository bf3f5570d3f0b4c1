/*
 * A TierSegmentUpload that differs from its base only in answering throttlerOpt with the throttler
 * it was built with, rather than an empty Optional.
 */
package io.confluent.kafka.storage.tier.store.objects;

import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Optional;

import org.apache.kafka.storage.internals.utils.Throttler;

/**
 * A segment upload whose files are read no faster than the throttler allows.
 */
public class ThrottledSegmentUpload<T> extends TierSegmentUpload<T> {
    private final Throttler throttler;

    public ThrottledSegmentUpload(ObjectMetadata objectMetadata, File segment, File offsetIdx, File timestampIdx,
                                  Optional<T> producerStateSnapshotOpt, Optional<ByteBuffer> txnIdxOpt,
                                  Optional<ByteBuffer> epochStateOpt, Throttler throttler) {
        super(objectMetadata, segment, offsetIdx, timestampIdx, producerStateSnapshotOpt, txnIdxOpt, epochStateOpt);
        this.throttler = throttler;
    }

    @Override
    public Optional<Throttler> throttlerOpt() {
        return Optional.of(throttler);
    }
}
