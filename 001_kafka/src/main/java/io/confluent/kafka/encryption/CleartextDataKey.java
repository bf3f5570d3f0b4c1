/*
 * Keeps key bytes behind copies: the constructor and rawKeyMaterial both clone, so no caller can
 * change the stored material. Equality and hashing compare contents.
 */
package io.confluent.kafka.encryption;

import java.util.Arrays;

/**
 * The raw material of a data encryption key. toString never shows it.
 */
public final class CleartextDataKey {
    private final byte[] keyMaterial;

    public CleartextDataKey(byte[] keyMaterial) {
        this.keyMaterial = keyMaterial.clone();
    }

    public byte[] rawKeyMaterial() {
        return keyMaterial.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CleartextDataKey && Arrays.equals(keyMaterial, ((CleartextDataKey) o).keyMaterial);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keyMaterial);
    }

    @Override
    public String toString() {
        // Only the length is shown; a 32-byte key prints as CleartextDataKey(32 bytes).
        return "CleartextDataKey(" + keyMaterial.length + " bytes)";
    }
}
