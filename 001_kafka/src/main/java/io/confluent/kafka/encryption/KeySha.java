package io.confluent.kafka.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * The SHA-256 of a data key's raw material. It names a key without revealing it, so it travels in
 * object metadata (OpaqueData) and keys the caches of resolved keys.
 */
public final class KeySha {
    private final byte[] sha;

    private KeySha(byte[] sha) {
        this.sha = sha;
    }

    public static KeySha fromRawBytes(byte[] sha) {
        return new KeySha(sha.clone());
    }

    public static KeySha fromCleartextDataKey(CleartextDataKey key) {
        try {
            return new KeySha(MessageDigest.getInstance("SHA-256").digest(key.rawKeyMaterial()));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /** The digest bytes, as carried in OpaqueData. */
    public byte[] rawBytes() {
        return sha.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeySha && Arrays.equals(sha, ((KeySha) o).sha);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(sha);
    }

    @Override
    public String toString() {
        return new String(Base64.getEncoder().encode(sha), StandardCharsets.US_ASCII);
    }
}
