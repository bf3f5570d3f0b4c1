/*
 * Base class of the tier object stores. Subclasses implement the blocking list, get, put, restore,
 * delete, existence and health calls, and this class turns fragment reads into object reads. A
 * fragment read asks the metadata, through fragmentLocation and keyPrefix(), for the object type
 * and byte range that hold the fragment, then calls getObject with them. Each async form hands its
 * blocking counterpart to asyncFutureWrapper, which runs it on a pool of daemon threads owned by
 * the store. close shuts that pool down, after which no async call can be scheduled.
 */
package kafka.tier.store;

import io.confluent.kafka.encryption.ByokKeyHolder;
import io.confluent.kafka.encryption.TenantAwareEncryptionKeyManager;
import io.confluent.kafka.storage.log.SegmentDekResolver;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.store.objects.FragmentLocation;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.TierSegmentUpload;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kafka.server.ReplicaManager;

import org.apache.kafka.common.utils.internals.KafkaThread;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;

/**
 * The store of tiered segments and snapshots. Reads name a fragment; the store finds the object
 * and byte range that hold it. Each operation also has an async form, which by default runs the
 * blocking one on the store's own threads.
 */
public abstract class TierObjectStore implements AutoCloseable {
    public enum Backend { S3, Mock }

    /**
     * An immutable list that getObjectTypesPerSegment returns as is; the combined
     * SEGMENT_WITH_METADATA type is not in it.
     */
    private static final List<ObjectType> OBJECT_TYPES_PER_SEGMENT = List.of(ObjectType.SEGMENT,
        ObjectType.OFFSET_INDEX, ObjectType.TIMESTAMP_INDEX, ObjectType.TRANSACTION_INDEX,
        ObjectType.PRODUCER_STATE, ObjectType.EPOCH_STATE);

    /**
     * A cached pool starts a new thread whenever none is idle, so the number of concurrent async
     * calls has no bound, and it reuses idle threads. Its daemon threads don't keep the JVM alive.
     */
    private final ExecutorService executor =
        Executors.newCachedThreadPool(runnable -> KafkaThread.daemon("tier-object-store-async", runnable));

    public abstract String keyPrefix();

    public abstract Backend getBackend();

    public abstract Map<String, List<VersionInformation>> listObject(String keyPrefix, boolean getVersionInfo);

    public CompletableFuture<Map<String, List<VersionInformation>>> listObjectAsync(String keyPrefix,
                                                                                  boolean getVersionInfo) {
        // Like every async form here, it only schedules the blocking call, so errors arrive
        // through the future and not as a throw.
        return asyncFutureWrapper(() -> listObject(keyPrefix, getVersionInfo));
    }

    /** Reads [byteOffsetStart, byteOffsetEndExclusive) of the object; null offsets read to its ends. */
    protected abstract TierObjectStoreResponse getObject(ObjectStoreMetadata objectMetadata, ObjectType objectType,
                                                         Long byteOffsetStart, Long byteOffsetEndExclusive,
                                                         VersionInformation versionInformation);

    protected CompletableFuture<TierObjectStoreResponse> getObjectAsync(ObjectStoreMetadata objectMetadata,
                                                                        ObjectType objectType,
                                                                        Long byteOffsetStart,
                                                                        Long byteOffsetEndExclusive,
                                                                        VersionInformation versionInformation) {
        // Callers reach it through getObjectStoreFragmentAsync, which supplies the fragment's
        // absolute range.
        return asyncFutureWrapper(() ->
            getObject(objectMetadata, objectType, byteOffsetStart, byteOffsetEndExclusive, versionInformation));
    }

    /**
     * Reads a fragment, or the range [relativeByteOffsetStart, relativeByteOffsetEndExclusive) of
     * it; null offsets read to the fragment's ends.
     */
    public TierObjectStoreResponse getObjectStoreFragment(ObjectStoreMetadata objectMetadata,
                                                          FragmentType fragmentType,
                                                          Long relativeByteOffsetStart,
                                                          Long relativeByteOffsetEndExclusive,
                                                          VersionInformation versionInformation) throws IOException {
        // Throws IllegalArgumentException before any store call when the metadata has no such
        // fragment.
        FragmentLocation location = fragmentLocation(objectMetadata, fragmentType);
        // Relative offsets are shifted by the fragment's start, which counts as 0 when that start
        // is null. For example, a fragment at [100, 600) read with relative [10, 50) becomes
        // getObject with 100 + 10 and 100 + 50, which is [110, 150).
        long base = location.byteOffsetStart() == null ? 0L : location.byteOffsetStart();
        Long start = location.byteOffsetStart();
        Long end = location.byteOffsetEndExclusive();
        // A relative bound left null keeps the fragment's own bound, so relative [10, null) on
        // that fragment reads [110, 600).
        if (relativeByteOffsetStart != null) {
            start = base + relativeByteOffsetStart;
        }
        if (relativeByteOffsetEndExclusive != null) {
            end = base + relativeByteOffsetEndExclusive;
        }
        return getObject(objectMetadata, location.objectType(), start, end, versionInformation);
    }

    public TierObjectStoreResponse getObjectStoreFragment(ObjectStoreMetadata objectMetadata,
                                                          FragmentType fragmentType) throws IOException {
        // Reads the whole fragment and passes no version.
        return getObjectStoreFragment(objectMetadata, fragmentType, null, null, null);
    }

    public CompletableFuture<TierObjectStoreResponse> getObjectStoreFragmentAsync(ObjectStoreMetadata objectMetadata,
                                                                                  FragmentType fragmentType) {
        // Unlike the blocking form, this takes no relative range or version: it reads the whole
        // fragment with a null version. The fragment lookup runs on the caller's thread, so an
        // unknown fragment throws here instead of failing the future.
        FragmentLocation location = fragmentLocation(objectMetadata, fragmentType);
        return getObjectAsync(objectMetadata, location.objectType(), location.byteOffsetStart(),
            location.byteOffsetEndExclusive(), null);
    }

    /** Reads a whole snapshot fragment; estimatedBufferSize is a hint of its size. */
    public abstract ByteBuffer getSnapshot(ObjectStoreMetadata metadata, FragmentType fragmentType,
                                           int estimatedBufferSize);

    public CompletableFuture<ByteBuffer> getSnapshotAsync(ObjectStoreMetadata metadata, FragmentType fragmentType,
                                                          int estimatedBufferSize) {
        return asyncFutureWrapper(() -> getSnapshot(metadata, fragmentType, estimatedBufferSize));
    }

    /** Chooses the key of the partition's next segment upload; null when uploads are not encrypted. */
    public abstract ByokKeyHolder prepPutSegment(TopicIdPartition topicIdPartition) throws IOException;

    public abstract void putSegment(TierSegmentUpload<?> tierSegmentUpload) throws IOException;

    public CompletableFuture<Void> putSegmentAsync(TierSegmentUpload<?> tierSegmentUpload) {
        // The Void async forms run the blocking call only for its effect and complete the future
        // with null.
        return asyncFutureWrapper(() -> {
            putSegment(tierSegmentUpload);
            return null;
        });
    }

    /** Stores the file and returns its key. */
    public abstract String putObject(ObjectStoreMetadata objectMetadata, File file, ObjectType objectType);

    public CompletableFuture<String> putObjectAsync(ObjectStoreMetadata objectMetadata, File file,
                                                    ObjectType objectType) {
        return asyncFutureWrapper(() -> putObject(objectMetadata, file, objectType));
    }

    /** Stores the buffer's bytes and returns their key. */
    public abstract String putBuffer(ObjectStoreMetadata objectMetadata, ByteBuffer buffer, ObjectType objectType);

    public CompletableFuture<String> putBufferAsync(ObjectStoreMetadata objectMetadata, ByteBuffer buffer,
                                                    ObjectType objectType) {
        return asyncFutureWrapper(() -> putBuffer(objectMetadata, buffer, objectType));
    }

    /** Makes a copy of lastLiveVersion the key's latest version. */
    public abstract void restoreObjectByCopy(ObjectMetadata objectMetadata, String key,
                                             VersionInformation lastLiveVersion);

    public CompletableFuture<Void> restoreObjectByCopyAsync(ObjectMetadata objectMetadata, String key,
                                                            VersionInformation lastLiveVersion) {
        return asyncFutureWrapper(() -> {
            restoreObjectByCopy(objectMetadata, key, lastLiveVersion);
            return null;
        });
    }

    public abstract void deleteSegment(ObjectMetadata objectMetadata);

    public CompletableFuture<Void> deleteSegmentAsync(ObjectMetadata objectMetadata) {
        return asyncFutureWrapper(() -> {
            deleteSegment(objectMetadata);
            return null;
        });
    }

    public abstract TierObjectAttribute objectExists(ObjectStoreMetadata objectMetadata, ObjectType objectType);

    public CompletableFuture<TierObjectAttribute> objectExistsAsync(ObjectStoreMetadata objectMetadata,
                                                                    ObjectType objectType) {
        return asyncFutureWrapper(() -> objectExists(objectMetadata, objectType));
    }

    public abstract void deleteVersions(List<KeyAndVersion> keys);

    public CompletableFuture<Void> deleteVersionsAsync(List<KeyAndVersion> keys) {
        return asyncFutureWrapper(() -> {
            deleteVersions(keys);
            return null;
        });
    }

    public abstract BucketHealthResult checkBucketHealth();

    public abstract void initEncryptionKeyManager(MultiTenantMetadata multiTenantMetadata,
                                                  ReplicaManager replicaManager);

    public abstract Optional<TenantAwareEncryptionKeyManager> encryptionKeyManager();

    public Optional<SegmentDekResolver> segmentDekResolver() {
        // Stores have no segment key resolver unless a subclass overrides this.
        return Optional.empty();
    }

    /** The objects a segment stored one object per part may have. */
    public static List<ObjectType> getObjectTypesPerSegment() {
        return OBJECT_TYPES_PER_SEGMENT;
    }

    /** Runs the callable on the store's threads; the future completes with its result or failure. */
    protected <T> CompletableFuture<T> asyncFutureWrapper(Callable<T> callable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // After close the executor rejects the task, so this call throws
        // RejectedExecutionException to the caller instead of returning a future.
        executor.execute(() -> {
            try {
                // Catching Throwable makes every failure, including errors and the store's
                // retriable or fatal exceptions, complete the future exceptionally instead of
                // being lost on the pool thread.
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    private FragmentLocation fragmentLocation(ObjectStoreMetadata objectMetadata, FragmentType fragmentType) {
        // The metadata computes the location under this store's keyPrefix(). An empty result
        // becomes an IllegalArgumentException that names the fragment type and the metadata.
        return objectMetadata.toFragmentLocation(keyPrefix(), fragmentType).orElseThrow(() ->
            new IllegalArgumentException("No " + fragmentType + " fragment is stored for " + objectMetadata));
    }

    @Override
    public void close() {
        // shutdownNow interrupts running calls and accepts no new ones. A future whose call never
        // returns stays uncompleted.
        executor.shutdownNow();
    }
}
