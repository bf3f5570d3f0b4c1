package org.apache.kafka.common.network.netty;

import io.netty.handler.codec.http2.Http2Headers;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.kafka.common.network.ProxyTlv;

/**
 * What the edge proxy tells the broker about a stream in the headers that open it: the client it
 * serves, the cluster and broker it means, and the PROXY protocol TLVs of the client connection.
 * In SOCKET mode the server fills in only the client address and port. Missing headers read as null.
 */
public class K2PStreamMetadata {

    public static final String PKC = "k2p-pkc";
    public static final String BROKER_ID = "k2p-broker-id";
    public static final String TENANT = "k2p-tenant";
    public static final String CLIENT_ADDRESS = "k2p-client-address";
    public static final String CLIENT_PORT = "k2p-client-port";
    public static final String CLIENT_CONNECTION_ID = "k2p-client-connection-id";
    public static final String SNI_HOSTNAME = "k2p-sni-hostname";
    /** The highest control-message version the edge reads; absent when it reads none. */
    public static final String CONTROL_MESSAGE_VERSION = "k2p-control-message-version";
    /** Base64 of the NetworkContext TLV bytes. */
    public static final String PP2_CFLT_V2_NETWORK_CONTEXT = "k2p-pp2-cflt-v2-network-context";
    /** One header per TLV, valued "type:base64 of the value". */
    public static final String PP2_CFLT_V1_TLV = "k2p-pp2-cflt-v1-tlv";

    private final Http2Headers headers;

    public K2PStreamMetadata(Http2Headers headers) {
        this.headers = headers;
    }

    private String header(String name) {
        CharSequence value = headers.get(name);
        return value == null ? null : value.toString();
    }

    private Integer intHeader(String name) {
        String value = header(name);
        return value == null ? null : Integer.valueOf(value);
    }

    public String pkc() {
        return header(PKC);
    }

    public Integer brokerId() {
        return intHeader(BROKER_ID);
    }

    public String tenant() {
        return header(TENANT);
    }

    public String clientAddress() {
        return header(CLIENT_ADDRESS);
    }

    public Integer clientPort() {
        return intHeader(CLIENT_PORT);
    }

    public String clientConnectionId() {
        return header(CLIENT_CONNECTION_ID);
    }

    public String sniHostname() {
        return header(SNI_HOSTNAME);
    }

    public Integer controlMessageVersion() {
        return intHeader(CONTROL_MESSAGE_VERSION);
    }

    public boolean isControlMessageSupportedByEdge() {
        Integer version = controlMessageVersion();
        return version != null && version > 0;
    }

    public byte[] pp2Cfltv2NetworkContext() {
        String value = header(PP2_CFLT_V2_NETWORK_CONTEXT);
        return value == null ? null : Base64.getDecoder().decode(value);
    }

    public Iterable<ProxyTlv> pp2CfltV1Tlvs() {
        List<ProxyTlv> tlvs = new ArrayList<>();
        for (CharSequence value : headers.getAll(PP2_CFLT_V1_TLV)) {
            String tlv = value.toString();
            int separator = tlv.indexOf(':');
            tlvs.add(new ProxyTlv(Integer.parseInt(tlv.substring(0, separator)),
                    Base64.getDecoder().decode(tlv.substring(separator + 1)), null));
        }
        return tlvs;
    }
}
