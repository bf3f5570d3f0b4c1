package org.apache.kafka.storage.internals.log;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

import org.apache.kafka.clients.admin.TieredFragmentType;

/**
 * The offset ranges of a partition resolved for a read: the tiered ranges with the objects that hold them, the first
 * offset that is not tiered and the last readable offset; or the error that kept them from being resolved.
 */
public record ResolvedOffsetRanges(List<TieredRange> tieredRanges, long firstUntieredOffset, long lastReadableOffset,
                                   Throwable error) {

    public ResolvedOffsetRanges(Throwable error) {
        this(List.of(), -1L, -1L, error);
    }

    public ResolvedOffsetRanges(List<TieredRange> tieredRanges, long firstUntieredOffset, long lastReadableOffset) {
        this(tieredRanges, firstUntieredOffset, lastReadableOffset, null);
    }

    /**
     * The offsets [startOffset, endOffset] held by one tiered segment, with its offset index and, when the range has
     * aborted transactions, its transaction index.
     */
    public record TieredRange(long startOffset, long endOffset, TieredObject dataSegment, TieredObject offsetIndex,
                              Optional<TieredObject> abortedTransactionIndex) {

        /**
         * The byte range [startPosition, endPosition) of one tiered object, and the encrypted data key that opens it
         * when it is encrypted. keySha is the base64 hash of that key; a null encryptedDek with a keySha means the key
         * is still to be resolved.
         */
        public record TieredObject(String locator, long startPosition, long endPosition,
                                   TieredFragmentType fragmentType, ByteBuffer encryptedDek, String tenantId,
                                   String pathToTenantMetadata, String keySha) {
        }
    }
}
