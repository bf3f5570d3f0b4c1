/*
 * Bundles the files and buffers of one segment with its ObjectMetadata and prepares them for
 * upload. putMode picks one object per part when the metadata has no combined layout, and one
 * combined object otherwise. For a combined object, orderedFragmentsForCombinedObject fixes the
 * part order, makeCombinedObjectStream checks the parts' lengths against the layout and chains
 * them, and getChecksumForCombinedObject computes a CRC32C over that stream. validateFileChecksums
 * compares the local files with the values recorded in an E2EChecksumStore, and
 * postPutSegmentCleanup drops those records.
 */
package io.confluent.kafka.storage.tier.store.objects;

import io.confluent.kafka.storage.checksum.E2EChecksumProtectedObjectType;
import io.confluent.kafka.storage.checksum.E2EChecksumStore;
import io.confluent.kafka.storage.checksum.E2EChecksumUtils;
import io.confluent.kafka.storage.tier.store.CombinedObjectStream;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.utils.internals.ByteBufferInputStream;
import org.apache.kafka.storage.internals.utils.Throttler;

/**
 * The parts of one segment to upload. The producer state snapshot is a File or a ByteBuffer (T).
 * The segment goes up as one object per part, or as one combined object when its metadata has a
 * combined layout.
 */
public class TierSegmentUpload<T> {
    public enum PutMode { LegacyMultiObject, PreLayoutLegacy, CombinedObject }

    private final ObjectMetadata objectMetadata;
    private final File segment;
    private final File offsetIdx;
    private final File timestampIdx;
    private final Optional<T> producerStateSnapshotOpt;
    private final Optional<ByteBuffer> txnIdxOpt;
    private final Optional<ByteBuffer> epochStateOpt;

    public TierSegmentUpload(ObjectMetadata objectMetadata, File segment, File offsetIdx, File timestampIdx,
                             Optional<T> producerStateSnapshotOpt, Optional<ByteBuffer> txnIdxOpt,
                             Optional<ByteBuffer> epochStateOpt) {
        this.objectMetadata = objectMetadata;
        this.segment = segment;
        this.offsetIdx = offsetIdx;
        this.timestampIdx = timestampIdx;
        this.producerStateSnapshotOpt = producerStateSnapshotOpt;
        this.txnIdxOpt = txnIdxOpt;
        this.epochStateOpt = epochStateOpt;
    }

    public ObjectMetadata objectMetadata() {
        return objectMetadata;
    }

    public PutMode putMode() {
        return objectMetadata.combinedLayout().isEmpty() ? PutMode.LegacyMultiObject : PutMode.CombinedObject;
    }

    public File segment() {
        return segment;
    }

    public File offsetIdx() {
        return offsetIdx;
    }

    public File timestampIdx() {
        return timestampIdx;
    }

    public Optional<T> producerStateSnapshotOpt() {
        return producerStateSnapshotOpt;
    }

    public Optional<ByteBuffer> txnIdxOpt() {
        return txnIdxOpt;
    }

    public Optional<ByteBuffer> epochStateOpt() {
        return epochStateOpt;
    }

    public Optional<Throttler> throttlerOpt() {
        return Optional.empty();
    }

    /** Each present part (a File or a ByteBuffer) in the order of a combined object. */
    public Map<FragmentType, Object> orderedFragmentsForCombinedObject() {
        // LinkedHashMap keeps insertion order, and that order is the byte order of the combined
        // object: segment, offset index, timestamp index, then producer state, transaction index
        // and epoch state when present.
        Map<FragmentType, Object> fragments = new LinkedHashMap<>();
        fragments.put(FragmentType.SEGMENT, segment);
        fragments.put(FragmentType.OFFSET_INDEX, offsetIdx);
        fragments.put(FragmentType.TIMESTAMP_INDEX, timestampIdx);
        producerStateSnapshotOpt.ifPresent(state -> fragments.put(FragmentType.PRODUCER_STATE, state));
        txnIdxOpt.ifPresent(index -> fragments.put(FragmentType.TRANSACTION_INDEX, index));
        epochStateOpt.ifPresent(state -> fragments.put(FragmentType.EPOCH_STATE, state));
        return fragments;
    }

    /**
     * The parts in order. Their lengths must be the metadata's layout, since reads locate each
     * fragment by it.
     */
    public CombinedObjectStream makeCombinedObjectStream() throws IOException {
        Map<FragmentType, Long> lengths = new LinkedHashMap<>();
        // A File counts its length on disk at this moment, and a buffer counts its remaining
        // bytes.
        orderedFragmentsForCombinedObject().forEach((type, part) -> lengths.put(type,
            part instanceof File ? ((File) part).length() : (long) ((ByteBuffer) part).remaining()));
        // Compares the entries as lists, so both the order and each length must match the layout.
        // With layout {SEGMENT=100, OFFSET_INDEX=16, TIMESTAMP_INDEX=24}, the parts pass only in
        // that order and with those sizes, and a file that has grown since the layout was recorded
        // throws here.
        if (!new ArrayList<>(lengths.entrySet()).equals(new ArrayList<>(objectMetadata.combinedLayout().entrySet()))) {
            throw new IllegalStateException("Segment parts " + lengths + " don't match the layout of " + objectMetadata);
        }
        List<InputStream> parts = new ArrayList<>();
        try {
            for (Object part : orderedFragmentsForCombinedObject().values()) {
                // Each buffer is read through a duplicate, so the upload's buffers keep their
                // positions and can be streamed again.
                parts.add(part instanceof File ? new FileInputStream((File) part)
                    : new ByteBufferInputStream(((ByteBuffer) part).duplicate()));
            }
        } catch (IOException e) {
            // When a later file fails to open, the streams already opened are closed before
            // rethrowing, so their file handles don't stay open.
            for (InputStream part : parts) {
                part.close();
            }
            throw e;
        }
        // The length is the sum of the checked lengths: 140 for the example layout above.
        return new CombinedObjectStream(parts, lengths.values().stream().mapToLong(Long::longValue).sum());
    }

    /** The CRC32C of the combined object, when its uploads are checksum-protected. */
    public Optional<String> getChecksumForCombinedObject(E2EChecksumStore checksumStore) {
        if (!checksumStore.checksumProtectionEnabled(E2EChecksumProtectedObjectType.SEGMENT_WITH_METADATA)) {
            return Optional.empty();
        }
        // Opens a fresh stream and reads every part again; try-with-resources closes all parts, an
        // IOException is rethrown unchecked, and a layout mismatch propagates as
        // IllegalStateException.
        try (CombinedObjectStream stream = makeCombinedObjectStream()) {
            return Optional.of(E2EChecksumUtils.compute32BitBase64Crc32c(stream));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The files whose content no longer matches the CRC32C recorded for them. */
    public List<File> validateFileChecksums(E2EChecksumStore checksumStore, Map<String, String> metadata) {
        return files().filter(file -> {
            Optional<String> recorded = E2EChecksumUtils.getBase64CrcFromStore(checksumStore, file, metadata);
            // A file with no recorded checksum is skipped, and the lookup logs it. An unreadable
            // file yields an empty computed checksum, which never equals a present one, so that
            // file is listed.
            return recorded.isPresent() && !recorded.equals(E2EChecksumUtils.compute32BitBase64Crc32c(file));
        }).collect(Collectors.toList());
    }

    /** Once uploaded, the files' recorded checksums are no longer needed. */
    public void postPutSegmentCleanup(E2EChecksumStore checksumStore) {
        // Removes by the same absolute-path key the lookups use; removing a path that has no entry
        // does nothing.
        files().forEach(file -> checksumStore.store().remove(file.getAbsolutePath()));
    }

    private Stream<File> files() {
        // The transaction index and epoch state are buffers, and a producer snapshot that is not a
        // File is filtered out, so only local files are checked or cleaned.
        return Stream.concat(Stream.of(segment, offsetIdx, timestampIdx),
            producerStateSnapshotOpt.stream().filter(File.class::isInstance).map(File.class::cast));
    }
}
