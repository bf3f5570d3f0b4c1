/*
 * Adapts one Netty channel to the NettyStream contract. Outgoing bytes pass through frame, which
 * subclasses override to wrap them, and are written without flushing unless the caller asks. The
 * stream's names come from the client's TCP connection, so an HTTP/2 stream channel takes its
 * addresses from its parent connection. The inner send channel cuts a Send's bytes into
 * chunk-sized buffers that go through the same send path.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;

import org.apache.kafka.common.network.TransferableChannel;

/**
 * A {@link NettyStream} over one Netty channel: in SOCKET mode the TCP connection itself, in HTTP2
 * mode (see {@link NettyHttp2Stream}) one stream channel of the connection.
 */
public class NettyChannelStream implements NettyStream {

    protected final Channel channel;
    private final String remoteAddressAndStreamNumber;
    private final String streamId;
    private final NettyServer.TransferSizes transferSizes;
    /** The client's connection: the channel's parent for an HTTP/2 stream channel, else the channel itself. */
    private final Channel connection;

    NettyChannelStream(Channel channel, long streamNumber, NettyServer.TransferSizes transferSizes) {
        this.channel = channel;
        // Resolved first because the addresses below and the TLS handler that sslSession looks up
        // both sit on the TCP connection, not on an HTTP/2 child channel.
        this.connection = channel instanceof Http2StreamChannel ? channel.parent() : channel;
        // For a client port 53412 on stream 3 this ends in ":53412-3", and streamId puts the local
        // host and port in front of it.
        this.remoteAddressAndStreamNumber = address(connection.remoteAddress()) + "-" + streamNumber;
        this.streamId = address(connection.localAddress()) + "-" + remoteAddressAndStreamNumber;
        this.transferSizes = transferSizes;
    }

    private static String address(SocketAddress address) {
        // Uses the numeric host and port, so no name lookup is involved; any other address type
        // prints through toString, and a null address prints as "null".
        return address instanceof InetSocketAddress inet
                ? inet.getAddress().getHostAddress() + ":" + inet.getPort()
                : String.valueOf(address);
    }

    String remoteAddressAndStreamNumber() {
        return remoteAddressAndStreamNumber;
    }

    @Override
    public String streamId() {
        return streamId;
    }

    @Override
    public ByteBufAllocator alloc() {
        return channel.alloc();
    }

    @Override
    public void runOnEventLoop(Runnable task, boolean runInlineOnEventLoop) {
        // Runs inline only on the loop's own thread, which keeps stream methods on the event loop;
        // every other call is queued.
        if (runInlineOnEventLoop && channel.eventLoop().inEventLoop()) {
            task.run();
        } else {
            channel.eventLoop().execute(task);
        }
    }

    @Override
    public void scheduleWithDelayOnEventLoop(Runnable task, long delay, TimeUnit unit) {
        channel.eventLoop().schedule(task, delay, unit);
    }

    @Override
    public void send(ByteBuf buf, boolean flush) {
        // An empty buffer is released rather than written, so a caller can pass one just to
        // trigger the flush below; either way this method takes ownership of buf.
        if (buf.isReadable()) {
            // A failed write reaches the stream handler through exceptionCaught.
            channel.write(frame(buf), channel.voidPromise());
        } else {
            buf.release();
        }
        if (flush) {
            channel.flush();
        }
    }

    /** Wraps the bytes in what this stream's channel writes. */
    protected Object frame(ByteBuf buf) {
        return buf;
    }

    @Override
    public TransferableChannel sendChannel() {
        return new SendChannel();
    }

    @Override
    public void receiveMore() {
        channel.read();
    }

    @Override
    public void closeStream() {
        channel.close();
    }

    @Override
    public Optional<SSLSession> sslSession() {
        SslHandler sslHandler = connection.pipeline().get(SslHandler.class);
        return sslHandler == null ? Optional.empty() : Optional.of(sslHandler.engine().getSession());
    }

    @Override
    public String toString() {
        return streamId;
    }

    /**
     * Copies what a Send writes into buffers of the chunk sizes, moving at most the server's
     * maximum per call when one is set. Nothing is flushed.
     */
    private class SendChannel implements TransferableChannel {

        /**
         * A maximum of 0 or less means no cap.
         */
        private long limit() {
            return transferSizes.maxDataTransferPerSend() > 0 ? transferSizes.maxDataTransferPerSend() : Long.MAX_VALUE;
        }

        @Override
        public long write(ByteBuffer[] srcs, int offset, int length) {
            long written = 0;
            long limit = limit();
            // The cap is checked in both loops, so a call can stop partway through a buffer and
            // leave the rest in src. With a chunk of 8192 and a cap of 20000, a 50000-byte buffer
            // goes out as 8192, 8192 and 3616 bytes, and the call returns 20000.
            for (int i = offset; i < offset + length && written < limit; i++) {
                ByteBuffer src = srcs[i];
                while (src.hasRemaining() && written < limit) {
                    int n = (int) Math.min(Math.min(src.remaining(), transferSizes.byteBufferChunk()), limit - written);
                    // The duplicate with a shortened limit copies exactly n bytes and leaves src's
                    // limit alone; src's position is advanced by hand because writeBytes moves
                    // only the duplicate.
                    ByteBuffer part = src.duplicate();
                    part.limit(part.position() + n);
                    ByteBuf buf = alloc().buffer(n);
                    buf.writeBytes(part);
                    src.position(src.position() + n);
                    send(buf, false);
                    written += n;
                }
            }
            return written;
        }

        @Override
        public long write(ByteBuffer[] srcs) {
            return write(srcs, 0, srcs.length);
        }

        @Override
        public int write(ByteBuffer src) {
            return (int) write(new ByteBuffer[] {src}, 0, 1);
        }

        @Override
        public long transferFrom(FileChannel fileChannel, long position, long count) throws IOException {
            long transferred = 0;
            long limit = Math.min(count, limit());
            while (transferred < limit) {
                int n = (int) Math.min(transferSizes.fileChunk(), limit - transferred);
                ByteBuf buf = alloc().buffer(n);
                // Reads at an absolute file offset, so the file channel's own position isn't used.
                int read = buf.writeBytes(fileChannel, position + transferred, n);
                // A read of zero or less, as at end of file, ends the transfer with the count so
                // far; the unused buffer is released because nothing else owns it.
                if (read <= 0) {
                    buf.release();
                    break;
                }
                send(buf, false);
                transferred += read;
            }
            return transferred;
        }

        @Override
        public boolean hasPendingWrites() {
            // Every byte has already been handed to the channel, so nothing is left pending here.
            return false;
        }

        @Override
        public boolean isOpen() {
            return channel.isActive();
        }

        /**
         * Leaves the stream open; only closeStream closes it.
         */
        @Override
        public void close() {
        }
    }
}
