package kafka.network.netty;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.network.ProxyTlv;
import org.apache.kafka.common.network.ProxyTlvParser;
import org.apache.kafka.common.network.ProxyTlvProvider;
import org.slf4j.Logger;

/** The PROXY protocol TLVs the edge forwarded for a stream's client connection, by type. */
class NettyProxyTlvProvider implements ProxyTlvProvider {

    /** PP2_TYPE_SSL: its first byte holds the client flags. */
    static final int PP2_TYPE_SSL = 0x20;
    /** PP2_CLIENT_CERT_CONN and PP2_CLIENT_CERT_SESS: the client presented a certificate. */
    private static final int CLIENT_CERT_FLAGS = 0x02 | 0x04;

    private final Logger log;
    private final ProxyTlvParser parser;
    private final Map<Integer, ProxyTlv> tlvs = new HashMap<>();

    NettyProxyTlvProvider(Logger log, ProxyTlvParser parser) {
        this.log = log;
        this.parser = parser;
    }

    /** Parses and adds a TLV; a missing (null) value adds nothing. */
    void addTlv(int type, byte[] value) {
        if (value != null) {
            addTlv(parser.parse(type, value));
        }
    }

    void addTlv(ProxyTlv tlv) {
        log.trace("PROXY protocol TLV of type {}", tlv.type());
        tlvs.put(tlv.type(), tlv);
    }

    ProxyTlv tlv(int type) {
        return tlvs.get(type);
    }

    @Override
    public boolean hasClientCertificate() {
        ProxyTlv ssl = tlvs.get(PP2_TYPE_SSL);
        return ssl != null && ssl.value().length > 0 && (ssl.value()[0] & CLIENT_CERT_FLAGS) != 0;
    }
}
