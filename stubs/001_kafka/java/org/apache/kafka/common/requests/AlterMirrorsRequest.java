// Stand-in for the fork's AlterMirrors request: its builder carries mirror operations to the
// controller. The served protocol has no API key for it, so it is never built into bytes.
package org.apache.kafka.common.requests;

import java.util.List;

import org.apache.kafka.common.message.AlterMirrorsRequestData.MirrorOperation;
import org.apache.kafka.common.protocol.ApiKeys;

public class AlterMirrorsRequest {
    public static class Builder extends AbstractRequest.Builder<AbstractRequest> {
        public final List<MirrorOperation> operations;
        public final boolean validateOnly;
        public final int timeoutMs;

        public Builder(List<MirrorOperation> operations, boolean validateOnly, int timeoutMs) {
            super(ApiKeys.ALTER_PARTITION);
            this.operations = operations;
            this.validateOnly = validateOnly;
            this.timeoutMs = timeoutMs;
        }

        @Override
        public AbstractRequest build(short version) {
            throw new UnsupportedOperationException("AlterMirrors is handled in-process");
        }
    }
}
