package org.apache.kafka.common;

/**
 * The error a mirror topic carries in its mirror state, sent to the controller by its code.
 */
public enum MirrorTopicError {
    NO_ERROR((short) 0),
    UNKNOWN((short) 1);

    public final short code;

    MirrorTopicError(short code) {
        this.code = code;
    }

    public static MirrorTopicError forCode(short code) {
        for (MirrorTopicError error : values()) {
            if (error.code == code)
                return error;
        }
        return UNKNOWN;
    }
}
