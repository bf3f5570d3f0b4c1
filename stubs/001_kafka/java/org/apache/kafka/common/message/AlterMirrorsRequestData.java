// Stand-in for the fork's generated AlterMirrors request message: plain fields with setters.
// The served protocol has no API key for it, so it is never serialized.
package org.apache.kafka.common.message;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.common.Uuid;

/**
 * Like its nested classes, this has no equals, hashCode, toString or duplicate, which Kafka's
 * generated messages have, so two requests compare by identity.
 */
public class AlterMirrorsRequestData {
    private List<MirrorOperation> mirrorOperations = new ArrayList<>();
    private boolean validateOnly;

    public List<MirrorOperation> mirrorOperations() { return mirrorOperations; }
    public boolean validateOnly() { return validateOnly; }
    public AlterMirrorsRequestData setMirrorOperations(List<MirrorOperation> v) { mirrorOperations = v; return this; }
    public AlterMirrorsRequestData setValidateOnly(boolean v) { validateOnly = v; return this; }

    public static class MirrorOperation {
        private String topic;
        private Uuid topicId = Uuid.ZERO_UUID;
        private byte operationCode;
        private MirrorOperationData mirrorOperationData;

        public String topic() { return topic; }
        public Uuid topicId() { return topicId; }
        public byte operationCode() { return operationCode; }
        public MirrorOperationData mirrorOperationData() { return mirrorOperationData; }
        public MirrorOperation setTopic(String v) { topic = v; return this; }
        public MirrorOperation setTopicId(Uuid v) { topicId = v; return this; }
        public MirrorOperation setOperationCode(byte v) { operationCode = v; return this; }
        public MirrorOperation setMirrorOperationData(MirrorOperationData v) { mirrorOperationData = v; return this; }
    }

    public static class MirrorOperationData {
        private short switchoverErrorCode;
        private String switchoverErrorMessage;
        private long switchoverMessagesTruncated;

        public short switchoverErrorCode() { return switchoverErrorCode; }
        public String switchoverErrorMessage() { return switchoverErrorMessage; }
        public long switchoverMessagesTruncated() { return switchoverMessagesTruncated; }
        public MirrorOperationData setSwitchoverErrorCode(short v) { switchoverErrorCode = v; return this; }
        public MirrorOperationData setSwitchoverErrorMessage(String v) { switchoverErrorMessage = v; return this; }
        public MirrorOperationData setSwitchoverMessagesTruncated(long v) { switchoverMessagesTruncated = v; return this; }
    }
}
