package org.apache.kafka.common.network;

import io.confluent.kafka.common.network.CloudProxyTlvParser;

import java.util.Map;

public final class ProxyTlvParserUtil {

    private ProxyTlvParserUtil() {
    }

    /** The parser for the TLVs of a listener's clients: the cloud TLVs are the only ones known. */
    public static ProxyTlvParser proxyTlvParser(Map<String, ?> configs) {
        return new CloudProxyTlvParser();
    }
}
