package org.apache.kafka.common.network;

/** Makes a {@link ProxyTlv} of the type and bytes of a PROXY protocol TLV. */
public interface ProxyTlvParser {

    ProxyTlv parse(int type, byte[] value);
}
