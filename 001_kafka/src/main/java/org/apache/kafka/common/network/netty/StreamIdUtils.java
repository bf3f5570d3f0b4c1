package org.apache.kafka.common.network.netty;

/** Helpers for naming streams. */
public final class StreamIdUtils {

    private StreamIdUtils() {
    }

    /** The peer's address and the stream's number on its connection, e.g. "10.0.0.1:5123-3". */
    public static String remoteAddressAndStreamNumber(NettyStream stream) {
        return stream instanceof NettyChannelStream channelStream
                ? channelStream.remoteAddressAndStreamNumber()
                : stream.streamId();
    }
}
