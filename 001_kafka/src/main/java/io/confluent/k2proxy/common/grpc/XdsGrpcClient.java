package io.confluent.k2proxy.common.grpc;

import io.grpc.ManagedChannel;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.StreamObserver;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.ssl.SslContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.network.netty.Utils;
import org.apache.kafka.common.utils.internals.ExponentialBackoff;
import org.apache.kafka.common.utils.internals.LogContext;
import org.slf4j.Logger;

/**
 * Abstract base class for xDS-based gRPC clients.
 * Provides common functionality for managing ADS streams including:
 * - Stream creation and lifecycle management
 * - Backoff/retry logic
 * - Error handling
 * - Resource cleanup
 *
 * @param <T> The request type for the ADS stream
 * @param <S> The response type from the ADS stream
 */
public abstract class XdsGrpcClient<T, S> {

    protected final Logger log;

    protected volatile ManagedChannel channel;
    protected final ExponentialBackoff backoff;

    protected StreamObserver<T> outboundStream;
    private volatile StreamObserver<S> activeObserver;
    protected volatile boolean stopped = false;
    /**
     * This indexes the backoff. It resets after each handled response that did not restart the
     * stream and rises once per restart, so delays grow only across consecutive failures.
     */
    protected int restartAttempts = 0;

    private final EventLoopGroup eventLoopGroup;
    private final SocketAddress address;
    private final SslContext sslContext;
    /**
     * This also serves as the channel's callback executor, so stream starts, responses and
     * restarts all share it.
     */
    private final ScheduledExecutorService streamScheduler; // executes startStream()
    private final GrpcEventListener eventListener;
    private final GrpcClientConfig grpcClientConfig;

    /**
     * Restarts schedule this Runnable, so a restarted startStream()'s future is discarded. Only
     * the first caller's future is ever observed.
     */
    private final Runnable startStreamRunnable = this::startStream;

    protected XdsGrpcClient(
            final SocketAddress address,
            final ExponentialBackoff backoff,
            final LogContext logContext,
            final EventLoopGroup eventLoopGroup,
            final SslContext sslContext,
            final ScheduledExecutorService streamScheduler,
            final GrpcEventListener eventListener,
            final GrpcClientConfig grpcClientConfig) {
        this.log = logContext.logger(getClass());
        this.backoff = backoff;
        this.address = address;
        this.eventLoopGroup = eventLoopGroup;
        this.sslContext = sslContext;
        this.streamScheduler = streamScheduler;
        this.eventListener = eventListener;
        this.grpcClientConfig = grpcClientConfig;
    }

    /**
     * Starts the ADS stream and returns a future that completes with the first response.
     */
    public CompletableFuture<Void> startStream() {
        // handleResponse is expected to complete this future on the first good response. The error
        // paths fail it only while it is still pending, so later failures never change its result.
        final CompletableFuture<Void> future = new CompletableFuture<>();

        StreamObserver<S> responseObserver = new StreamObserver<S>() {
            @Override
            public void onNext(S response) {
                try {
                    handleResponse(response, future);
                    // This resets only after handleResponse returns normally without restarting
                    // the stream, so a response that throws keeps the backoff growing.
                    if (activeObserver == this) {
                        restartAttempts = 0;
                    }
                } catch (Throwable e) {
                    log.error("Error while processing response, restarting stream", e);
                    // This routes through this observer's onError, which fails the pending future
                    // and schedules a restart.
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // A callback from a stream that was already replaced is ignored.
                if (activeObserver != this) {
                    return;
                }
                log.error("Stream error, restarting stream", t);
                eventListener.onError(t);

                if (!future.isDone()) {
                    future.completeExceptionally(t);
                }
                // There is no stopped check here because restartStream returns early once the
                // client is stopped.
                restartStream();
            }

            @Override
            public void onCompleted() {
                if (!future.isDone()) {
                    future.completeExceptionally(new RuntimeException("Stream completed before first response is received"));
                }

                log.info("Stream completed");
                // A completion from the server triggers a restart. After shutdown(), stopped
                // suppresses the restart, since shutdown itself completes the outbound stream.
                if (!stopped) {
                    restartStream();
                }
            }
        };

        // The stopped check runs inside the task, so it also catches a shutdown that happened
        // after this task was queued.
        streamScheduler.execute(() -> {
            if (stopped) {
                log.info("Not starting stream - client is stopped");
                if (!future.isDone()) {
                    future.completeExceptionally(new IllegalStateException("Client is stopped"));
                }
                return;
            }

            try {
                activeObserver = responseObserver;
                outboundStream = createStream(getOrCreateChannel(), responseObserver);

                T initialRequest = createInitialRequest();
                // If sending the initial request throws, it counts as a creation failure and
                // triggers a backoff restart.
                outboundStream.onNext(initialRequest);

                log.info("ADS stream created, waiting for first response");
                eventListener.onStreamCreated();

            } catch (Exception e) {
                eventListener.onStreamCreationFailed(e);

                log.error("Error starting stream", e);
                if (!future.isDone()) {
                    future.completeExceptionally(e);
                }
                restartStream();
            }
        });

        return future;
    }

    /**
     * Stops the client and cleans up resources.
     */
    public CompletableFuture<Void> shutdown() {
        // A repeat call returns an already-completed future and does not wait for the first
        // shutdown to finish.
        if (stopped) {
            return CompletableFuture.completedFuture(null);
        }

        // This is set before the stream is closed so that observer callbacks caused by closing see
        // it and do not restart.
        stopped = true;
        log.info("Shutting down gRPC client");

        if (outboundStream != null) {
            try {
                outboundStream.onCompleted();
            } catch (Exception e) {
                log.error("Error while stopping stream", e);
            }

            outboundStream = null;
        }

        if (channel == null) {
            log.warn("Channel was never created, nothing to shut down");
            streamScheduler.shutdown();
            return CompletableFuture.completedFuture(null);
        }

        return shutdownThreads();
    }

    private CompletableFuture<Void> shutdownThreads() {
        // The channel is closed on streamScheduler. handleAsync() then shuts the scheduler down,
        // off its own thread, whether or not the channel step threw, so the worst case waits 30 s
        // plus 5 s.
        return CompletableFuture.runAsync(() -> {
            channel.shutdown();

            try {
                if (!channel.awaitTermination(30, TimeUnit.SECONDS)) {
                    log.warn("Channel did not terminate within 30 seconds");
                    channel.shutdownNow();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, then the channel is forced closed instead of
                // left draining.
                Thread.currentThread().interrupt();
                log.error("Interrupted while shutting down channel", e);
                channel.shutdownNow();
            }
        }, streamScheduler).handleAsync((a, ex) -> {
            streamScheduler.shutdown();
            try {
                if (!streamScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    log.warn("streamScheduler did not terminate within 5 seconds");
                    streamScheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error("Interrupted while shutting down streamScheduler", e);
                streamScheduler.shutdownNow();
            }
            return null;
        });
    }

    /**
     * This is synchronized so concurrent callers cannot both see no channel and build two. A
     * shut-down or terminated channel is replaced as well.
     */
    private synchronized ManagedChannel getOrCreateChannel() {
        if (channel == null || channel.isShutdown() || channel.isTerminated()) {
            log.info("Creating new managed channel for fresh DNS resolution");
            channel = createChannel();
        }
        return channel;
    }

    /**
     * Create a managed channel.
     * Uses host:port as a DNS target if address is InetSocketAddress,
     * otherwise falls back to using the SocketAddress directly.
     * @return New ManagedChannel
     */
    protected ManagedChannel createChannel() {
        NettyChannelBuilder builder;

        // A host:port target lets the resolver return several addresses that round_robin spreads
        // calls across. Other addresses connect directly with no balancing policy.
        if (address instanceof InetSocketAddress) {
            // Use DNS for TCP connections to leverage round-robin load balancing
            InetSocketAddress inetAddr = (InetSocketAddress) address;
            String host = inetAddr.getHostString();
            String target = (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + inetAddr.getPort();
            builder = NettyChannelBuilder.forTarget(target)
                    .eventLoopGroup(eventLoopGroup)
                    .channelType(Utils.channelTypeForEventLoop(eventLoopGroup, false))
                    .executor(streamScheduler)
                    .defaultLoadBalancingPolicy("round_robin");
            log.info("Creating NettyChannel for TCP target: {}", target);
        } else {
            // Fall back to direct address for UDS connections
            builder = NettyChannelBuilder.forAddress(address)
                    .eventLoopGroup(eventLoopGroup)
                    .channelType(Utils.channelTypeForEventLoop(eventLoopGroup, true))
                    .executor(streamScheduler);
            log.info("Creating NettyChannel for UDS address: {}", address);
        }

        // A null SslContext means plaintext.
        if (sslContext == null) {
            builder.usePlaintext();
        } else {
            builder.sslContext(sslContext);
        }

        return grpcClientConfig.getChannelBuilder(builder).build();
    }

    /**
     * Restarts the ADS stream after a failure.
     * Also forces channel recreation to get fresh DNS resolution.
     */
    protected void restartStream() {
        if (stopped) {
            log.info("Not restarting - stream is stopped");
            return;
        }

        // The delay uses the count before incrementing, so the first restart uses backoff(0) while
        // the log reports attempt #1.
        long delayMs = backoff.backoff(restartAttempts);
        restartAttempts++;
        activeObserver = null;

        // Force channel recreation by shutting down current channel and creating a fresh one

        if (this.channel != null) {
            log.info("Forcing channel recreation for fresh DNS resolution");
            // shutdownNow() cancels the old call and is not awaited here. The next startStream finds
            // channel null and builds a new one, which resolves the target again.
            this.channel.shutdownNow();
            this.channel = null;
        }

        log.info("Restarting stream in {} ms (attempt #{})", delayMs, restartAttempts);
        streamScheduler.schedule(startStreamRunnable, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends a NACK (negative acknowledgment) for the given response.
     */
    protected void sendNack(S response, String errorDetail, String typeUrl) {
        if (outboundStream == null) {
            log.warn("Cannot send NACK - outbound stream is null");
            return;
        }

        try {
            T nackRequest = createNackRequest(response, errorDetail, typeUrl);
            outboundStream.onNext(nackRequest);
        } catch (Exception e) {
            log.error("Error sending NACK", e);
            // A failed ACK or NACK write is handled like a stream failure and restarts with
            // backoff.
            restartStream();
        }
    }

    /**
     * Sends an ACK (positive acknowledgment) for the given response.
     */
    protected void sendAck(S response, String typeUrl) {
        if (outboundStream == null) {
            log.warn("Cannot send ACK - outbound stream is null");
            return;
        }

        try {
            T ackRequest = createAckRequest(response, typeUrl);
            outboundStream.onNext(ackRequest);
        } catch (Exception e) {
            log.error("Error sending ACK", e);
            restartStream();
        }
    }

    // Abstract methods that subclasses must implement

    /**
     * Creates the ADS stream using the channel.
     */
    protected abstract StreamObserver<T> createStream(ManagedChannel channel, StreamObserver<S> responseObserver);

    /**
     * Creates the initial request to send after stream is established.
     */
    protected abstract T createInitialRequest();

    /**
     * Handles a response from the ADS stream.
     * If the response is successfully processed, the future should be completed.
     */
    protected abstract void handleResponse(S response, CompletableFuture<Void> future);

    /**
     * Creates a NACK request for the given response.
     */
    protected abstract T createNackRequest(S response, String errorDetail, String typeUrl);

    /**
     * Creates an ACK request for the given response.
     */
    protected abstract T createAckRequest(S response, String typeUrl);

    /**
     * Get the gRPC channel for testing purposes.
     *
     * @return The current managed channel, created if it does not exist or is shut down.
     */
    synchronized public ManagedChannel getChannelForTest() {
        return getOrCreateChannel();
    }

    /**
     * Get restart attempts count for testing purposes.
     *
     * @return Number of restart attempts.
     */
    int getRestartAttemptsForTest() {
        return restartAttempts;
    }

}
