package io.confluent.kafka.storage.tier.store;

import java.util.Arrays;

/**
 * Bytes a tiered segment's metadata carries for the object store. For an encrypted segment they
 * are the KeySha of its data key; ZEROED (all zero) means the segment is not encrypted.
 */
public final class OpaqueData {
    public static final OpaqueData ZEROED = new OpaqueData(new byte[32]);

    private final byte[] data;

    public OpaqueData(byte[] data) {
        this.data = data.clone();
    }

    public byte[] intoByteArray() {
        return data.clone();
    }

    public boolean isEmpty() {
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OpaqueData && Arrays.equals(data, ((OpaqueData) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
