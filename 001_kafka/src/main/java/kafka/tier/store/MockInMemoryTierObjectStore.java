/*
 * Keeps tiered-storage objects in a map shared by every instance in the process, keyed by object
 * path, where each key holds a deque of versions with the newest first, so tier upload, fetch,
 * list, delete and restore can run without a real bucket. putSegment, putObject and putBuffer read
 * a file, buffer or combined stream into a byte array and push it onto the front of the key's
 * deque through upload. getObject picks the newest or a named version, checks its data key when
 * the metadata carries a KeySha, and slices it by byte offsets. Deletes push a shared marker
 * instead of removing data, while deleteVersions removes versions and may drop the whole key.
 * Public hooks force retriable or checksum failures, and a dedicated-DEK mode exposes a resolver
 * that rebuilds data keys from stored object metadata.
 */
package kafka.tier.store;

import io.confluent.kafka.encryption.ByokKeyHolder;
import io.confluent.kafka.encryption.CleartextDataKey;
import io.confluent.kafka.encryption.DataEncryptionKeyHolder;
import io.confluent.kafka.encryption.EncryptedDataKey;
import io.confluent.kafka.encryption.KeySha;
import io.confluent.kafka.encryption.TenantAwareEncryptionKeyManager;
import io.confluent.kafka.storage.checksum.ChecksumInfo;
import io.confluent.kafka.storage.checksum.E2EChecksumStore;
import io.confluent.kafka.storage.log.ResolvedDekInfo;
import io.confluent.kafka.storage.log.SegmentDekResolver;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.state.TierPartitionState;
import io.confluent.kafka.storage.tier.store.CombinedObjectStream;
import io.confluent.kafka.storage.tier.store.OpaqueData;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.ThrottledSegmentUpload;
import io.confluent.kafka.storage.tier.store.objects.TierSegmentUpload;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kafka.server.ReplicaManager;
import kafka.tier.exceptions.E2EChecksumInvalidException;
import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.exceptions.TierObjectStoreRetriableException;
import kafka.tier.store.encryption.EncryptionKeyCacheRefiller;
import kafka.tier.store.encryption.GcsSingleTenantMetadata;
import kafka.tier.store.encryption.MockDedicatedTenantAwareEncryptionKeyManager;
import kafka.tier.store.encryption.ResolvedDekCache;
import kafka.tier.store.objects.CompactedSegmentUpload;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.common.utils.internals.ByteBufferInputStream;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.apache.kafka.server.util.KafkaScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Function3;

public class MockInMemoryTierObjectStore extends TierObjectStore implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(MockInMemoryTierObjectStore.class);
    /**
     * Single shared sentinel pushed onto a key's deque to mark it deleted. getStored, getObject,
     * objectExists and the refiller compare against it by identity (==), so a marker only counts
     * if it is this exact instance; listObject instead checks its version id "delete-marker". Its
     * timestamp is fixed once, when the class loads.
     */
    public static UploadedObject deleteMarker =
        new UploadedObject(new HashMap<>(),
                           null,
                           null,
                           new VersionInformation("delete-marker"),
                           System.currentTimeMillis());

    /**
     * Hook checked by getObjectStoreFragment before each fragment fetch; when it returns true for
     * the requested type, that fetch throws a retriable exception. The default never throws.
     */
    public Function<FragmentType, Boolean> throwOnFragmentFetchCondition = fragmentType -> false;
    /**
     * Hook taking an operation label, the metadata and the object type; when set and returning
     * true, shouldThrow makes the matching put fail. Null disables every such failure.
     */
    public Function3<String, ObjectStoreMetadata, ObjectType, Boolean> throwOnCondition = null;
    /**
     * Checked at the very start of listObject; returning true makes the listing throw a retriable
     * exception before anything is scanned.
     */
    public Supplier<Boolean> throwOnListCondition = () -> false;

    // Map to maintain the list of objects against an object key (a segment file path)
    // The list contains objects from the most recent to the least recent.
    private static final ConcurrentHashMap<String, ConcurrentLinkedDeque<UploadedObject>> KEY_TO_BLOB =
            new ConcurrentHashMap<>();

    /**
     * Per-type count of fragments written by this instance only, unlike the shared blob map.
     * Segment uploads bump it only after their failure hooks pass, so a mocked failure leaves the
     * count unchanged.
     */
    private final ConcurrentHashMap<FragmentType, Integer> fragmentCounts = new ConcurrentHashMap<>();
    /**
     * Latest checksum seen for each fragment type, copied from the optional E2E checksum store by
     * the uploaded file's absolute path; a later upload of the same type overwrites the entry.
     */
    private final ConcurrentHashMap<FragmentType, ChecksumInfo> checksums = new ConcurrentHashMap<>();

    /**
     * Manager used for key lookup, registration and key-to-metadata conversion on reads, writes
     * and dedicated resolution. It can be swapped through setEncryptionKeyManager, so it is not
     * final.
     */
    private TenantAwareEncryptionKeyManager encryptionKeyManager;
    /**
     * Manager built by the constructor, kept apart from the active one so that close can still
     * release it after a replacement.
     */
    private final TenantAwareEncryptionKeyManager ownedEncryptionKeyManager;

    private final MockInMemoryTierObjectStoreConfig config;
    private final String keyPrefix;
    /**
     * When empty, updateChecksums records nothing and getChecksums stays empty.
     */
    private final Optional<E2EChecksumStore> checksumStoreOpt;

    // Test helpers for the dedicated DEK metadata-fetch resolver path.
    private volatile boolean dedicatedDekMode = false;
    /**
     * Handed out by segmentDekResolver only while dedicated DEK mode is on.
     */
    private final SegmentDekResolver dedicatedSegmentDekResolver = new MockDedicatedSegmentDekResolver();
    /**
     * Reads the encrypted DEK from the newest stored version's metadata; the dedicated resolver
     * calls it on a cache miss.
     */
    private final EncryptionKeyCacheRefiller<String> dedicatedKeyCacheRefiller = new MockObjectMetadataKeyCacheRefiller();
    /**
     * Keyed by KeySha; the dedicated resolver reads it first and fills it after each successful
     * fetch, storing the encrypted key bytes rather than the cleartext.
     */
    private final ResolvedDekCache dedicatedResolverCache = new ResolvedDekCache(ResolvedDekCache.DEFAULT_MAX_CACHE_SIZE);
    /**
     * Incremented on every run of the async fetch body, including runs that find the key already
     * cached on their re-check.
     */
    private final AtomicLong dedicatedResolverAsyncFetchCount = new AtomicLong();

    @Override
    public String keyPrefix() {
        return keyPrefix;
    }

    public MockInMemoryTierObjectStore(Time time, MockInMemoryTierObjectStoreConfig config) {
        this(time, config, Optional.empty());
    }

    public MockInMemoryTierObjectStore(Time time,
                                       MockInMemoryTierObjectStoreConfig config,
                                       Optional<E2EChecksumStore> checksumStoreOpt) {
        // Passes null metrics through to the key manager built by the four-argument constructor.
        this(time, (Metrics) null, config, checksumStoreOpt);
    }

    public MockInMemoryTierObjectStore(Time time, Metrics metrics, MockInMemoryTierObjectStoreConfig config) {
        this(time, metrics, config, Optional.empty());
    }

    public MockInMemoryTierObjectStore(Time time, Metrics metrics, MockInMemoryTierObjectStoreConfig config,
                                       Optional<E2EChecksumStore> checksumStoreOpt) {
        this.config = config;
        this.keyPrefix = config.prefix;
        // Every instance builds its own key manager with a one-thread KafkaScheduler (daemon flag
        // true), even though the blob map is shared across instances.
        ownedEncryptionKeyManager = new MockDedicatedTenantAwareEncryptionKeyManager(
                new GcsSingleTenantMetadata("keyId"),
                new KafkaScheduler(1, true, "mock-obj-store-"), time, metrics);
        encryptionKeyManager = ownedEncryptionKeyManager;
        this.checksumStoreOpt = checksumStoreOpt;
    }

    public List<String> getStoredKeys() {
        // Builds on getStored, so the result holds only keys under this instance's prefix whose
        // newest entry is not the delete marker.
        return getStored().keySet().stream().filter(k -> k.startsWith(keyPrefix)).collect(Collectors.toList());
    }

    public Integer fragmentCount(FragmentType fragmentType) {
        // Returns 0 for a type that was never written.
        return fragmentCounts.getOrDefault(fragmentType, 0);
    }

    public ConcurrentHashMap<FragmentType, ChecksumInfo> getChecksums() {
        return checksums;
    }

    private boolean shouldThrow(String method, ObjectStoreMetadata objectStoreMetadata, ObjectType objectType) {
        // Returns false whenever no throwOnCondition hook is set.
        return throwOnCondition != null && throwOnCondition.apply(method, objectStoreMetadata, objectType);
    }

    /* Return the most recent version for all stored keys that are not deleted.
     *
     */
    public ConcurrentHashMap<String, byte[]> getStored() {
        // Scans every key in the shared map regardless of prefix and keeps the newest byte array
        // of each; a key whose deque is empty or starts with the delete marker is skipped. The
        // returned map is new, but the arrays in it are the stored ones, not copies.
        ConcurrentHashMap<String, byte[]> returnMap = new ConcurrentHashMap<>();
        for (Map.Entry<String, ConcurrentLinkedDeque<UploadedObject>> entry : KEY_TO_BLOB.entrySet()) {
            if (!entry.getValue().isEmpty() && entry.getValue().getFirst() != deleteMarker)
                returnMap.put(entry.getKey(), entry.getValue().getFirst().data);
        }
        return returnMap;
    }

    /**
     * Builds a 1024-character id from letters and digits with a fresh Random on each call; ids are
     * not checked for uniqueness against the existing versions.
     */
    private String generateVersion() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        String digits = "0123456789";
        String lettersAndDigits = letters + digits;
        Random random = new Random();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 1024; i++) {
            b.append(lettersAndDigits.charAt(random.nextInt(lettersAndDigits.length())));
        }
        return b.toString();
    }

    @Override
    public TierObjectStore.Backend getBackend() {
        return TierObjectStore.Backend.Mock;
    }

    @Override
    public Map<String, List<VersionInformation>> listObject(String keyPrefix, boolean getVersionInfo) {

        if (throwOnListCondition.get()) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }

        Map<String, List<VersionInformation>> blobKeysToVersions = new HashMap<>();

        // Matches against the keyPrefix argument, which shadows the field, so callers can list
        // under any prefix, including one belonging to another instance.
        for (Map.Entry<String, ConcurrentLinkedDeque<UploadedObject>>entry: KEY_TO_BLOB.entrySet()) {
            String blobKey = entry.getKey();
            if (!blobKey.startsWith(keyPrefix))
                continue;

            ConcurrentLinkedDeque<UploadedObject> uploadedObjects = entry.getValue();
            LinkedList<VersionInformation> versionInformation = new LinkedList<>();
            // With version info, every version of a matching key, delete markers included, is
            // listed newest first, so deleted keys still appear.
            if (getVersionInfo) {
                uploadedObjects.forEach(blobWithMetadata -> {
                    versionInformation.add(blobWithMetadata.versionInfo);
                });
                blobKeysToVersions.put(blobKey, versionInformation);
            } else {
                // For the keys that have delete marker as the latest versions should be excluded.
                if (!uploadedObjects.getFirst().getVersionId().equals("delete-marker")) {
                    blobKeysToVersions.put(blobKey, versionInformation);
                }
            }

        }
        return blobKeysToVersions;
    }

    @Override
    public TierObjectStoreResponse getObjectStoreFragment(ObjectStoreMetadata objectMetadata, FragmentType fragmentType, Long relativeByteOffsetStart, Long relativeByteOffsetEndExclusive, VersionInformation versionInformation)
        throws IOException {
        // A null hook counts as never throwing; otherwise the base class handles the fetch.
        if (throwOnFragmentFetchCondition != null && throwOnFragmentFetchCondition.apply(fragmentType)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        } else {
            return super.getObjectStoreFragment(objectMetadata, fragmentType, relativeByteOffsetStart, relativeByteOffsetEndExclusive, versionInformation);
        }
    }

    /**
     * @param objectMetadata the metadata identifying the object
     * @param objectType Type of tiered object to fetch.
     * @param byteOffsetStart The start of the object from where the caller wants to read
     * @param byteOffsetEndExclusive The end (exclusive) of the object from where the caller wants to read.
     * @param versionInformation Version of the object that the caller wants to read.
     * @return The Response object with the inputStream
     */
    @Override
    public TierObjectStoreResponse getObject(ObjectStoreMetadata objectMetadata,
                                             ObjectType objectType,
                                             Long byteOffsetStart,
                                             Long byteOffsetEndExclusive,
                                             VersionInformation versionInformation) throws TierObjectStoreRetriableException {
        String key = keyPath(objectMetadata, objectType);
        ConcurrentLinkedDeque<UploadedObject> uploadedObjectLinkedList = KEY_TO_BLOB.get(key);

        // Fails as retriable when the key is unknown, has no versions, or is deleted and the
        // caller asked for the latest version; a read that names a version still goes ahead even
        // when the newest entry is a delete marker.
        if (uploadedObjectLinkedList == null || uploadedObjectLinkedList.isEmpty() ||
                (versionInformation == null && uploadedObjectLinkedList.getFirst() == deleteMarker))
            // Either there has been no entry at all, or latest version is a deleteMarker
            throw new TierObjectStoreRetriableException(String.format("Key not found: %s", key));

        // A named version is found by id anywhere in the deque; Optional.get throws
        // NoSuchElementException when no version has that id.
        UploadedObject uploadedObject = versionInformation != null ?
                KEY_TO_BLOB.get(key).stream().filter(obj -> Objects.equals(obj.getVersionId(), versionInformation.getVersionId())).findFirst().get() :
                uploadedObjectLinkedList.getFirst();
        byte[] blob = uploadedObject.data;
        if (!objectMetadata.opaqueData().equals(OpaqueData.ZEROED)) {
            // For data written with byok, the content and inner metadata are encrypted
            // To mimic this in memory, we can decrypt the attached key, and check if it maps to the expected sha
            // For data that is not written with byok, note that we store the data itself in memory
            // We therefore don't need to perform any decryption when fetching
            KeySha keySha = KeySha.fromRawBytes(objectMetadata.opaqueData().intoByteArray());
            // Only ObjectMetadata carries the topic needed to look up the tenant's logical
            // cluster.
            if (!(objectMetadata instanceof ObjectMetadata)) {
                throw new IllegalStateException(
                        String.format("For ObjectType %s or %s expected an instance of "
                                        + "ObjectMetadata to be supplied, but received: %s",
                                ObjectType.SEGMENT, ObjectType.SEGMENT_WITH_METADATA,
                                objectMetadata.getClass()));
            }
            String logicalClusterId = encryptionKeyManager.maybeGetLogicalClusterId(
                    ((ObjectMetadata) objectMetadata).topicIdPartition().topic());
            DataEncryptionKeyHolder holder = encryptionKeyManager.key(logicalClusterId, keySha);
            // When the manager has no key for this KeySha, the key is registered from the metadata
            // saved with this version at upload, and it must hash to the same KeySha.
            if (holder == null) {
                DataEncryptionKeyHolder registeredKeyHolder = encryptionKeyManager.registerKeyFromObjectMetadata(
                        logicalClusterId,
                        uploadedObject.metadata);
                if (!registeredKeyHolder.keySha.equals(keySha)) {
                    throw new IllegalStateException("key sha does not match");
                }
                holder = registeredKeyHolder;
            }
            // upload saved the write-time cleartext key with the object, so a matching holder
            // proves the key was resolved the same way it was written.
            if (!holder.cleartextDataKey.equals(uploadedObject.cleartextDataKey)) {
                // sanity check decrypted data keys
                throw new IllegalStateException("decryption failed, decrypted data keys do not match");
            }
        } else if (uploadedObject.encrypted()) {
            // Zeroed opaque data cannot be used to fetch an object that was stored with a data
            // key.
            throw new IllegalStateException("tried to download an encrypted object without OpaqueData");
        }

        // Only the end offset is clamped to the blob. For a 100-byte blob read with start 10 and a
        // null end, end becomes min(Long.MAX_VALUE, 100) = 100 and 90 bytes are copied; a start
        // past the end gives a negative size, which ByteBuffer.allocate rejects.
        int start = byteOffsetStart != null ? byteOffsetStart.intValue() : 0;
        int end = (int) Math.min(byteOffsetEndExclusive != null ? byteOffsetEndExclusive : Long.MAX_VALUE, blob.length);
        int byteBufferSize = end - start;
        ByteBuffer buf = ByteBuffer.allocate(byteBufferSize);
        buf.put(blob, start, byteBufferSize);
        // flip resets the position to 0 so the stream reads the copied bytes from the beginning.
        buf.flip();
        return new MockInMemoryTierObjectStoreResponse(new ByteBufferInputStream(buf));
    }

    @Override
    public ByteBuffer getSnapshot(ObjectStoreMetadata metadata,
                                      FragmentType fragmentType,
                                      int estimatedBufferSize) {
        // Only the three snapshot fragment types are accepted; anything else is an argument error.
        if (fragmentType != FragmentType.TIER_PARTITION_STATE_METADATA_SNAPSHOT &&
            fragmentType != FragmentType.TIER_STATE_SNAPSHOT &&
            fragmentType != FragmentType.PRODUCER_STATE) {
            throw new IllegalArgumentException("getSnapshot does not support the given fragmentType: " + fragmentType);
        }
        // Any failure, including a missing key, is rethrown as retriable with the cause attached,
        // and try-with-resources closes the response either way.
        try (TierObjectStoreResponse response =
                 getObjectStoreFragment(metadata, fragmentType)) {
            return ByteBuffer.wrap(response.getInputStream().readAllBytes());
        } catch (Exception e) {
            throw new TierObjectStoreRetriableException("Encountered an exception when " +
                "fetching snapshot from object store.", e);
        }
    }

    @Override
    public ByokKeyHolder prepPutSegment(TopicIdPartition topicIdPartition) throws TierObjectStoreRetriableException {
        // Resolves the key holder for the partition through the active manager; in shared mode the
        // holder is returned as is.
        ByokKeyHolder holder = TierObjectStoreByokUtils.getByokKeyHolderForTopicIdPartition(topicIdPartition,
                Optional.of(encryptionKeyManager), log);
        if (dedicatedDekMode) {
            // Dedicated DEK mode: the tier-eligible path produces a holder with only the
            // KeySha populated (no in-memory cleartext key), matching the metadata-fetch write path.
            return new ByokKeyHolder(holder.keySha, null);
        }
        return holder;
    }

    @Override
    public void initEncryptionKeyManager(MultiTenantMetadata multiTenantMetadata, ReplicaManager replicaManager) {
        // nothing to do
    }

    @Override
    public Optional<TenantAwareEncryptionKeyManager> encryptionKeyManager() {
        // Mock does not perform metadata-based DEK resolution; shared-mode tests
        // exercise the legacy shared key cache / encryption key manager.
        return Optional.empty();
    }

    @Override
    public Optional<SegmentDekResolver> segmentDekResolver() {
        // Only exposed in the dedicated DEK metadata-fetch test mode. Shared-mode
        // readers must run without a resolver so DEKs continue to be served
        // from their mocked shared cache/key manager.
        return dedicatedDekMode ? Optional.of(dedicatedSegmentDekResolver) : Optional.empty();
    }

    private void incrementFragmentCount(FragmentType fragmentType) {
        // compute keeps each per-type increment atomic when uploads run concurrently.
        fragmentCounts.compute(fragmentType, (k, i) -> (i == null ? 1 : i + 1));
    }

    private DataEncryptionKeyHolder getDataEncryptionKeyHolder(ObjectMetadata objectMetadata) {
        // Zeroed opaque data means an unencrypted upload, so no holder is used and upload stores
        // empty metadata.
        if (objectMetadata.opaqueData().equals(OpaqueData.ZEROED)) {
            return null;
        } else {
            KeySha keySha = KeySha.fromRawBytes(objectMetadata.opaqueData().intoByteArray());
            String logicalClusterId = encryptionKeyManager.maybeGetLogicalClusterId(
                    objectMetadata.topicIdPartition().topic());
            DataEncryptionKeyHolder holder = encryptionKeyManager.key(logicalClusterId, keySha);
            // An encrypted upload needs the key to be known to the manager already; otherwise it
            // fails fatally before anything is written.
            if (holder == null) {
                throw new TierObjectStoreFatalException(String.format(
                        "no data encryption key holder on upload for '%s'", keySha));
            } else {
                return holder;
            }
        }
    }

    private void updateChecksums(FragmentType type, File file) {
        // Looks up the checksum by the file's absolute path; nothing is stored when the store or
        // the entry is absent.
        checksumStoreOpt.flatMap(cs -> cs.store().get(file.getAbsolutePath()))
                        .ifPresent(ci -> checksums.put(type, ci));
    }

    private void putSegmentAsCombinedObject(TierSegmentUpload<?> tierSegmentUpload) throws IOException {
        DataEncryptionKeyHolder keyHolder = getDataEncryptionKeyHolder(tierSegmentUpload.objectMetadata());
        // The whole combined stream is stored before any failure hook is checked, so a mocked
        // failure still leaves the object in the map under its combined key.
        String combinedObjectKeyPath = keyPath(tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT_WITH_METADATA);
        try (CombinedObjectStream combinedObjectStream = tierSegmentUpload.makeCombinedObjectStream()) {
            // A Java array cannot hold more than Integer.MAX_VALUE bytes, so larger combined
            // objects are refused before anything is read.
            if (combinedObjectStream.length() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(
                        "MockInMemoryTierObjectStore does not support storing combined objects with size over "
                        + "Integer.MAX_VALUE");
            } else {
                writeInputStreamToArray(combinedObjectKeyPath, combinedObjectStream, (int) combinedObjectStream.length(),
                        keyHolder);
            }
        }

        if ((tierSegmentUpload instanceof ThrottledSegmentUpload) && shouldThrow("putSegment(ThrottledSegmentUpload)",
                tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT_WITH_METADATA)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }
        if ((tierSegmentUpload instanceof CompactedSegmentUpload) && shouldThrow("putSegment(CompactedSegmentUpload)",
                tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT_WITH_METADATA)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }
        if (shouldThrow("E2EChecksumValidation", tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT_WITH_METADATA)) {
            throw new E2EChecksumInvalidException(tierSegmentUpload.objectMetadata(), new Exception());
        }

        // store metrics
        for (FragmentType ft : tierSegmentUpload.orderedFragmentsForCombinedObject().keySet()) {
            incrementFragmentCount(ft);
        }
        // Only the segment and its two indexes get checksums recorded; the other fragments have
        // none.
        updateChecksums(FragmentType.SEGMENT, tierSegmentUpload.segment());
        updateChecksums(FragmentType.OFFSET_INDEX, tierSegmentUpload.offsetIdx());
        updateChecksums(FragmentType.TIMESTAMP_INDEX, tierSegmentUpload.timestampIdx());
    }

    private void putSegmentAsMultiObject(TierSegmentUpload<?> tierSegmentUpload) {
        // The segment is stored before the failure hooks run; a hook failure stops the method
        // before the indexes and the optional fragments are written or counted.
        DataEncryptionKeyHolder keyCtx = getDataEncryptionKeyHolder(tierSegmentUpload.objectMetadata());
        // segment
        String segmentKeyPath = keyPath(tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT);
        writeFileToArray(segmentKeyPath,
                tierSegmentUpload.segment(),
                keyCtx);

        if ((tierSegmentUpload instanceof ThrottledSegmentUpload) && shouldThrow("putSegment(ThrottledSegmentUpload)",
                tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }
        if ((tierSegmentUpload instanceof CompactedSegmentUpload) && shouldThrow("putSegment(CompactedSegmentUpload)",
                tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }
        if (shouldThrow("E2EChecksumValidation", tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT)) {
            throw new E2EChecksumInvalidException(tierSegmentUpload.objectMetadata(), new Exception());
        }
        incrementFragmentCount(FragmentType.SEGMENT);
        updateChecksums(FragmentType.SEGMENT, tierSegmentUpload.segment());

        // index
        writeFileToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.OFFSET_INDEX),
                tierSegmentUpload.offsetIdx(),
                keyCtx);
        incrementFragmentCount(FragmentType.OFFSET_INDEX);
        updateChecksums(FragmentType.OFFSET_INDEX, tierSegmentUpload.offsetIdx());

        // timestamp index
        writeFileToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TIMESTAMP_INDEX),
                tierSegmentUpload.timestampIdx(),
                keyCtx);
        incrementFragmentCount(FragmentType.TIMESTAMP_INDEX);
        updateChecksums(FragmentType.TIMESTAMP_INDEX, tierSegmentUpload.timestampIdx());

        // producer state snapshot
        if (tierSegmentUpload.producerStateSnapshotOpt().isPresent()) {
            Object producerState = tierSegmentUpload.producerStateSnapshotOpt().get();
            if (producerState instanceof File) {
                writeFileToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.PRODUCER_STATE),
                        (File) producerState, keyCtx);
                incrementFragmentCount(FragmentType.PRODUCER_STATE);
            } else if (producerState instanceof ByteBuffer) {
                // Write ByteBuffer data directly to the in-memory array
                writeBufToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.PRODUCER_STATE),
                        (ByteBuffer) producerState, keyCtx);
                incrementFragmentCount(FragmentType.PRODUCER_STATE);
            }
        }

        // transaction index
        tierSegmentUpload.txnIdxOpt().ifPresent(data ->  {
            // Stored only when the upload carries a transaction index; the same key holder
            // encrypts every fragment of the segment.
            writeBufToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TRANSACTION_INDEX), data, keyCtx);
            incrementFragmentCount(FragmentType.TRANSACTION_INDEX);
        });

        // epoch state index
        if (tierSegmentUpload.epochStateOpt().isPresent()) {
            // The epoch state, when present, is written from its buffer like the transaction
            // index.
            writeBufToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.EPOCH_STATE),
                    tierSegmentUpload.epochStateOpt().get(), keyCtx);
            incrementFragmentCount(FragmentType.EPOCH_STATE);
        }
    }

    @Override
    public void putSegment(TierSegmentUpload<?> tierSegmentUpload) throws IOException {
        switch (tierSegmentUpload.putMode()) {
            // Both legacy modes share the per-fragment layout with one key per object type.
            case LegacyMultiObject:
            case PreLayoutLegacy:
                // Stores each segment related object under its own key
                putSegmentAsMultiObject(tierSegmentUpload);
                break;
            // The combined layout stores all fragments under one SEGMENT_WITH_METADATA key.
            case CombinedObject:
                // Stores multiple segment related topic objects in a single object
                putSegmentAsCombinedObject(tierSegmentUpload);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported segment PUT mode: " + tierSegmentUpload.putMode());
        }
    }

    @Override
    public String putObject(ObjectStoreMetadata objectMetadata, File file, ObjectType objectType) {
        // Unlike segment puts, the hook runs before writing, so a mocked failure stores nothing;
        // the object is always stored without a data key.
        if (shouldThrow("putObject", objectMetadata, objectType))
            throw new TierObjectStoreRetriableException("Mocked retriable");

        String key = keyPath(objectMetadata, objectType);
        writeFileToArray(key,
                file,
                null);
        return key;
    }

    @Override
    public String putBuffer(ObjectStoreMetadata objectMetadata, ByteBuffer buffer,
                            ObjectType objectType) {
        // Same order as putObject: the hook first, then an unencrypted write of the buffer's
        // bytes.
        if (shouldThrow("putBuffer", objectMetadata, objectType))
            throw new TierObjectStoreRetriableException("Mocked retriable");

        String key = keyPath(objectMetadata, objectType);
        writeBufToArray(key,
                buffer,
                null);
        return key;
    }
    
    @Override
    public void restoreObjectByCopy(ObjectMetadata objectMetadata,
                                    String key,
                                    VersionInformation lastLiveVersion) {
        // Copies the version whose id matches lastLiveVersion to the front with a fresh id and
        // timestamp, which hides any newer delete marker; an unknown key or version is ignored.
        // The copy shares the original data array and key.
        if (KEY_TO_BLOB.containsKey(key)) {
            Optional<UploadedObject> toBeRestoredOpt = KEY_TO_BLOB.get(key).stream()
                    .filter(obj -> Objects.equals(obj.getVersionId(),
                            lastLiveVersion.getVersionId())).findFirst();
            if (toBeRestoredOpt.isPresent()) {
                UploadedObject toBeRestored = toBeRestoredOpt.get();
                KEY_TO_BLOB
                        .get(key)
                        .addFirst(new UploadedObject(toBeRestored.metadata, toBeRestored.cleartextDataKey,
                                toBeRestored.data, new VersionInformation(generateVersion()), System.currentTimeMillis()));
            }
        }
    }

    private void markDelete(String keyPath) {
        // Callers check containsKey first, since get returns null for a key that was never
        // written.
        KEY_TO_BLOB.get(keyPath).addFirst(deleteMarker);
    }

    @Override
    public void deleteSegment(ObjectMetadata objectMetadata) {
        // A combined object has a single key to mark; otherwise each per-segment object type that
        // exists gets its own marker. Older versions stay in place, so versioned listings and
        // version reads still reach them.
        if (objectMetadata.isCombinedObject(keyPrefix)) {
            if (KEY_TO_BLOB.containsKey(keyPath(objectMetadata, ObjectType.SEGMENT_WITH_METADATA))) {
                markDelete(keyPath(objectMetadata, ObjectType.SEGMENT_WITH_METADATA));
            }
        } else {
          for (ObjectType type : TierObjectStore.getObjectTypesPerSegment()) {
              if (KEY_TO_BLOB.containsKey(keyPath(objectMetadata, type))) {
                  markDelete(keyPath(objectMetadata, type));
              }
          }
        }

    }

    @Override
    public void deleteVersions(List<KeyAndVersion> keys) {
        for (KeyAndVersion k: keys) {
            if (!KEY_TO_BLOB.containsKey(k.key())) continue;
            // A null version id removes versions whose id is null and then pushes a delete marker,
            // so the key reads as deleted afterwards.
            if (k.versionId() == null) {
                KEY_TO_BLOB.get(k.key()).removeIf(element -> element.getVersionId() == null);
                markDelete(k.key());
                continue;
            }
            // Removes every version whose id equals the requested one; a delete marker matches
            // only its own "delete-marker" id.
            KEY_TO_BLOB
                    .get(k.key())
                    .removeIf(element -> element.versionInfo.getVersionId().equals(k.versionId()));
            // When nothing or only a delete marker remains, the key is dropped from the map entirely,
            // so it no longer appears in listings and no reader meets an empty version list.
            ConcurrentLinkedDeque<UploadedObject> remaining = KEY_TO_BLOB.get(k.key());
            // For example, versions [marker, v1] become [marker] once v1 is removed, so the key
            // leaves the map.
            if (remaining.isEmpty() || (remaining.size() == 1 && remaining.getFirst() == deleteMarker)) {
                KEY_TO_BLOB.remove(k.key());
            }
        }
    }

    @Override
    public TierObjectAttribute objectExists(ObjectStoreMetadata objectMetadata, ObjectType type) {
        // Reports the newest version's byte length as the size; a key whose newest entry is the
        // delete marker reports not existing.
        TierObjectAttribute result = new TierObjectAttribute(false);
        if (KEY_TO_BLOB.containsKey(keyPath(objectMetadata, type))) {
            if (KEY_TO_BLOB.get(keyPath(objectMetadata, type)).getFirst() != deleteMarker) {
                result.exist = true;
                result.size = KEY_TO_BLOB.get(keyPath(objectMetadata, type)).getFirst().data.length;
            }
        }

        return result;
    }

    @Override
    public BucketHealthResult checkBucketHealth() {
        return BucketHealthResult.HEALTHY;
    }

    @Override
    public void close() {
        // Closes the active manager, then the owned one only when a replacement was installed, so
        // neither is closed twice by this method.
        super.close();
        if (encryptionKeyManager != null) {
            encryptionKeyManager.close();
        }
        if (ownedEncryptionKeyManager != encryptionKeyManager) {
            ownedEncryptionKeyManager.close();
        }
    }

    public void clearForClusterId() {
        // Removes only this prefix's live keys, since getStoredKeys skips keys whose newest entry
        // is a delete marker; those stay in the shared map.
        getStoredKeys().forEach(KEY_TO_BLOB::remove);
    }

    private String keyPath(ObjectStoreMetadata objectMetadata, ObjectType objectType) {
        return TierObjectStoreUtils.keyPath(keyPrefix, objectMetadata, objectType);
    }

    private void upload(String filePath,
                        DataEncryptionKeyHolder keyCtx,
                        byte[] buf) {
        // Creates the deque on first write, then pushes the new version at the front to keep the
        // newest-first order that readers rely on through getFirst.
        ConcurrentLinkedDeque<UploadedObject> uploadedObjects = KEY_TO_BLOB.computeIfAbsent(
                filePath,
                k -> new ConcurrentLinkedDeque<>());
        // An encrypted write stores the manager's metadata for the key and keeps the cleartext
        // key, which getObject later compares and which marks the object as encrypted.
        HashMap<String, String> metadata = keyCtx == null ? new HashMap<>()
                : encryptionKeyManager.keyToObjectMetadata(keyCtx);
        CleartextDataKey cleartextDataKey = keyCtx == null ? null : keyCtx.cleartextDataKey;
        UploadedObject obj = new UploadedObject(metadata,
                cleartextDataKey,
                buf,
                new VersionInformation(generateVersion()),
                System.currentTimeMillis());
        uploadedObjects.addFirst(obj);
    }

    private void writeFileToArray(String filePath,
                                  File file,
                                  DataEncryptionKeyHolder keyCtx) {
        // The size is cast to int, so the whole file must fit one array, and a single read fills
        // the buffer.
        try (FileChannel sourceChan = FileChannel.open(file.toPath())) {
            ByteBuffer buf = ByteBuffer.allocate((int) sourceChan.size());
            sourceChan.read(buf);
            upload(filePath, keyCtx, buf.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeInputStreamToArray(String filePath,
                                         InputStream stream,
                                         int contentLength,
                                         DataEncryptionKeyHolder keyCtx) {
        try {
            // Streams without mark support are wrapped in a BufferedInputStream before the read.
            if (!stream.markSupported()) {
                stream = new BufferedInputStream(stream);
            }

            // Reads exactly contentLength bytes into a new array, which is stored as is.
            byte[] bs = new byte[contentLength];
            Utils.readFully(stream, ByteBuffer.wrap(bs));
            upload(filePath, keyCtx, bs);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    private void writeBufToArray(String filePath,
                                 ByteBuffer buf,
                                 DataEncryptionKeyHolder keyCtx) {
        // Takes the length from buf.limit() while the stream reads from the buffer's position, so
        // callers pass buffers positioned at 0.
        ByteBufferInputStream inputStream = new ByteBufferInputStream(buf);
        writeInputStreamToArray(filePath, inputStream, buf.limit(), keyCtx);
    }

    /**
     * Wraps the sliced copy for getObject; close swallows any IOException from the stream.
     */
    private static class MockInMemoryTierObjectStoreResponse implements TierObjectStoreResponse {
        private final InputStream inputStream;

        MockInMemoryTierObjectStoreResponse(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public InputStream getInputStream() {
            return this.inputStream;
        }

        @Override
        public void close() {
            try {
                inputStream.close();
            } catch (IOException ignored) { }
        }
    }

    /**
     * Helper class to capture the information associated with an uploaded object, consisting of
     * object metadata, cleartext data key, the object data, its version and upload timestamp.
     */
    public static class UploadedObject {
        final HashMap<String, String> metadata;
        final CleartextDataKey cleartextDataKey;
        final byte[] data;
        VersionInformation versionInfo;
        long timestamp;

        private UploadedObject(HashMap<String, String> metadata,
                               CleartextDataKey cleartextDataKey,
                               byte[] data,
                               VersionInformation versionInfo,
                               long timestamp) {
            this.metadata = metadata;
            this.cleartextDataKey = cleartextDataKey;
            this.data = data;
            this.versionInfo = versionInfo;
            this.timestamp = timestamp;
        }

        public String getVersionId() {
            return versionInfo.getVersionId();
        }

        /**
         * Encryption is judged only by whether a cleartext key was saved at upload, not by the
         * metadata map.
         */
        boolean encrypted() {
            return cleartextDataKey != null;
        }

        /**
         * Compares timestamp, cleartext key, byte contents and version, but not the metadata map.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            UploadedObject that = (UploadedObject) o;
            return timestamp == that.timestamp
                    && Objects.equals(cleartextDataKey, that.cleartextDataKey)
                    && Arrays.equals(data, that.data)
                    && Objects.equals(versionInfo, that.versionInfo);
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, hashing the data array by content so equal objects
            // hash alike.
            int result = Objects.hash(cleartextDataKey, versionInfo, timestamp);
            result = 31 * result + Arrays.hashCode(data);
            return result;
        }
    }

    /**
     * Replace the encryption key manager used by this store.
     */
    public void setEncryptionKeyManager(TenantAwareEncryptionKeyManager encryptionKeyManager) {
        // Later reads, writes and dedicated fetches use the new manager; close still releases the
        // owned one separately.
        this.encryptionKeyManager = encryptionKeyManager;
    }

    /**
     * Toggle the dedicated (metadata-fetch) DEK test mode. When enabled, prepPutSegment produces
     * holders with no in-memory cleartext key for the write path, and segmentDekResolver() starts
     * returning a resolver implementation.
     */
    public void setDedicatedDekMode(boolean enabled) {
        // volatile so prepPutSegment and segmentDekResolver on other threads see the switch
        // without extra locking.
        this.dedicatedDekMode = enabled;
    }

    /** Clear the dedicated resolver's cache (used to test the cache-miss / metadata-fetch path). */
    public void clearDedicatedResolverCache() {
        // Forces the next dedicated lookup to miss, sending it through the metadata-fetch path.
        dedicatedResolverCache.clear();
    }

    /** Number of async DEK fetches started by the dedicated resolver. */
    public long dedicatedResolverAsyncFetchCount() {
        // Lets callers check how many fetches actually ran, for example to confirm a cache hit
        // skipped the fetch.
        return dedicatedResolverAsyncFetchCount.get();
    }

    /**
     * Dedicated-mode {@link SegmentDekResolver} used in tests. The KeySha in {@link OpaqueData} is
     * the cache key; on a miss the encrypted DEK is read from the segment object's metadata
     * (via the {@link EncryptionKeyCacheRefiller}), decrypted and checked against the KeySha.
     */
    private final class MockDedicatedSegmentDekResolver implements SegmentDekResolver {
        @Override
        public Optional<ResolvedDekInfo> getCachedDekInfo(ObjectStoreMetadata objectStoreMetadata) {
            OpaqueData opaqueData = objectStoreMetadata.opaqueData();
            // Null or empty opaque data returns empty without touching the cache.
            if (opaqueData == null || opaqueData.isEmpty()) {
                return Optional.empty();
            }
            return dedicatedResolverCache.get(KeySha.fromRawBytes(opaqueData.intoByteArray()));
        }

        @Override
        public CompletableFuture<ResolvedDekInfo> fetchDekInfoAsync(ObjectStoreMetadata objectStoreMetadata) {
            // The fetch body runs through the base class's asyncFutureWrapper, and a thrown
            // exception ends the fetch.
            return asyncFutureWrapper(() -> {
                dedicatedResolverAsyncFetchCount.incrementAndGet();
                // The manager is read once into a local, so a concurrent setEncryptionKeyManager
                // cannot change it midway through one fetch.
                TenantAwareEncryptionKeyManager manager = encryptionKeyManager;
                ObjectMetadata metadata = asObjectMetadata(objectStoreMetadata);
                KeySha keySha = KeySha.fromRawBytes(metadata.opaqueData().intoByteArray());
                // Another fetch may have already populated the cache.
                Optional<ResolvedDekInfo> alreadyCached = dedicatedResolverCache.get(keySha);
                // A concurrent fetch may already have filled the cache for this KeySha, so its
                // entry is returned unchanged.
                if (alreadyCached.isPresent()) {
                    return alreadyCached.get();
                }
                // Read the encrypted DEK from the segment object's metadata and decrypt it.
                // The segment path locates the object.
                String logicalClusterId = manager.maybeGetLogicalClusterId(metadata.topicIdPartition().topic());
                // Picks the combined or plain segment key so the refiller reads the metadata of
                // the object that holds the segment.
                ObjectType segmentType = metadata.isCombinedObject(keyPrefix)
                        ? ObjectType.SEGMENT_WITH_METADATA : ObjectType.SEGMENT;
                String segmentPath = keyPath(metadata, segmentType);
                TierPartitionState.EncryptedDekWithMetadata dekWithMetadata = dedicatedKeyCacheRefiller.get(
                        logicalClusterId, metadata.topicIdPartition(),
                        metadata.objectId(), Optional.of(segmentPath));
                if (dekWithMetadata == null) {
                    throw new TierObjectStoreFatalException(String.format(
                            "[%s] Could not obtain segment metadata to resolve DEK for KeySha %s",
                            logicalClusterId, keySha));
                }
                ByteBuffer edekBuf = dekWithMetadata.encryptedDek();
                byte[] edekBytes = new byte[edekBuf.remaining()];
                // duplicate copies the bytes out without moving the original buffer's position.
                edekBuf.duplicate().get(edekBytes);
                EncryptedDataKey encryptedDataKey = new EncryptedDataKey(edekBytes);
                CleartextDataKey cleartext = manager.decryptKey(logicalClusterId, encryptedDataKey, null);
                // Hashing the decrypted key must reproduce the KeySha carried in the opaque data,
                // or the fetch fails fatally.
                KeySha resolvedKeySha = KeySha.fromCleartextDataKey(cleartext);
                if (!resolvedKeySha.equals(keySha)) {
                    throw new TierObjectStoreFatalException(String.format(
                            "[%s] KeySha of key material restored from object metadata %s does not match"
                                    + " KeySha provided via OpaqueData %s",
                            logicalClusterId, resolvedKeySha, keySha));
                }
                String pathToTenantMetadata = manager.getTenantMetadataObjectStorePath(logicalClusterId);
                // Caches the encrypted key bytes with the tenant path, and returns the same bytes
                // wrapped, so a cache hit and a fetch give the same result.
                dedicatedResolverCache.put(keySha, edekBytes, logicalClusterId, pathToTenantMetadata);
                return new ResolvedDekInfo(ByteBuffer.wrap(edekBytes), logicalClusterId, pathToTenantMetadata);
            });
        }

        private ObjectMetadata asObjectMetadata(ObjectStoreMetadata objectStoreMetadata) {
            if (!(objectStoreMetadata instanceof ObjectMetadata)) {
                throw new IllegalStateException(
                        "Expected an ObjectMetadata instance while resolving DEK, but received: "
                                + objectStoreMetadata.getClass());
            }
            return (ObjectMetadata) objectStoreMetadata;
        }
    }

    /**
     * Reads the per-segment encrypted DEK from the latest version of the segment object's metadata
     * and wraps it in a {@link TierPartitionState.EncryptedDekWithMetadata}.
     */
    private final class MockObjectMetadataKeyCacheRefiller implements EncryptionKeyCacheRefiller<String> {
        @Override
        public TierPartitionState.EncryptedDekWithMetadata get(String logicalClusterId,
                                                               TopicIdPartition topicIdPartition,
                                                               UUID objectId,
                                                               Optional<String> objectSpecificMetadataOpt) {
            // The segment key path is required; without it the lookup fails with a state error.
            String segmentPath = objectSpecificMetadataOpt
                    .orElseThrow(() -> new IllegalStateException(
                            "Segment key path must be set for MockObjectMetadataKeyCacheRefiller."));
            ConcurrentLinkedDeque<UploadedObject> uploadedObjects = KEY_TO_BLOB.get(segmentPath);
            // Returns null for a missing, empty or deleted key; the dedicated resolver turns that
            // null into a fatal error.
            if (uploadedObjects == null || uploadedObjects.isEmpty() || uploadedObjects.getFirst() == deleteMarker) {
                return null;
            }
            Map<String, String> metadata = uploadedObjects.getFirst().metadata;
            // Reads the base64 encrypted key under the primary metadata name, falling back to two
            // older names.
            String encryptedKeyBase64 = TenantAwareEncryptionKeyManager.getKeyWithFallbackToLegacy(
                    metadata,
                    "ioconfluentbase64encrypteddatakey",
                    List.of("ioConfluentBase64EncryptedDataKey",
                            "io.confluent/base64-encrypted-data-key"));
            // Metadata with no encrypted key, as written for unencrypted uploads, yields null.
            if (encryptedKeyBase64 == null || encryptedKeyBase64.isEmpty()) {
                return null;
            }
            // Decodes the base64 key and wraps its raw bytes with no extra metadata.
            EncryptedDataKey encryptedDataKey = EncryptedDataKey.fromBase64Encoded(encryptedKeyBase64);
            return new TierPartitionState.EncryptedDekWithMetadata(
                    ByteBuffer.wrap(encryptedDataKey.keyMaterial()), Optional.empty());
        }
    }
}
