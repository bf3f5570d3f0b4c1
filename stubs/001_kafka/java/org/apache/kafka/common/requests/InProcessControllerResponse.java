// Stand-in base of the fork's controller responses for cluster links. The served protocol has no
// API keys for them, so they are answered in-process (see the README) and never serialized.
package org.apache.kafka.common.requests;

import java.util.Map;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;

public abstract class InProcessControllerResponse extends AbstractResponse {
    protected InProcessControllerResponse() {
        super(ApiKeys.ALTER_PARTITION);
    }

    @Override
    public ApiMessage data() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not serialized");
    }

    @Override
    public Map<Errors, Integer> errorCounts() {
        return Map.of();
    }

    @Override
    public int throttleTimeMs() {
        return 0;
    }

    @Override
    public void maybeSetThrottleTimeMs(int throttleTimeMs) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
