/*
 * An immutable mirror-topic record whose nested State enum converts to and from its textual name.
 */
package io.confluent.link.api;

import java.util.List;

import org.apache.kafka.common.MirrorTopicError;
import org.apache.kafka.common.Uuid;

/**
 * The mirror state of a topic as the metadata image holds it: the link it mirrors over and the
 * fields of its current state.
 */
public record MirrorTopic(String topicName,
                          Uuid topicId,
                          Uuid linkId,
                          String linkName,
                          State mirrorState,
                          boolean linkLevelPause,
                          boolean topicLevelPause,
                          MirrorTopicError mirrorTopicError,
                          boolean promoted,
                          List<Long> stoppedLogEndOffsets,
                          List<Integer> stoppedEpochs,
                          Uuid sourceTopicId,
                          String nextState,
                          long stoppedSequenceNumber,
                          List<Long> mirrorStartOffsets) {

    /**
     * The constant names are the text that stateName writes and fromStateName reads, so renaming a
     * constant changes that text.
     */
    public enum State {
        MIRROR, PAUSED, FAILED, PENDING_STOPPED, STOPPED, PENDING_MIRROR, PENDING_SYNCHRONIZE, PENDING_REPAIR,
        PENDING_RESTORE, PENDING_SETUP_FOR_RESTORE;

        public String stateName() {
            return name();
        }

        public static State fromStateName(String stateName) {
            // valueOf is case-sensitive: an unknown name throws IllegalArgumentException and null
            // throws NullPointerException, so fromStateName(stateName()) gives back the same
            // constant.
            return valueOf(stateName);
        }
    }
}
