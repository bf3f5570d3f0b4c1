package org.apache.kafka.common.network.netty;

import io.netty.handler.codec.http2.Http2Headers;

/** What the broker tells the edge proxy in the response headers of a stream. */
public class BrokerToEdgeMetadata {

    /** "true" when the broker will send the tenant's policies as control messages on the stream. */
    public static final String POLICY_DELIVERY = "k2p-policy-delivery";

    private final boolean policyDeliveryPromised;

    public BrokerToEdgeMetadata(boolean policyDeliveryPromised) {
        this.policyDeliveryPromised = policyDeliveryPromised;
    }

    public void serialize(Http2Headers headers) {
        headers.set(POLICY_DELIVERY, Boolean.toString(policyDeliveryPromised));
    }
}
