package org.apache.kafka.common.network;

/** A connection over its produce quota: its reading pauses for the throttle time. */
public class ProduceQuotaConnectionThrottledException extends RuntimeException {

    public final long throttleTimeMs;

    public ProduceQuotaConnectionThrottledException(String message, long throttleTimeMs) {
        super(message);
        this.throttleTimeMs = throttleTimeMs;
    }
}
