/*
 * Exercises MockInMemoryTierObjectStore: versioned puts, delete markers, deleting versions and
 * restoring by copy, the hooks that make calls throw, and dedicated-DEK mode, where an encrypted
 * segment's key is resolved through the store's SegmentDekResolver. Each test instance gets a
 * store named with a random UUID, which tearDown clears and closes. Objects are written to and
 * read back from one partition through ObjectMetadata built by the metadata helper.
 */
package kafka.tier.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import io.confluent.kafka.encryption.ByokKeyHolder;
import io.confluent.kafka.encryption.EncryptedDataKey;
import io.confluent.kafka.encryption.KeySha;
import io.confluent.kafka.storage.log.ResolvedDekInfo;
import io.confluent.kafka.storage.log.SegmentDekResolver;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.store.OpaqueData;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.TierSegmentUpload;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kafka.tier.exceptions.TierObjectStoreRetriableException;
import kafka.tier.store.encryption.GcsSingleTenantMetadata;
import kafka.tier.store.encryption.MockDedicatedTenantAwareEncryptionKeyManager;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.util.KafkaScheduler;
import org.junit.After;
import org.junit.Test;

public class MockInMemoryTierObjectStoreTest {
    /**
     * One partition with a random topic UUID is used by every test.
     */
    private static final TopicIdPartition PARTITION = new TopicIdPartition("payments", UUID.randomUUID(), 0);

    private final MockInMemoryTierObjectStore store =
        new MockInMemoryTierObjectStore(Time.SYSTEM, new MockInMemoryTierObjectStoreConfig("mock-" + UUID.randomUUID()));

    @After
    public void tearDown() {
        // Clears the store's objects before closing it.
        store.clearForClusterId();
        store.close();
    }

    @Test
    public void versionsDeleteMarkersAndRestoreByCopy() throws Exception {
        ObjectMetadata metadata = metadata(OpaqueData.ZEROED, Map.of());
        // Both puts use the same metadata and type, so they land on the same key and the second
        // adds a version.
        String key = store.putBuffer(metadata, bytes("first"), ObjectType.OFFSET_INDEX);
        store.putBuffer(metadata, bytes("second"), ObjectType.OFFSET_INDEX);
        List<VersionInformation> versions = store.listObject(store.keyPrefix(), true).get(key);
        assertEquals(2, versions.size());
        // Listed versions are newest first, so index 1 holds the first put.
        VersionInformation first = versions.get(1);
        assertEquals("second", read(store.getObjectStoreFragment(metadata, FragmentType.OFFSET_INDEX)));
        // Passing a version reads that version; the range arguments are null.
        assertEquals("first", read(store.getObjectStoreFragment(metadata, FragmentType.OFFSET_INDEX, null, null, first)));

        // Deleting adds a delete marker as the newest version, which hides the key from an
        // unversioned listing and makes a plain read throw.
        store.deleteSegment(metadata);
        assertFalse(store.listObject(store.keyPrefix(), false).containsKey(key));
        assertEquals("delete-marker", store.listObject(store.keyPrefix(), true).get(key).get(0).getVersionId());
        assertThrows(TierObjectStoreRetriableException.class,
            () -> store.getObjectStoreFragment(metadata, FragmentType.OFFSET_INDEX));

        store.restoreObjectByCopy(metadata, key, first);
        // The copy of first is now readable; the range 1 to 3 gives "ir", the characters at
        // positions 1 and 2 of "first".
        assertEquals("ir", read(store.getObjectStoreFragment(metadata, FragmentType.OFFSET_INDEX, 1L, 3L, null)));
        // Four versions: the restored copy, the marker, second and first.
        assertEquals(4, store.listObject(store.keyPrefix(), true).get(key).size());

        // Removes only the version with first's id.
        store.deleteVersions(List.of(new KeyAndVersion(key, first.getVersionId())));
        assertFalse(store.listObject(store.keyPrefix(), true).get(key).contains(first));

        // With every version gone, the key is neither listed nor found.
        List<KeyAndVersion> rest = store.listObject(store.keyPrefix(), true).get(key).stream()
            .map(version -> new KeyAndVersion(key, version.getVersionId())).collect(Collectors.toList());
        store.deleteVersions(rest);
        assertFalse(store.listObject(store.keyPrefix(), false).containsKey(key));
        assertFalse(store.objectExists(metadata, ObjectType.OFFSET_INDEX).exist);
    }

    @Test
    public void failureHooks() throws Exception {
        ObjectMetadata metadata = metadata(OpaqueData.ZEROED, Map.of());
        // The hook receives the method name; only putBuffer is made to fail, and the failed put
        // stores nothing.
        store.throwOnCondition = (method, objectMetadata, type) -> method.equals("putBuffer");
        assertThrows(TierObjectStoreRetriableException.class,
            () -> store.putBuffer(metadata, bytes("lost"), ObjectType.EPOCH_STATE));
        assertFalse(store.objectExists(metadata, ObjectType.EPOCH_STATE).exist);

        // A null hook means no failure.
        store.throwOnCondition = null;
        store.putBuffer(metadata, bytes("kept"), ObjectType.EPOCH_STATE);
        // Fails only fragment fetches of type EPOCH_STATE.
        store.throwOnFragmentFetchCondition = type -> type == FragmentType.EPOCH_STATE;
        assertThrows(TierObjectStoreRetriableException.class,
            () -> store.getObjectStoreFragment(metadata, FragmentType.EPOCH_STATE));
        store.throwOnListCondition = () -> true;
        assertThrows(TierObjectStoreRetriableException.class, () -> store.listObject(store.keyPrefix(), false));
    }

    /**
     * A combined, encrypted segment in dedicated-DEK mode: its key is resolved from the object's
     * metadata once, then from the resolver's cache.
     */
    @Test
    public void dedicatedDekModeResolvesTheSegmentKey() throws Exception {
        // Set before prepPutSegment and putSegment.
        store.setDedicatedDekMode(true);
        // The holder's key SHA goes into the object's opaque data below, which ties the object to
        // that key.
        ByokKeyHolder holder = store.prepPutSegment(PARTITION);
        File segment = file("segment-bytes");
        File offsetIdx = file("offsets");
        File timestampIdx = file("times");
        // Insertion order fixes the fragment order, and each size is its file's length.
        Map<FragmentType, Long> layout = new LinkedHashMap<>();
        layout.put(FragmentType.SEGMENT, segment.length());
        layout.put(FragmentType.OFFSET_INDEX, offsetIdx.length());
        layout.put(FragmentType.TIMESTAMP_INDEX, timestampIdx.length());
        ObjectMetadata metadata = metadata(new OpaqueData(holder.keySha.rawBytes()), layout);
        store.putSegment(new TierSegmentUpload<>(metadata, segment, offsetIdx, timestampIdx, Optional.empty(),
            Optional.empty(), Optional.empty()));
        // The offset index is found through the layout and reads back as "offsets".
        assertEquals("offsets", read(store.getObjectStoreFragment(metadata, FragmentType.OFFSET_INDEX)));

        SegmentDekResolver resolver = store.segmentDekResolver().get();
        // Nothing is cached before the first fetch.
        assertFalse(resolver.getCachedDekInfo(metadata).isPresent());
        ResolvedDekInfo resolved = resolver.fetchDekInfoAsync(metadata).get();
        // Reading the key moves the buffer's position to its limit.
        byte[] wrappedKey = new byte[resolved.encryptedDek().remaining()];
        resolved.encryptedDek().get(wrappedKey);
        // The mock key manager decrypts the wrapped key, and its SHA must match the one the key
        // holder was made with.
        try (MockDedicatedTenantAwareEncryptionKeyManager manager = new MockDedicatedTenantAwareEncryptionKeyManager(
                new GcsSingleTenantMetadata("keyId"), new KafkaScheduler(1), Time.SYSTEM, null)) {
            assertEquals(holder.keySha,
                KeySha.fromCleartextDataKey(manager.decryptKey(null, new EncryptedDataKey(wrappedKey), null)));
        }
        // flip moves the position back to 0 over the same bytes, so the buffer compares equal to
        // the cached one.
        assertEquals(resolved.encryptedDek().flip(), resolver.getCachedDekInfo(metadata).get().encryptedDek());
        // The cached lookup made no second async fetch.
        assertEquals(1, store.dedicatedResolverAsyncFetchCount());
    }

    private static ObjectMetadata metadata(OpaqueData opaqueData, Map<FragmentType, Long> layout) {
        return new ObjectMetadata(PARTITION, UUID.randomUUID(), false, false, true, opaqueData, layout);
    }

    private static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    private static File file(String text) throws IOException {
        // Deleted when the JVM exits.
        File file = File.createTempFile("mock-store", ".part");
        file.deleteOnExit();
        // The file's length is the text's byte count, which the layout uses.
        return Files.writeString(file.toPath(), text).toFile();
    }

    private static String read(TierObjectStoreResponse response) throws IOException {
        // Closes the response after reading it.
        try (response) {
            return new String(response.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
