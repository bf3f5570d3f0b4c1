/*
 * Supplies tenant keys for encrypted tier objects. On read, maybeGetEncryptionKeyForObject turns
 * the KeySha in an object's opaque data into a cleartext key, taken from the manager or by
 * decrypting a wrapped key that the refiller finds. On upload, a new key is generated per
 * partition and later fetched back from the manager by its KeySha. Failures surface as fatal or
 * retriable store exceptions.
 */
package kafka.tier.store;

import io.confluent.kafka.encryption.ByokKeyHolder;
import io.confluent.kafka.encryption.CleartextDataKey;
import io.confluent.kafka.encryption.DataEncryptionKeyHolder;
import io.confluent.kafka.encryption.EncryptedDataKey;
import io.confluent.kafka.encryption.KeySha;
import io.confluent.kafka.encryption.TenantAwareEncryptionKeyManager;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.state.TierPartitionState;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

import java.nio.ByteBuffer;
import java.util.Optional;

import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.exceptions.TierObjectStoreRetriableException;
import kafka.tier.store.encryption.EncryptionKeyCacheRefiller;

import org.slf4j.Logger;

/**
 * Bring-your-own-key rules of the stores: a segment whose OpaqueData carries a KeySha is encrypted
 * with that key, which the tenant-aware key manager holds or restores. Only the segment, or the
 * combined object holding it, is encrypted.
 */
public final class TierObjectStoreByokUtils {
    private TierObjectStoreByokUtils() {
    }

    /**
     * The key that encrypts the object, or null when it is not encrypted. A key the manager doesn't
     * hold is restored from its wrapped form, which the refiller finds, and checked against the KeySha.
     */
    public static <T> CleartextDataKey maybeGetEncryptionKeyForObject(String key, ObjectType objectType,
            ObjectStoreMetadata objectMetadata, Optional<T> objectSpecificMetadata,
            Optional<TenantAwareEncryptionKeyManager> encryptionKeyManagerOpt,
            Optional<EncryptionKeyCacheRefiller<T>> refillerOpt, Logger log) {
        // Returns null, so the object is read unencrypted, when there is no key manager, the
        // opaque data is empty, or the type is neither SEGMENT nor SEGMENT_WITH_METADATA. For
        // example, an OFFSET_INDEX read never needs a key.
        if (encryptionKeyManagerOpt.isEmpty() || objectMetadata.opaqueData().isEmpty()
            || (objectType != ObjectType.SEGMENT && objectType != ObjectType.SEGMENT_WITH_METADATA)) {
            return null;
        }
        // Only ObjectMetadata gives the topic partition and object id that the lookup and the
        // refiller need, so other metadata with opaque data is an error.
        if (!(objectMetadata instanceof ObjectMetadata)) {
            throw new IllegalStateException("Expected ObjectMetadata for encrypted object " + key + ", got "
                + objectMetadata.getClass());
        }
        ObjectMetadata metadata = (ObjectMetadata) objectMetadata;
        TenantAwareEncryptionKeyManager manager = encryptionKeyManagerOpt.get();
        KeySha keySha = KeySha.fromRawBytes(metadata.opaqueData().intoByteArray());
        String logicalClusterId = manager.maybeGetLogicalClusterId(metadata.topicIdPartition().topic());
        DataEncryptionKeyHolder holder = manager.key(logicalClusterId, keySha);
        // A holder found in the manager ends the lookup; only a miss goes on to the refiller and
        // decryption.
        if (holder != null) {
            return holder.cleartextDataKey;
        }
        TierPartitionState.EncryptedDekWithMetadata encryptedDek = refillerOpt.map(refiller -> refiller.get(
            logicalClusterId, metadata.topicIdPartition(), metadata.objectId(), objectSpecificMetadata)).orElse(null);
        // With no refiller, or when the refiller finds nothing, encryptedDek is null and the read
        // fails fatally.
        if (encryptedDek == null) {
            throw new TierObjectStoreFatalException(String.format("[%s] No data encryption key with KeySha %s "
                + "for object %s", logicalClusterId, keySha, key));
        }
        // Copies the wrapped key through a duplicate, which leaves the source buffer's position
        // unchanged.
        ByteBuffer buffer = encryptedDek.encryptedDek().duplicate();
        byte[] encryptedKey = new byte[buffer.remaining()];
        buffer.get(encryptedKey);
        EncryptedDataKey encryptedDataKey = new EncryptedDataKey(encryptedKey);
        DataEncryptionKeyHolder restored = new DataEncryptionKeyHolder(
            manager.decryptKey(logicalClusterId, encryptedDataKey, null), encryptedDataKey);
        // The decrypted key's KeySha must equal the one the object names; a mismatch is fatal
        // instead of decrypting the object with another key.
        if (!restored.keySha.equals(keySha)) {
            throw new TierObjectStoreFatalException(String.format("[%s] KeySha %s of the restored key does not "
                + "match KeySha %s of object %s", logicalClusterId, restored.keySha, keySha, key));
        }
        log.debug("Restored data encryption key {} for {}", keySha, key);
        // Registers the restored key with the manager, then returns the cleartext key of the
        // holder that register gives back, not of restored itself.
        return manager.register(logicalClusterId, restored).cleartextDataKey;
    }

    /** A new key for the partition's next segment, or null when there is no key manager. */
    public static ByokKeyHolder getByokKeyHolderForTopicIdPartition(TopicIdPartition topicIdPartition,
            Optional<TenantAwareEncryptionKeyManager> encryptionKeyManagerOpt, Logger log) {
        if (encryptionKeyManagerOpt.isEmpty()) {
            return null;
        }
        TenantAwareEncryptionKeyManager manager = encryptionKeyManagerOpt.get();
        try {
            DataEncryptionKeyHolder holder =
                manager.generateKey(manager.maybeGetLogicalClusterId(topicIdPartition.topic()));
            log.debug("Generated data encryption key {} for {}", holder.keySha, topicIdPartition);
            return new ByokKeyHolder(holder.keySha, holder);
        } catch (RuntimeException e) {
            throw new TierObjectStoreRetriableException("Failed to generate a data encryption key for "
                + topicIdPartition, e);
        }
    }

    public static boolean shouldUploadEncrypted(ObjectMetadata objectMetadata, String key,
                                                Optional<TenantAwareEncryptionKeyManager> encryptionKeyManagerOpt) {
        // Unlike the read path, the object type is not checked here: any object is uploaded
        // encrypted when a manager exists and its opaque data is non-empty.
        return encryptionKeyManagerOpt.isPresent() && !objectMetadata.opaqueData().isEmpty();
    }

    /** The key, held by the manager since prepPutSegment, that the segment is uploaded with. */
    public static DataEncryptionKeyHolder generateEncryptionKeyForObject(TopicIdPartition topicIdPartition,
            KeySha keySha, TenantAwareEncryptionKeyManager manager) {
        DataEncryptionKeyHolder holder =
            manager.key(manager.maybeGetLogicalClusterId(topicIdPartition.topic()), keySha);
        // A key the manager does not hold is thrown as fatal, not retriable.
        if (holder == null) {
            throw new TierObjectStoreFatalException("No data encryption key with KeySha " + keySha + " for "
                + topicIdPartition);
        }
        return holder;
    }
}
