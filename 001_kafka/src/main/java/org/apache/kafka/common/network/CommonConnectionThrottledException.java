package org.apache.kafka.common.network;

/** A connection over its quota: it is closed once the throttle time has passed. */
public class CommonConnectionThrottledException extends RuntimeException {

    public final long throttleTimeMs;

    public CommonConnectionThrottledException(String message, long throttleTimeMs) {
        super(message);
        this.throttleTimeMs = throttleTimeMs;
    }
}
