package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

/**
 * Frames a broker-to-edge control message for the data of a stream that also carries Kafka
 * responses: the marker -1 where a response has its (never negative) size, the payload's length,
 * then the payload.
 */
public class ControlMessage implements AutoCloseable {

    public static final int MARKER = -1;

    private final ByteBuf sendBuf;

    public ControlMessage(ByteBufAllocator alloc, ByteBuf payload) {
        ByteBuf header = alloc.buffer(8).writeInt(MARKER).writeInt(payload.readableBytes());
        this.sendBuf = alloc.compositeBuffer(2).addComponents(true, header, payload.retainedDuplicate());
    }

    /** The framed bytes; they live as long as this message unless retained. */
    public ByteBuf sendBuf() {
        return sendBuf;
    }

    @Override
    public void close() {
        sendBuf.release();
    }
}
