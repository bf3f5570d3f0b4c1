// Stand-in for the fork's generated AlterMirrors response message: per-mirror results.
// The served protocol has no API key for it, so it is never serialized.
package org.apache.kafka.common.message;

import java.util.ArrayList;
import java.util.List;

public class AlterMirrorsResponseData {
    private List<MirrorResult> results = new ArrayList<>();

    public List<MirrorResult> results() { return results; }
    public AlterMirrorsResponseData setResults(List<MirrorResult> v) { results = v; return this; }

    public static class MirrorResult {
        private String topic;
        private short errorCode;
        private String errorMessage;

        public String topic() { return topic; }
        public short errorCode() { return errorCode; }
        public String errorMessage() { return errorMessage; }
        public MirrorResult setTopic(String v) { topic = v; return this; }
        public MirrorResult setErrorCode(short v) { errorCode = v; return this; }
        public MirrorResult setErrorMessage(String v) { errorMessage = v; return this; }
    }

    public static class MirrorPartitionResponseData {
    }
}
