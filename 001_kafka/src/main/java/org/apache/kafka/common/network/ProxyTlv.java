package org.apache.kafka.common.network;

/** One PROXY protocol TLV of a client connection, with the value its parser made of the bytes. */
public class ProxyTlv {

    private final int type;
    private final byte[] value;
    private final Object computedValue;

    public ProxyTlv(int type, byte[] value, Object computedValue) {
        this.type = type;
        this.value = value;
        this.computedValue = computedValue;
    }

    public int type() {
        return type;
    }

    public byte[] value() {
        return value;
    }

    /** The parsed value, or null for a type the parser leaves as bytes. */
    public Object computedValue() {
        return computedValue;
    }
}
