package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;

import org.apache.kafka.common.network.TransferableChannel;

/**
 * One logical Kafka connection served by {@link NettyServer}: an HTTP/2 stream in HTTP2 mode, a TCP
 * connection in SOCKET mode. Every method other than {@link #runOnEventLoop} and
 * {@link #scheduleWithDelayOnEventLoop} must be called on the stream's event loop.
 */
public interface NettyStream {

    String streamId();

    ByteBufAllocator alloc();

    /**
     * Runs the task on the stream's event loop: right away when {@code runInlineOnEventLoop} is set
     * and the caller already is on it, otherwise queued behind the loop's pending tasks.
     *
     * @throws java.util.concurrent.RejectedExecutionException if the event loop has shut down
     */
    void runOnEventLoop(Runnable task, boolean runInlineOnEventLoop);

    void scheduleWithDelayOnEventLoop(Runnable task, long delay, TimeUnit unit);

    /** Writes the bytes to the peer, flushing when asked to; an empty buffer only flushes. */
    void send(ByteBuf buf, boolean flush);

    /** A channel writing into this stream, in chunks of the server's transfer chunk sizes. */
    TransferableChannel sendChannel();

    /** Asks for the next data from the peer; the stream reads nothing until asked. */
    void receiveMore();

    void closeStream();

    /** The TLS session of the connection that carries this stream, if it is encrypted. */
    Optional<SSLSession> sslSession();

    /** Receives what happens on a stream; all calls come on the stream's event loop. */
    interface StreamHandler {

        /** The buffer stays owned by the caller: a handler that keeps it must retain it. */
        void handleData(ByteBuf data);

        void handleReadyForSend();

        void handleException(Throwable t);

        void handleClose();

        boolean canHandleUserEvent(Object event);

        void handleUserEvent(Object event);
    }

    /** A handler that ignores everything, for streams that are only held open until closed. */
    class NoOpStreamHandler implements StreamHandler {

        @Override
        public void handleData(ByteBuf data) {
        }

        @Override
        public void handleReadyForSend() {
        }

        @Override
        public void handleException(Throwable t) {
        }

        @Override
        public void handleClose() {
        }

        @Override
        public boolean canHandleUserEvent(Object event) {
            return false;
        }

        @Override
        public void handleUserEvent(Object event) {
        }
    }
}
