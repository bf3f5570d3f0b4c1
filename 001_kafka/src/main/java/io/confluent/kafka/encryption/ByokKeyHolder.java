package io.confluent.kafka.encryption;

/**
 * The key chosen for a segment upload: its KeySha, which the uploader records in the segment's
 * OpaqueData, and the key itself when it is held in memory (null when only the KeySha is known).
 */
public final class ByokKeyHolder {
    public final KeySha keySha;
    public final DataEncryptionKeyHolder dataEncryptionKeyHolder;

    public ByokKeyHolder(KeySha keySha, DataEncryptionKeyHolder dataEncryptionKeyHolder) {
        this.keySha = keySha;
        this.dataEncryptionKeyHolder = dataEncryptionKeyHolder;
    }
}
