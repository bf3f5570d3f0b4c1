package org.apache.kafka.common;

/**
 * The kind of a topic as reported in metadata responses.
 */
public enum TopicType {
    UNKNOWN((byte) 0);

    public final byte id;

    TopicType(byte id) {
        this.id = id;
    }
}
