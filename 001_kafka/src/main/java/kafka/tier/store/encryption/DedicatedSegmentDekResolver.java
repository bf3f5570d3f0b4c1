/*
 * Resolves the data key for a tiered segment object from a key hash stored in the object's opaque
 * metadata. getCachedDekInfo only consults the cache. fetchDekInfoAsync runs the full resolution
 * inside the supplied async wrapper: it fetches the encrypted key through the refiller from the
 * segment's blob, decrypts it with the tenant key manager, and checks its hash against the one in
 * metadata before caching. A key whose hash does not match is therefore never stored. Both methods
 * share one ResolvedDekCache keyed by that hash.
 */
package kafka.tier.store.encryption;

import com.google.cloud.storage.BlobId;

import io.confluent.kafka.encryption.CleartextDataKey;
import io.confluent.kafka.encryption.EncryptedDataKey;
import io.confluent.kafka.encryption.KeySha;
import io.confluent.kafka.encryption.TenantAwareEncryptionKeyManager;
import io.confluent.kafka.storage.log.ResolvedDekInfo;
import io.confluent.kafka.storage.log.SegmentDekResolver;
import io.confluent.kafka.storage.tier.state.TierPartitionState;
import io.confluent.kafka.storage.tier.store.OpaqueData;
import io.confluent.kafka.storage.tier.store.objects.FragmentLocation;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import kafka.tier.exceptions.TierObjectStoreFatalException;

/**
 * Resolves encrypted DEKs for segments using the per-(tenant, partition, segment) DEK path
 * (the "dedicated" scheme). The encrypted DEK is obtained through the refiller from the
 * segment object's blob.
 */
public final class DedicatedSegmentDekResolver implements SegmentDekResolver {

    private final TenantAwareEncryptionKeyManager manager;
    private final EncryptionKeyCacheRefiller<BlobId> refiller;
    private final String bucket;
    private final String keyPrefix;
    /**
     * Receives the whole resolution as a Callable and returns the future handed back to callers;
     * how and where it executes is up to the function given to the constructor.
     */
    private final Function<Callable<ResolvedDekInfo>, CompletableFuture<ResolvedDekInfo>> asyncWrapper;
    private final ResolvedDekCache dekCache;

    public DedicatedSegmentDekResolver(
            TenantAwareEncryptionKeyManager manager,
            EncryptionKeyCacheRefiller<BlobId> refiller,
            String bucket,
            String keyPrefix,
            Function<Callable<ResolvedDekInfo>, CompletableFuture<ResolvedDekInfo>> asyncWrapper
    ) {
        this.manager = manager;
        this.refiller = refiller;
        this.bucket = bucket;
        this.keyPrefix = keyPrefix;
        this.asyncWrapper = asyncWrapper;
        // Each resolver instance builds its own cache, sized at the class default of 1024 entries.
        this.dekCache = new ResolvedDekCache(ResolvedDekCache.DEFAULT_MAX_CACHE_SIZE);
    }

    @Override
    public Optional<ResolvedDekInfo> getCachedDekInfo(ObjectStoreMetadata objectMetadata) {
        OpaqueData opaqueData = objectMetadata.opaqueData();
        // Without opaque data there is no hash to look up, so the synchronous path returns empty
        // where the async path throws.
        if (opaqueData == null || opaqueData.isEmpty()) {
            return Optional.empty();
        }
        // The opaque bytes are read as the raw KeySha, the same conversion fetchDekInfoAsync uses,
        // so both paths hit the same cache key.
        KeySha keySha = KeySha.fromRawBytes(opaqueData.intoByteArray());
        return dekCache.get(keySha);
    }

    @Override
    public CompletableFuture<ResolvedDekInfo> fetchDekInfoAsync(ObjectStoreMetadata objectMetadata) {
        return asyncWrapper.apply(() -> {
            // The type check and every failure below happen inside the Callable, so they are
            // raised wherever the wrapper runs it rather than at this call.
            ObjectMetadata metadata = asObjectMetadata(objectMetadata);
            OpaqueData opaqueData = metadata.opaqueData();

            if (opaqueData == null || opaqueData.isEmpty()) {
                throw new TierObjectStoreFatalException(
                    "Cannot resolve DEK: object metadata carries no keySha (opaqueData) for "
                        + metadata);
            }

            KeySha keySha = KeySha.fromRawBytes(opaqueData.intoByteArray());

            // Checked again inside the task because another resolution may have filled the entry
            // since the caller's miss; concurrent misses for one hash each run the full path, and
            // the later put replaces the earlier entry.
            Optional<ResolvedDekInfo> alreadyCached = dekCache.get(keySha);
            if (alreadyCached.isPresent()) {
                return alreadyCached.get();
            }

            // The tenant comes from the topic name and is reused for the refiller lookup, the
            // decryption and the tenant metadata path.
            String logicalClusterId =
                manager.maybeGetLogicalClusterId(metadata.topicIdPartition().topic());

            // The encrypted key is read from the segment object itself, so its path is built from
            // keyPrefix and the SEGMENT fragment type inside the configured bucket; without that
            // location resolution stops.
            BlobId segmentBlobId = metadata
                .toFragmentLocation(keyPrefix, FragmentType.SEGMENT)
                .map(location -> BlobId.of(bucket, location.objectPath()))
                .orElseThrow(() -> new TierObjectStoreFatalException(
                    "Segment fragment location missing while resolving DEK for " + metadata));

            TierPartitionState.EncryptedDekWithMetadata edekWithMetadata =
                refiller.get(
                    logicalClusterId,
                    metadata.topicIdPartition(),
                    metadata.objectId(),
                    Optional.of(segmentBlobId));

            if (edekWithMetadata == null) {
                throw new TierObjectStoreFatalException(
                    String.format("[%s] Could not obtain segment metadata to resolve DEK for "
                        + "KeySha %s", logicalClusterId, keySha));
            }

            ByteBuffer encryptedDekBuffer = edekWithMetadata.encryptedDek();
            // Copies exactly the bytes between position and limit into a fresh array that is both
            // cached and wrapped for the result.
            byte[] encryptedDekBytes = new byte[encryptedDekBuffer.remaining()];
            // duplicate() so the caller's buffer position is not mutated by the read.
            encryptedDekBuffer.duplicate().get(encryptedDekBytes);

            EncryptedDataKey encryptedDataKey = new EncryptedDataKey(encryptedDekBytes);
            // No hierarchical DEK entries are needed for this scheme, so null is passed.
            CleartextDataKey cleartextDataKey =
                manager.decryptKey(logicalClusterId, encryptedDataKey, null);
            // Recomputing the hash from the decrypted key shows the key read from the segment blob
            // is the one the object's metadata names.
            KeySha derivedKeySha = KeySha.fromCleartextDataKey(cleartextDataKey);

            // Throwing here, before the put, keeps a mismatched key out of the cache.
            if (!derivedKeySha.equals(keySha)) {
                throw new TierObjectStoreFatalException(
                    String.format("[%s] KeySha of key material restored from object metadata %s "
                        + "does not match KeySha provided via OpaqueData %s",
                        logicalClusterId, derivedKeySha, keySha));
            }

            String pathToTenantMetadata = manager.getTenantMetadataObjectStorePath(logicalClusterId);
            // The cache keeps its own copy, so a caller mutating the returned buffer can't
            // corrupt subsequent cache hits.
            dekCache.put(keySha, encryptedDekBytes, logicalClusterId, pathToTenantMetadata);
            return new ResolvedDekInfo(ByteBuffer.wrap(encryptedDekBytes), logicalClusterId,
                pathToTenantMetadata);
        });
    }

    /**
     * The resolution needs ObjectMetadata's topic partition, object id and fragment location; any
     * other ObjectStoreMetadata implementation is rejected with IllegalStateException.
     */
    private ObjectMetadata asObjectMetadata(ObjectStoreMetadata objectMetadata) {
        if (!(objectMetadata instanceof ObjectMetadata)) {
            throw new IllegalStateException(
                "Expected an ObjectMetadata instance while resolving DEK, but received: "
                    + objectMetadata.getClass());
        }
        return (ObjectMetadata) objectMetadata;
    }
}
