package io.confluent.kafka.encryption;

/**
 * A data encryption key in both forms: in clear for encrypting and decrypting objects, and wrapped
 * for storing beside them.
 */
public final class DataEncryptionKeyHolder {
    public final KeySha keySha;
    public final CleartextDataKey cleartextDataKey;
    public final EncryptedDataKey encryptedDataKey;

    public DataEncryptionKeyHolder(CleartextDataKey cleartextDataKey, EncryptedDataKey encryptedDataKey) {
        this.keySha = KeySha.fromCleartextDataKey(cleartextDataKey);
        this.cleartextDataKey = cleartextDataKey;
        this.encryptedDataKey = encryptedDataKey;
    }
}
