package org.apache.kafka.common.protocol;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;

/** The bytes of one received request, held in a Netty buffer until closed. */
public final class ReadableBuf implements AutoCloseable {

    private final ByteBuf buf;

    public ReadableBuf(ByteBuf buf) {
        this.buf = buf;
    }

    public int remaining() {
        return buf.readableBytes();
    }

    /** Copies the remaining bytes into the buffer, which must have room for them. */
    public void readInto(ByteBuffer target) {
        buf.getBytes(buf.readerIndex(), target);
    }

    @Override
    public void close() {
        buf.release();
    }
}
