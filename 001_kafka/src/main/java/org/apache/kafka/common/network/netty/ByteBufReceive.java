package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.util.Set;

import org.apache.kafka.common.network.InvalidReceiveException;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ReadableBuf;

/**
 * Reassembles one size-prefixed Kafka request from the buffers a stream receives: a 4-byte size,
 * then that many bytes. Requests of the bounded API keys may not be larger than the bounded size.
 */
public class ByteBufReceive implements AutoCloseable {

    private final ByteBufAllocator alloc;
    private final int maxReceiveSize;
    private final Set<ApiKeys> boundedRequestApiKeys;
    private final int boundedRequestMaxBytes;
    private int sizeBytesRead;
    private int size;
    private ByteBuf payload;
    private boolean apiKeyChecked;

    public ByteBufReceive(ByteBufAllocator alloc, int maxReceiveSize, Set<ApiKeys> boundedRequestApiKeys,
                          int boundedRequestMaxBytes) {
        this.alloc = alloc;
        this.maxReceiveSize = maxReceiveSize;
        this.boundedRequestApiKeys = boundedRequestApiKeys;
        this.boundedRequestMaxBytes = boundedRequestMaxBytes;
    }

    /** Reads what this request still lacks from the buffer, leaving the rest in it. */
    public void readFrom(ByteBuf in) {
        while (sizeBytesRead < 4 && in.isReadable()) {
            size = (size << 8) | in.readUnsignedByte();
            if (++sizeBytesRead == 4) {
                if (size < 0) {
                    throw new InvalidReceiveException("Invalid receive (size = " + size + ")");
                }
                if (size > maxReceiveSize) {
                    throw new InvalidReceiveException("Invalid receive (size = " + size + " larger than " + maxReceiveSize + ")");
                }
                payload = alloc.buffer(size, size);
            }
        }
        if (payload == null) {
            return;
        }
        payload.writeBytes(in, Math.min(in.readableBytes(), payload.writableBytes()));
        if (!apiKeyChecked && payload.readableBytes() >= 2) {
            apiKeyChecked = true;
            short apiKey = payload.getShort(0);
            if (size > boundedRequestMaxBytes && ApiKeys.hasId(apiKey)
                    && boundedRequestApiKeys.contains(ApiKeys.forId(apiKey))) {
                throw new InvalidReceiveException("Invalid receive (size = " + size + " larger than "
                        + boundedRequestMaxBytes + " for " + ApiKeys.forId(apiKey) + ")");
            }
        }
    }

    public boolean complete() {
        return payload != null && !payload.isWritable();
    }

    /** Hands the complete request over: the caller closes it, this receive no longer holds it. */
    public ReadableBuf payload() {
        ReadableBuf readableBuf = new ReadableBuf(payload);
        payload = null;
        return readableBuf;
    }

    @Override
    public void close() {
        if (payload != null) {
            payload.release();
            payload = null;
        }
    }
}
