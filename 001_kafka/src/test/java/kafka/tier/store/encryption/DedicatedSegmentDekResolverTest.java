/*
 * Tests DedicatedSegmentDekResolver and ResolvedDekCache using an AwsTenantAwareEncryptionManager
 * built from a config that sets only bucket, prefix, region and the SSE key name. Each test builds
 * segment metadata whose opaque data carries a key's KeySha. resolver() wires in a refiller lambda
 * that records each blob ID it is asked for in refills and returns the stored key's wrapped
 * material. It also supplies an executor that runs the callable inline, so every future is already
 * complete when get is called.
 */
package kafka.tier.store.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.cloud.storage.BlobId;

import io.confluent.kafka.encryption.DataEncryptionKeyHolder;
import io.confluent.kafka.encryption.KeySha;
import io.confluent.kafka.storage.log.ResolvedDekInfo;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.state.TierPartitionState.EncryptedDekWithMetadata;
import io.confluent.kafka.storage.tier.store.OpaqueData;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.store.S3TierObjectStoreConfig;
import kafka.tier.store.TierObjectStoreUtils;

import org.apache.kafka.common.utils.Time;
import org.junit.Test;

/**
 * The resolver over the S3 store's KMS-backed key manager: a tenant's wrapped segment key is found
 * through the refiller, unwrapped and checked against the segment's KeySha, then cached. The topic
 * names its tenant, so the manager needs no multi-tenant metadata.
 */
public class DedicatedSegmentDekResolverTest {
    /**
     * The topic name starts with the tenant ID lkc-7x1, which the first test expects the resolver
     * to report.
     */
    private static final TopicIdPartition PARTITION = new TopicIdPartition("lkc-7x1_orders", UUID.randomUUID(), 2);

    private final S3TierObjectStoreConfig config = kmsConfig();
    private final AwsTenantAwareEncryptionManager<Void> manager =
        new AwsTenantAwareEncryptionManager<>(null, config, null, Time.SYSTEM, null);
    /**
     * JUnit 4 creates a new instance for each test, so each test starts with an empty list.
     */
    private final List<BlobId> refills = new ArrayList<>();

    @Test
    public void resolvesOnceThenHitsTheCache() throws Exception {
        DataEncryptionKeyHolder key = manager.generateKey("lkc-7x1");
        ObjectMetadata segment = segment(key.keySha);
        DedicatedSegmentDekResolver resolver = resolver(key);

        // Nothing is cached before the first fetch.
        assertFalse(resolver.getCachedDekInfo(segment).isPresent());
        ResolvedDekInfo resolved = resolver.fetchDekInfoAsync(segment).get();
        assertEquals(ByteBuffer.wrap(key.encryptedDataKey.keyMaterial()), resolved.encryptedDek());
        assertEquals("lkc-7x1", resolved.tenantId());
        assertEquals(manager.getTenantMetadataObjectStorePath("lkc-7x1"), resolved.pathToTenantMetadata());
        // The refiller is asked once, for the segment object's key under prefix "tier" in bucket
        // "bucket".
        assertEquals(List.of(BlobId.of("bucket", TierObjectStoreUtils.keyPath("tier", segment, ObjectType.SEGMENT))),
            refills);

        // The second fetch returns an equal result from the cache; the refill count stays at 1.
        assertEquals(resolved, resolver.fetchDekInfoAsync(segment).get());
        assertEquals(resolved, resolver.getCachedDekInfo(segment).get());
        assertEquals(1, refills.size());
    }

    @Test
    public void keyShaMismatchFailsAndIsNotCached() {
        DataEncryptionKeyHolder stored = manager.generateKey("lkc-7x1");
        // The segment carries the KeySha of a second key, while the refiller returns the first
        // key's material, so the unwrapped key cannot match.
        ObjectMetadata segment = segment(manager.generateKey("lkc-7x1").keySha);
        DedicatedSegmentDekResolver resolver = resolver(stored);

        ExecutionException failure = assertThrows(ExecutionException.class, () -> resolver.fetchDekInfoAsync(segment).get());
        // Because get wraps the resolver's failure, the fatal store exception is checked as the
        // cause.
        assertTrue(failure.getCause() instanceof TierObjectStoreFatalException);
        assertFalse(resolver.getCachedDekInfo(segment).isPresent());
    }

    @Test
    public void cacheEvictsTheLeastRecentlyUsedAndHandsOutCopies() {
        // Capacity 2: a third put must evict one entry.
        ResolvedDekCache cache = new ResolvedDekCache(2);
        KeySha a = KeySha.fromRawBytes(new byte[] {'a'});
        KeySha b = KeySha.fromRawBytes(new byte[] {'b'});
        KeySha c = KeySha.fromRawBytes(new byte[] {'c'});
        cache.put(a, new byte[] {1}, "lkc-a", null);
        cache.put(b, new byte[] {2}, "lkc-b", null);
        // This get makes a the most recently used entry and writes 9 into the returned buffer; the
        // later check that a still holds 1 shows get hands out copies.
        cache.get(a).get().encryptedDek().put(0, (byte) 9);
        // Putting c exceeds the capacity of 2, so b, now the least recently used entry, is
        // evicted.
        cache.put(c, new byte[] {3}, "lkc-c", null);
        assertFalse(cache.get(b).isPresent());
        assertEquals(ByteBuffer.wrap(new byte[] {1}), cache.get(a).get().encryptedDek());
        assertTrue(cache.get(c).isPresent());
    }

    private DedicatedSegmentDekResolver resolver(DataEncryptionKeyHolder storedKey) {
        EncryptionKeyCacheRefiller<BlobId> refiller = (logicalClusterId, partition, objectId, blobId) -> {
            refills.add(blobId.get());
            return new EncryptedDekWithMetadata(ByteBuffer.wrap(storedKey.encryptedDataKey.keyMaterial()), Optional.empty());
        };
        // The executor runs the callable on the calling thread and turns a thrown exception into a
        // failed future.
        return new DedicatedSegmentDekResolver(manager, refiller, "bucket", "tier", callable -> {
            try {
                return CompletableFuture.completedFuture(callable.call());
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        });
    }

    private static ObjectMetadata segment(KeySha keySha) {
        // The opaque data holds the raw KeySha bytes that the resolver compares against the
        // unwrapped key.
        return new ObjectMetadata(PARTITION, UUID.randomUUID(), false, false, false, new OpaqueData(keySha.rawBytes()),
            Map.of());
    }

    private static S3TierObjectStoreConfig kmsConfig() {
        S3TierObjectStoreConfig config = new S3TierObjectStoreConfig(Optional.empty(), Optional.empty(), "bucket", "tier",
            "us-west-2");
        // This key name is the only encryption setting the manager is given.
        config.s3SseCustomerEncryptionKey = "tenant-data-keys";
        return config;
    }
}
