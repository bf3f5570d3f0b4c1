// Stand-in for the K2 service client: the named tokens a K2 partition keeps, which writers
// compare and set to fence each other.
package io.confluent.k2.kafka;

public final class K2PartitionToken {
    public static final String MIRROR_WRITER = "cl.writer";
    public static final String LEADER_EPOCH = "leader.epoch";

    private K2PartitionToken() {
    }

    public record Token(String name, long value) {
    }

    public static Token mirrorWriterToken(long value) {
        return new Token(MIRROR_WRITER, value);
    }
}
