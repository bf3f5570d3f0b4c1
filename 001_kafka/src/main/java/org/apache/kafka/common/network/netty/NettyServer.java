/*
 * Runs the listener whose accepted connections become NettyStreams. The Builder gathers threads,
 * HTTP/2 settings, flow control, transfer sizes and socket options, and the constructor derives
 * the final windows and event loop groups from them. initConnection builds each connection's
 * pipeline: optional TLS first, then either a StreamChannelHandler on the connection (SOCKET) or
 * the HTTP/2 codec, a connection-window handler and a multiplexer that gives every stream channel
 * a StreamChannelHandler (HTTP2). Every server, connection and stream channel joins one channel
 * group, which shutdown closes before stopping the loops.
 */
package org.apache.kafka.common.network.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.DefaultHttp2WindowUpdateFrame;
import io.netty.handler.codec.http2.Http2CodecUtil;
import io.netty.handler.codec.http2.Http2DataFrame;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2HeadersFrame;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import org.apache.kafka.common.network.netty.ssl.NettySslContext;
import org.apache.kafka.common.utils.internals.LogContext;
import org.slf4j.Logger;

/**
 * A Netty server that hands each stream it accepts to a {@link NettyStream.StreamHandler} made by
 * the stream handler creator. In HTTP2 mode every HTTP/2 stream is one stream, opened by its
 * request headers; in SOCKET mode every TCP connection is one, with headers that carry only the
 * client's address and port. A creator that throws rejects the stream: it is reset or closed.
 */
public class NettyServer {

    public enum NettyServerProtocol {
        HTTP2,
        SOCKET
    }

    /** How responses are cut into buffers; a maximum of 0 moves a whole response at once. */
    record TransferSizes(int fileChunk, int byteBufferChunk, int maxDataTransferPerSend) {
    }

    private final Logger log;
    private final NettySslContext sslContext;
    /**
     * Called on the channel's event loop with the stream and its opening headers; whatever it
     * returns receives every later event of that channel.
     */
    private final BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> streamHandlerCreator;
    private final NettyServerProtocol protocol;
    private final Http2Settings http2Settings;
    private final int http2ConnectionWindowSize;
    private final TransferSizes transferSizes;
    private final Map<ChannelOption<?>, Object> options;
    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;
    /**
     * Holds the server channel and every connection and HTTP/2 stream channel; a
     * DefaultChannelGroup drops channels as they close, so it lists only open ones.
     */
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    /**
     * Numbers SOCKET-mode streams starting at 1; it is atomic because accepted connections run on
     * different worker threads.
     */
    private final AtomicLong connectionCount = new AtomicLong();

    private NettyServer(Builder builder) {
        this.log = builder.logContext.logger(NettyServer.class);
        this.sslContext = builder.sslContext;
        this.streamHandlerCreator = builder.streamHandlerCreator;
        this.protocol = builder.protocol;
        // Without flow control the peer may always send: both windows are as large as HTTP/2 allows.
        this.http2Settings = new Http2Settings().copyFrom(builder.http2Settings);
        // Because of the copy above, this change never reaches the caller's Http2Settings; with
        // flow control on, the builder's initial stream window is used as given.
        if (!builder.flowControlEnabled) {
            http2Settings.initialWindowSize(Http2CodecUtil.MAX_INITIAL_WINDOW_SIZE);
        }
        // The connection window can't be set through SETTINGS, so channelActive grows it with a
        // WINDOW_UPDATE. A configured 1048576 against the default 65535 sends an increment of
        // 983041.
        this.http2ConnectionWindowSize = builder.flowControlEnabled
                ? builder.http2ConnectionWindowSize : Http2CodecUtil.MAX_INITIAL_WINDOW_SIZE;
        this.transferSizes = new TransferSizes(builder.fileTransferChunkSize, builder.byteBufferTransferChunkSize,
                builder.maxDataTransferPerSendSize);
        this.options = builder.options;
        // The flag is only reported; no pinning is done here.
        if (builder.threadAffinityEnabled) {
            log.warn("Thread affinity is not available: the event loop threads of listener {} are not pinned to CPUs",
                    builder.listenerName);
        }
        // The boss group accepts connections and the worker group runs the accepted connections
        // along with their HTTP/2 stream channels.
        this.bossGroup = new MultiThreadIoEventLoopGroup(builder.bossThreads,
                new DefaultThreadFactory("netty-boss-" + builder.listenerName), NioIoHandler.newFactory());
        this.workerGroup = new MultiThreadIoEventLoopGroup(builder.workerThreads,
                new DefaultThreadFactory("netty-worker-" + builder.listenerName), NioIoHandler.newFactory());
    }

    /** Binds the address, the wildcard one for an empty host; completes with the bound port. */
    @SuppressWarnings("unchecked")
    public CompletableFuture<Integer> start(String host, int port) {
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        initConnection(channel);
                    }
                });
        // Options go to the listening channel through option, not childOption; the unchecked cast
        // lets the map's wildcard-typed entries through.
        options.forEach((option, value) -> bootstrap.option((ChannelOption<Object>) option, value));
        // A null or empty host binds the wildcard address, and port 0 lets the system choose one.
        InetSocketAddress address = host == null || host.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
        CompletableFuture<Integer> bound = new CompletableFuture<>();
        bootstrap.bind(address).addListener(future -> {
            if (future.isSuccess()) {
                // The server channel joins the group so that shutdown closes it along with the
                // connections.
                Channel serverChannel = ((io.netty.channel.ChannelFuture) future).channel();
                channels.add(serverChannel);
                // The port is read from the bound address, so with port 0 the future reports the
                // port actually chosen.
                bound.complete(((InetSocketAddress) serverChannel.localAddress()).getPort());
            } else {
                bound.completeExceptionally(future.cause());
            }
        });
        return bound;
    }

    private void initConnection(SocketChannel channel) {
        // Added before the pipeline is built, so shutdown closes the connection even if no stream
        // ever opens on it.
        channels.add(channel);
        if (sslContext != null) {
            // TLS comes first so every later handler sees plaintext; the flag says whether this
            // listener runs in HTTP2 mode.
            channel.pipeline().addLast(sslContext.newHandler(channel.remoteAddress(), protocol == NettyServerProtocol.HTTP2));
        }
        if (protocol == NettyServerProtocol.SOCKET) {
            // In SOCKET mode the connection itself is the stream, so no HTTP/2 codec is added.
            channel.pipeline().addLast(new StreamChannelHandler());
            return;
        }
        // Order matters: the codec turns bytes into frames, the window handler runs on activation,
        // and the multiplexer hands each stream's frames to its own child channel.
        channel.pipeline().addLast(
                Http2FrameCodecBuilder.forServer().initialSettings(http2Settings).build(),
                new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) {
                        // The connection window starts at the HTTP/2 default of 65535, so only a
                        // larger configured size sends an update; a smaller one leaves the window
                        // at that default.
                        int increment = http2ConnectionWindowSize - Http2CodecUtil.DEFAULT_WINDOW_SIZE;
                        if (increment > 0) {
                            ctx.writeAndFlush(new DefaultHttp2WindowUpdateFrame(increment));
                        }
                        // Passes activation on so the multiplexer and later handlers see the
                        // connection come up.
                        ctx.fireChannelActive();
                    }
                },
                new Http2MultiplexHandler(new ChannelInitializer<Http2StreamChannel>() {
                    @Override
                    protected void initChannel(Http2StreamChannel streamChannel) {
                        // Stream channels are tracked as well, so shutdown closes open streams
                        // along with their connections.
                        channels.add(streamChannel);
                        streamChannel.pipeline().addLast(new StreamChannelHandler());
                    }
                }));
    }

    public EventExecutorGroup workerGroup() {
        return workerGroup;
    }

    /** The open server, connection and HTTP/2 stream channels. */
    public Collection<Channel> trackedChannels() {
        return channels;
    }

    /** Closes every channel, then stops the event loops. */
    public CompletableFuture<?> shutdown() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The group holds the server channel, so accepting stops in the same step that closes
        // connections and streams; the listener runs once every close has completed.
        channels.close().addListener(closed -> {
            // A quiet period of 0 lets each loop stop as soon as it is idle, waiting at most 5
            // seconds for tasks still queued.
            bossGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS);
            workerGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).addListener(stopped -> {
                // done completes only after the worker group's shutdown future and then the boss
                // group's termination future have both finished.
                bossGroup.terminationFuture().addListener(bossStopped -> done.complete(null));
            });
        });
        return done;
    }

    /** Connects one stream channel (a connection in SOCKET mode) with its stream handler. */
    private final class StreamChannelHandler extends ChannelInboundHandlerAdapter {

        /**
         * Null until the creator accepts the stream. Every forwarding step checks it, so events
         * that arrive before opening or after a rejection are not passed on.
         */
        private NettyStream.StreamHandler handler;

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            // A plain SOCKET stream opens as soon as its connection is active. With TLS it waits
            // for a successful handshake in userEventTriggered, and an HTTP2 stream waits for its
            // headers frame.
            if (protocol == NettyServerProtocol.SOCKET && sslContext == null) {
                openSocketStream(ctx);
            }
            ctx.fireChannelActive();
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object event) {
            // Handled only in SOCKET mode: a successful handshake opens the stream and a failed
            // one opens nothing. Handshake events never reach the stream handler.
            if (event instanceof SslHandshakeCompletionEvent handshake && protocol == NettyServerProtocol.SOCKET) {
                if (handshake.isSuccess()) {
                    openSocketStream(ctx);
                }
            } else if (handler != null && handler.canHandleUserEvent(event)) {
                handler.handleUserEvent(event);
            }
            // Every event goes on down the pipeline, whether it was handled or not.
            ctx.fireUserEventTriggered(event);
        }

        private void openSocketStream(ChannelHandlerContext ctx) {
            // The cast holds because a TCP socket channel reports an InetSocketAddress.
            InetSocketAddress client = (InetSocketAddress) ctx.channel().remoteAddress();
            // SOCKET streams get headers built here that carry only the client address and port,
            // so the creator receives the same types in both modes.
            Http2Headers headers = new DefaultHttp2Headers()
                    .set(K2PStreamMetadata.CLIENT_ADDRESS, client.getAddress().getHostAddress())
                    .set(K2PStreamMetadata.CLIENT_PORT, String.valueOf(client.getPort()));
            // The number is the server-wide connection count, so two connections from the same
            // client address and port still get different stream ids.
            open(ctx, new NettyChannelStream(ctx.channel(), connectionCount.incrementAndGet(), transferSizes), headers);
        }

        private void open(ChannelHandlerContext ctx, NettyStream stream, Http2Headers headers) {
            try {
                handler = streamHandlerCreator.apply(stream, headers);
            } catch (Throwable t) {
                log.warn("Rejected stream {}", stream.streamId(), t);
                // On an HTTP/2 stream channel this closes only that stream; in SOCKET mode it
                // closes the whole connection.
                ctx.close();
                return;
            }
            // From now on the stream handler asks for data when it is ready for it.
            ctx.channel().config().setAutoRead(false);
            // Auto-read is now off, so this explicit read asks for the first data; later reads
            // come from receiveMore.
            ctx.read();
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            try {
                // Only the first headers frame opens the stream; any later headers frame, such as
                // trailers, is dropped.
                if (msg instanceof Http2HeadersFrame headersFrame) {
                    if (handler == null) {
                        open(ctx, new NettyHttp2Stream((Http2StreamChannel) ctx.channel(), transferSizes), headersFrame.headers());
                    }
                } else if (handler != null) {
                    // HTTP/2 data arrives in DATA frames and SOCKET data as raw buffers; anything
                    // that arrives before the stream opens is dropped.
                    ByteBuf data = msg instanceof Http2DataFrame dataFrame ? dataFrame.content() : (ByteBuf) msg;
                    handler.handleData(data);
                }
            } finally {
                // Every message is released here, whether it was handled, dropped or threw, so the
                // handler holds the data buffer only for the duration of handleData.
                ReferenceCountUtil.release(msg);
            }
        }

        @Override
        public void channelWritabilityChanged(ChannelHandlerContext ctx) {
            // Only the switch to writable is passed on, so the handler can resume sending once the
            // outbound buffer has drained.
            if (handler != null && ctx.channel().isWritable()) {
                handler.handleReadyForSend();
            }
            ctx.fireChannelWritabilityChanged();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Once a handler exists it decides what an error means, including failed writes sent
            // with the void promise; before that the channel is simply closed.
            if (handler != null) {
                handler.handleException(cause);
            } else {
                log.warn("Closing channel {} after an error", ctx.channel(), cause);
                ctx.close();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // handleClose is called only for streams that were opened; a rejected or unopened
            // stream just goes inactive.
            if (handler != null) {
                handler.handleClose();
            }
            ctx.fireChannelInactive();
        }
    }

    public static final class Builder {

        private final LogContext logContext;
        private final String listenerName;
        private final NettySslContext sslContext;
        private final BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> streamHandlerCreator;
        private final NettyServerProtocol protocol;
        /**
         * Defaults: one boss and one worker thread, flow control on, the connection window at the
         * HTTP/2 default, 8192-byte chunks and no per-send cap (0).
         */
        private int bossThreads = 1;
        private int workerThreads = 1;
        private boolean threadAffinityEnabled;
        private Http2Settings http2Settings = new Http2Settings();
        private boolean flowControlEnabled = true;
        private int http2ConnectionWindowSize = Http2CodecUtil.DEFAULT_WINDOW_SIZE;
        private int fileTransferChunkSize = 8192;
        private int byteBufferTransferChunkSize = 8192;
        private int maxDataTransferPerSendSize;
        /**
         * A LinkedHashMap keeps options in the order they were given, which is the order start
         * applies them; giving an option again replaces its value.
         */
        private final Map<ChannelOption<?>, Object> options = new LinkedHashMap<>();

        private Builder(LogContext logContext, String listenerName, NettySslContext sslContext,
                        BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> streamHandlerCreator,
                        NettyServerProtocol protocol) {
            this.logContext = logContext;
            this.listenerName = listenerName;
            this.sslContext = sslContext;
            this.streamHandlerCreator = streamHandlerCreator;
            this.protocol = protocol;
        }

        /** @param sslContext the TLS side of the listener, or null for plaintext */
        public static Builder newServerBuilder(LogContext logContext, String listenerName, NettySslContext sslContext,
                                               BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> streamHandlerCreator,
                                               NettyServerProtocol protocol) {
            return new Builder(logContext, listenerName, sslContext, streamHandlerCreator, protocol);
        }

        public Builder withBossThreads(int bossThreads) {
            this.bossThreads = bossThreads;
            return this;
        }

        public Builder withWorkerThreads(int workerThreads) {
            this.workerThreads = workerThreads;
            return this;
        }

        public Builder withThreadAffinityEnabled(boolean threadAffinityEnabled) {
            this.threadAffinityEnabled = threadAffinityEnabled;
            return this;
        }

        /**
         * The server copies this object when it is built, so changes made to it afterwards don't
         * reach the server.
         */
        public Builder withHttp2Settings(Http2Settings http2Settings) {
            this.http2Settings = http2Settings;
            return this;
        }

        /**
         * Turning flow control off sets both windows to the HTTP/2 maximum, overriding
         * withHttp2ConnectionWindowSize and the settings' initial window size.
         */
        public Builder withFlowControlEnabled(boolean flowControlEnabled) {
            this.flowControlEnabled = flowControlEnabled;
            return this;
        }

        public Builder withHttp2ConnectionWindowSize(int http2ConnectionWindowSize) {
            this.http2ConnectionWindowSize = http2ConnectionWindowSize;
            return this;
        }

        public Builder withFileTransferChunkSize(int fileTransferChunkSize) {
            this.fileTransferChunkSize = fileTransferChunkSize;
            return this;
        }

        public Builder withByteBufferTransferChunkSize(int byteBufferTransferChunkSize) {
            this.byteBufferTransferChunkSize = byteBufferTransferChunkSize;
            return this;
        }

        /**
         * Any value of 0 or less means no cap, since the send channel applies the cap only when it
         * is above 0.
         */
        public Builder withMaxDataTransferPerSendSize(int maxDataTransferPerSendSize) {
            this.maxDataTransferPerSendSize = maxDataTransferPerSendSize;
            return this;
        }

        /** An option of the listening socket. */
        public <T> Builder withOption(ChannelOption<T> option, T value) {
            options.put(option, value);
            return this;
        }

        public NettyServer build() {
            // Building creates the event loop groups; start only binds.
            return new NettyServer(this);
        }
    }
}
