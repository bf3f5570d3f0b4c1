package io.confluent.kafka.encryption;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data encryption keys (DEKs) per tenant. A new DEK is random; the key management service wraps it
 * for the tenant, and the wrapped form is stored beside the data so that the key can be restored
 * later by unwrapping it. Restored and generated keys are kept in memory by tenant and KeySha.
 */
public abstract class TenantAwareEncryptionKeyManager implements AutoCloseable {
    /** Object metadata entry holding the base64 wrapped DEK. */
    public static final String ENCRYPTED_DATA_KEY_METADATA = "ioconfluentbase64encrypteddatakey";
    private static final List<String> LEGACY_ENCRYPTED_DATA_KEY_METADATA =
        List.of("ioConfluentBase64EncryptedDataKey", "io.confluent/base64-encrypted-data-key");
    private static final int DATA_KEY_BYTES = 32;

    private record TenantKeySha(String logicalClusterId, KeySha keySha) { }

    private final Map<TenantKeySha, DataEncryptionKeyHolder> keys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The tenant owning the topic, or null when the topic belongs to no tenant. */
    public abstract String maybeGetLogicalClusterId(String topic);

    /** Wraps a DEK with the tenant's key in the key management service. */
    protected abstract byte[] wrapKey(String logicalClusterId, byte[] cleartextKey);

    /** Unwraps a DEK that wrapKey produced for the same tenant. */
    protected abstract byte[] unwrapKey(String logicalClusterId, byte[] encryptedKey);

    /** The SSE-C algorithm of the keys, also the JCA name of their material (AES, 256 bits). */
    public String getKeyManagementClientEncryptionAlgorithm() {
        return "AES256";
    }

    public DataEncryptionKeyHolder generateKey(String logicalClusterId) {
        byte[] material = new byte[DATA_KEY_BYTES];
        random.nextBytes(material);
        return register(logicalClusterId, new DataEncryptionKeyHolder(new CleartextDataKey(material),
            new EncryptedDataKey(wrapKey(logicalClusterId, material))));
    }

    /** A key this manager generated or restored for the tenant, or null. */
    public DataEncryptionKeyHolder key(String logicalClusterId, KeySha keySha) {
        return keys.get(new TenantKeySha(logicalClusterId, keySha));
    }

    public DataEncryptionKeyHolder register(String logicalClusterId, DataEncryptionKeyHolder holder) {
        keys.put(new TenantKeySha(logicalClusterId, holder.keySha), holder);
        return holder;
    }

    /** Restores the key whose wrapped form keyToObjectMetadata stored in an object's metadata. */
    public DataEncryptionKeyHolder registerKeyFromObjectMetadata(String logicalClusterId,
                                                                 Map<String, String> objectMetadata) {
        String encryptedKey = getKeyWithFallbackToLegacy(objectMetadata, ENCRYPTED_DATA_KEY_METADATA,
            LEGACY_ENCRYPTED_DATA_KEY_METADATA);
        if (encryptedKey == null) {
            throw new IllegalStateException("Object metadata holds no encrypted data key");
        }
        EncryptedDataKey encryptedDataKey = EncryptedDataKey.fromBase64Encoded(encryptedKey);
        return register(logicalClusterId,
            new DataEncryptionKeyHolder(decryptKey(logicalClusterId, encryptedDataKey, null), encryptedDataKey));
    }

    public HashMap<String, String> keyToObjectMetadata(DataEncryptionKeyHolder holder) {
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put(ENCRYPTED_DATA_KEY_METADATA, holder.encryptedDataKey.toBase64Encoded());
        return metadata;
    }

    /**
     * Unwraps a DEK through the key management service. Keys here are wrapped directly by the
     * tenant's key, so there are no intermediate (hierarchical) key entries to pass; callers give null.
     */
    public CleartextDataKey decryptKey(String logicalClusterId, EncryptedDataKey encryptedDataKey,
                                       Map<String, String> hierarchicalKeyEntries) {
        return new CleartextDataKey(unwrapKey(logicalClusterId, encryptedDataKey.keyMaterial()));
    }

    /** Object store path of the tenant's metadata, handed to readers with the tenant's keys. */
    public String getTenantMetadataObjectStorePath(String logicalClusterId) {
        return logicalClusterId == null ? null : "tenant-metadata/" + logicalClusterId;
    }

    /** The value under key, else under the first of legacyKeys present, else null. */
    public static String getKeyWithFallbackToLegacy(Map<String, String> map, String key, List<String> legacyKeys) {
        if (map.get(key) != null) {
            return map.get(key);
        }
        return legacyKeys.stream().map(map::get).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public void close() {
        keys.clear();
    }
}
