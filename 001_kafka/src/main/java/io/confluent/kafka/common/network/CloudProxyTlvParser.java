/*
 * Turns each raw PROXY protocol TLV into a ProxyTlv that keeps the type and raw bytes. Only type
 * 227 also gets a decoded protobuf NetworkContext.
 */
package io.confluent.kafka.common.network;

import com.google.protobuf.InvalidProtocolBufferException;
import io.confluent.cloud.protobuf.traffic.networkcontext.v1.NetworkContext;

import org.apache.kafka.common.network.ProxyTlv;
import org.apache.kafka.common.network.ProxyTlvParser;

/** Parses the cloud's PROXY protocol TLVs: type 227 carries the client's NetworkContext. */
public class CloudProxyTlvParser implements ProxyTlvParser {

    public static final int NETWORK_CONTEXT_TLV_TYPE = 227;

    @Override
    public ProxyTlv parse(int type, byte[] value) {
        if (type != NETWORK_CONTEXT_TLV_TYPE) {
            // Every other type carries a null parsed value.
            return new ProxyTlv(type, value, null);
        }
        try {
            return new ProxyTlv(type, value, NetworkContext.parseFrom(value));
        } catch (InvalidProtocolBufferException e) {
            // A value that will not parse fails the TLV with an IllegalArgumentException wrapping
            // the protobuf error, instead of yielding a null context.
            throw new IllegalArgumentException("Malformed NetworkContext TLV", e);
        }
    }
}
