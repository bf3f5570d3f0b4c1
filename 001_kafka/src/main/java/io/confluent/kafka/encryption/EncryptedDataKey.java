package io.confluent.kafka.encryption;

import java.util.Base64;

/**
 * A data encryption key wrapped by the key management service. Only that service can unwrap it.
 */
public final class EncryptedDataKey {
    private final byte[] keyMaterial;

    public EncryptedDataKey(byte[] keyMaterial) {
        this.keyMaterial = keyMaterial.clone();
    }

    public static EncryptedDataKey fromBase64Encoded(String base64) {
        return new EncryptedDataKey(Base64.getDecoder().decode(base64));
    }

    public byte[] keyMaterial() {
        return keyMaterial.clone();
    }

    public String toBase64Encoded() {
        return Base64.getEncoder().encodeToString(keyMaterial);
    }
}
