package io.confluent.kafka.storage.log;

import org.apache.kafka.storage.internals.log.ResolvedOffsetRanges.TieredRange.TieredObject;

/**
 * What resolving a partition's offset ranges left to be fetched from the object store.
 */
public final class ResolveRangesResult {
    private ResolveRangesResult() {
    }

    /**
     * An encrypted data key still to be fetched, by the base64 hash of the key.
     */
    public record UnresolvedDekInfo(String keyShaBase64) {
    }

    /**
     * A transaction index whose size is still to be read from the object store.
     */
    public record UnresolvedTxnIndexInfo(TieredObject tieredObject) {
    }
}
