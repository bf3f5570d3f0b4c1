// Stand-in for the fork's AlterMirrorTopics request: its builder carries one topic's change to the
// controller. The served protocol has no API key for it, so it is never built into bytes.
package org.apache.kafka.common.requests;

import org.apache.kafka.common.message.AlterMirrorTopicsRequestData.AlterMirrorTopic;
import org.apache.kafka.common.protocol.ApiKeys;

public class AlterMirrorTopicsRequest {
    public static class Builder extends AbstractRequest.Builder<AbstractRequest> {
        public final AlterMirrorTopic topic;
        public final boolean validateOnly;
        public final int timeoutMs;

        public Builder(AlterMirrorTopic topic, boolean validateOnly, int timeoutMs) {
            super(ApiKeys.ALTER_PARTITION);
            this.topic = topic;
            this.validateOnly = validateOnly;
            this.timeoutMs = timeoutMs;
        }

        @Override
        public AbstractRequest build(short version) {
            throw new UnsupportedOperationException("AlterMirrorTopics is handled in-process");
        }
    }
}
