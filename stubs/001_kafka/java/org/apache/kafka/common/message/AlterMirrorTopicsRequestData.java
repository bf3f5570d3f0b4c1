// Stand-in for the fork's generated AlterMirrorTopics request message: plain fields with setters.
// The served protocol has no API key for it, so it is never serialized.
package org.apache.kafka.common.message;

import java.util.List;

import org.apache.kafka.common.Uuid;

public class AlterMirrorTopicsRequestData {
    /**
     * Unlike classes written by Kafka's message generator, this one has no equals, hashCode,
     * toString, duplicate, read or write, so two topics holding the same values are equal only
     * when they are the same object.
     */
    public static class AlterMirrorTopic {
        private String topic;
        private String mirrorTopicState;
        private boolean linkLevelPause;
        private boolean topicLevelPause;
        private short mirrorTopicError;
        private boolean promoted;
        private List<Long> stoppedLogEndOffsets = List.of();
        private List<Integer> stoppedEpochs = List.of();
        private Uuid linkId = Uuid.ZERO_UUID;
        private Uuid sourceTopicId = Uuid.ZERO_UUID;
        private String sourceTopicName = "";
        private Uuid expectedLocalTopicId = Uuid.ZERO_UUID;
        private String nextState = "";
        private long stoppedSequenceNumber;
        private List<Long> mirrorStartOffsets = List.of();

        public String topic() { return topic; }
        public String mirrorTopicState() { return mirrorTopicState; }
        public boolean linkLevelPause() { return linkLevelPause; }
        public boolean topicLevelPause() { return topicLevelPause; }
        public short mirrorTopicError() { return mirrorTopicError; }
        public boolean promoted() { return promoted; }
        public List<Long> stoppedLogEndOffsets() { return stoppedLogEndOffsets; }
        public List<Integer> stoppedEpochs() { return stoppedEpochs; }
        public Uuid linkId() { return linkId; }
        public Uuid sourceTopicId() { return sourceTopicId; }
        public String sourceTopicName() { return sourceTopicName; }
        public Uuid expectedLocalTopicId() { return expectedLocalTopicId; }
        public String nextState() { return nextState; }
        public long stoppedSequenceNumber() { return stoppedSequenceNumber; }
        public List<Long> mirrorStartOffsets() { return mirrorStartOffsets; }

        public AlterMirrorTopic setTopic(String v) { topic = v; return this; }
        public AlterMirrorTopic setMirrorTopicState(String v) { mirrorTopicState = v; return this; }
        public AlterMirrorTopic setLinkLevelPause(boolean v) { linkLevelPause = v; return this; }
        public AlterMirrorTopic setTopicLevelPause(boolean v) { topicLevelPause = v; return this; }
        public AlterMirrorTopic setMirrorTopicError(short v) { mirrorTopicError = v; return this; }
        public AlterMirrorTopic setPromoted(boolean v) { promoted = v; return this; }
        public AlterMirrorTopic setStoppedLogEndOffsets(List<Long> v) { stoppedLogEndOffsets = v; return this; }
        public AlterMirrorTopic setStoppedEpochs(List<Integer> v) { stoppedEpochs = v; return this; }
        public AlterMirrorTopic setLinkId(Uuid v) { linkId = v; return this; }
        public AlterMirrorTopic setSourceTopicId(Uuid v) { sourceTopicId = v; return this; }
        public AlterMirrorTopic setSourceTopicName(String v) { sourceTopicName = v; return this; }
        public AlterMirrorTopic setExpectedLocalTopicId(Uuid v) { expectedLocalTopicId = v; return this; }
        public AlterMirrorTopic setNextState(String v) { nextState = v; return this; }
        public AlterMirrorTopic setStoppedSequenceNumber(long v) { stoppedSequenceNumber = v; return this; }
        public AlterMirrorTopic setMirrorStartOffsets(List<Long> v) { mirrorStartOffsets = v; return this; }
    }
}
