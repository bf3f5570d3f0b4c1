package org.apache.kafka.common.network;

/** The PROXY protocol version that clients of a listener arrive with, NONE for direct clients. */
public enum ProxyProtocol {
    NONE,
    V1,
    V2
}
