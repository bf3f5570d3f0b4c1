package org.apache.kafka.common.network;

/** How a listener carries Kafka connections. */
public enum ListenerProtocol {
    /** Kafka's own socket server. */
    KAFKA(false),
    /** The Netty listener, one Kafka connection per TCP connection. */
    KAFKA_NETTY(true),
    /** The Netty listener, one Kafka connection per HTTP/2 stream from the edge proxy. */
    HTTP2(true);

    private final boolean nettyCompatible;

    ListenerProtocol(boolean nettyCompatible) {
        this.nettyCompatible = nettyCompatible;
    }

    public boolean nettyCompatible() {
        return nettyCompatible;
    }
}
