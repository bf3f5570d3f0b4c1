package org.apache.kafka.common.network;

/** The PROXY protocol TLVs of one client connection. */
public interface ProxyTlvProvider {

    /** True when the client presented a certificate on the connection the proxy terminated. */
    boolean hasClientCertificate();
}
