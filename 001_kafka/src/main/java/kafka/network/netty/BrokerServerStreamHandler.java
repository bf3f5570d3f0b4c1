package kafka.network.netty;

import io.confluent.kafka.multitenant.InetAddressToTenantContext;
import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http2.Http2ResetFrame;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import kafka.metrics.BrokerLoad;
import kafka.network.ConcurrentScheduledOperationLimiter;

import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.network.CommonConnectionThrottledException;
import org.apache.kafka.common.network.DelayedResponseAuthenticationException;
import org.apache.kafka.common.network.ProduceQuotaConnectionThrottledException;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.network.ReverseChannel;
import org.apache.kafka.common.network.ReverseNode;
import org.apache.kafka.common.network.TransferableChannel;
import org.apache.kafka.common.network.netty.AbstractDirectSendTransport;
import org.apache.kafka.common.network.netty.ByteBufReceive;
import org.apache.kafka.common.network.netty.ControlMessage;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.network.netty.PendingResponse;
import org.apache.kafka.common.network.netty.State;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ReadableBuf;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.slf4j.Logger;

import scala.jdk.javaapi.OptionConverters;

/**
 * Netty-based serverstream handler that implements Kafka request processing.
 * This handler receives data from a NettyStream and handles it directly through Kafka APIs.
 */
public class BrokerServerStreamHandler
        extends AbstractDirectSendTransport
        implements NettyStream.StreamHandler, RequestChannel.ProxyChannel {

    private BrokerKafkaRequestHandler kafkaRequestHandler;
    // Callback run once this per-stream handler has closed the stream and cleaned up its own state.
    private Runnable onCloseCompleteCallback;
    private Optional<ReverseNode.ReverseCallback> reverseCallback;
    // Gauges must use the listener-level metrics instance, not the per-stream NettyStream instance.
    private final NettyKafkaListenerMetrics listenerMetrics;
    private final NettyServerMetrics nettyServerMetrics;
    private final boolean tenantLatencyMetricEnabled;
    private final Optional<BrokerLoad> brokerLoad;

    // Sequence counter for requests
    private final AtomicLong sequenceIdGenerator = new AtomicLong(0);

    // Kafka request handling fields
    // Pending request buffers received from client
    private final Queue<ByteBuf> receivedBufs;
    // Pending request being read from client
    private ByteBufReceive pendingRequestBuf;
    // Holds active client request seqId until Kafka processing returns NoOpResponse.
    // seqId defaults to -1, to indicate that the processingRequestId is unset
    private long processingRequestId;
    private boolean throttled;
    private boolean reversed;

    // Ordered pipeline of request seqIds for Kafka produce-pipelining. Entries are enqueued after
    // RequestProcessedNotification and removed once the response completes or Kafka returns a NoOpResponse.
    // This queue intentionally includes both produce and non-produce requests. It preserves response order when
    // non-produce requests like metadata requests are followed by a produce, and it also backs the legacy
    // count-based inflight limit.
    private final IntSupplier pipeliningMaxInflightSupplier;
    private final Queue<Long> pipelinedRequests;
    private final Map<Long, PendingResponse> pipelinedResponses;

    // Inflight dispatch-budget accounting. Keyed by request seqId so the budget is released in response
    // lifecycle callbacks rather than inferred from Java enqueue. Server-side write queue state is not tracked here.
    //
    // Produce-specific accounting is present only when a positive per-connection inflight byte limit is
    // configured. Otherwise, canProcessRequest() preserves the existing count-based legacy pipelining behavior.
    private final Supplier<PipeliningInflightLimits> pipeliningInflightLimitsSupplier;
    private long produceInflightBytes = 0;
    // seqId -> wire request size, for produce requests only.
    private final Map<Long, Integer> produceInflightBytesBySeq = new HashMap<>();
    // seqIds of non-produce requests currently inflight, checked against the count-based limit
    // while the byte budget is in use.
    private final Set<Long> nonProduceInflightSeqs = new HashSet<>();

    // Response sending fields
    // Timeout for graceful connection close.
    private final int gracefulCloseTimeoutMs;

    private final int failedAuthenticationDelayMs;

    // helper and state for tracking the address to apiKey mapping on authentication failure
    private final InetAddressToTenantContext inetAddressToTenantContext;
    private final InetAddress clientAddress;

    private final ConcurrentScheduledOperationLimiter scheduledOperationLimiter;
    private final String composedConnectionId;
    private boolean receivedRstStream = false;
    // Prevents cleanup from being done multiple times
    private boolean cleanupDone = false;

    // Control message (channel close signaling) fields
    private boolean edgeSupportsControlMessages = false;
    // Encoded control messages waiting to be sent
    private final Queue<ByteBuf> pendingControlMessages;

    // Idleness check fields. A non-positive connectionMaxIdleNanos disables the idleness check.
    private final long connectionMaxIdleNanos;
    private final Set<ApiKeys> idlenessIgnoredApiKeys;
    private long lastActiveTimeNanos;
    private long lastIdleTimeNanos;

    public BrokerServerStreamHandler(
            NettyStream nettyStream,
            InetAddress clientAddress,
            IntSupplier pipeliningMaxInflightSupplier,
            Supplier<PipeliningInflightLimits> pipeliningInflightLimitsSupplier,
            int gracefulCloseTimeoutMs,
            NettyKafkaListenerMetrics listenerMetrics,
            NettyServerMetrics nettyServerMetrics,
            int failedAuthenticationDelayMs,
            InetAddressToTenantContext inetAddressToTenantContext,
            ConcurrentScheduledOperationLimiter scheduledOperationLimiter,
            Time time,
            boolean tenantLatencyMetricEnabled,
            long connectionMaxIdleMs,
            Set<ApiKeys> idlenessIgnoredApiKeys,
            Optional<ReverseNode.ReverseCallback> reverseCallback,
            String composedConnectionId,
            LogContext logContext,
            Optional<BrokerLoad> brokerLoad
    ) {
        super(nettyStream, time, logContext);

        // Graceful close configuration
        this.gracefulCloseTimeoutMs = gracefulCloseTimeoutMs;

        // init request handler fields
        this.receivedBufs = new ArrayDeque<>();
        this.pendingRequestBuf = null;
        this.processingRequestId = -1;
        this.throttled = false;
        this.reversed = false;

        this.listenerMetrics = listenerMetrics;
        this.nettyServerMetrics = nettyServerMetrics;
        this.tenantLatencyMetricEnabled = tenantLatencyMetricEnabled;
        this.brokerLoad = brokerLoad;
        this.pipeliningMaxInflightSupplier = pipeliningMaxInflightSupplier;
        this.pipeliningInflightLimitsSupplier = pipeliningInflightLimitsSupplier;
        // This is only the initial capacity. The deque grows if the supplier later allows more
        // inflight requests.
        this.pipelinedRequests = new ArrayDeque<>(pipeliningMaxInflightSupplier.getAsInt());
        this.pipelinedResponses = new HashMap<>();
        this.failedAuthenticationDelayMs = failedAuthenticationDelayMs;

        this.inetAddressToTenantContext = inetAddressToTenantContext;
        this.clientAddress = clientAddress;
        this.scheduledOperationLimiter = scheduledOperationLimiter;

        this.pendingControlMessages = new ArrayDeque<>();

        // For example, 600000 ms becomes 600,000,000,000 ns. Values that overflow saturate at
        // Long.MAX_VALUE, and a zero or negative value disables the idleness check.
        this.connectionMaxIdleNanos = TimeUnit.NANOSECONDS.convert(connectionMaxIdleMs, TimeUnit.MILLISECONDS);
        this.idlenessIgnoredApiKeys = idlenessIgnoredApiKeys;

        this.reverseCallback = reverseCallback;

        this.composedConnectionId = composedConnectionId;
    }

    /**
     * Initialize the handler with required Kafka components.
     */
    void init(
            BrokerKafkaRequestHandler kafkaRequestHandler,
            Selector.SelectorMetrics sensors,
            Runnable onCloseCompleteCallback) {
        this.kafkaRequestHandler = kafkaRequestHandler;
        this.onCloseCompleteCallback = onCloseCompleteCallback;
        sensors(sensors);
    }

    /**
     * Marks whether the edge supports control messages. Until this is enabled, sendControlMessage
     * drops every payload.
     */
    void setEdgeSupportsControlMessages(boolean supported) {
        this.edgeSupportsControlMessages = supported;
    }

    /**
     * Queues a control message for delivery to the client (also known as an "Edge")
     * which they use for various tasks based on the payload version. Can be used
     * for updating the client on new session IDs, etc.
     *
     * <p>The payload is wrapped in a {@link org.apache.kafka.common.network.netty.ControlMessage}
     * frame and queued. The control message is sent right away if no response is in flight,
     * otherwise once the current response has completed.
     *
     * <p>If the edge does not support control messages, this call is a no-op: the payload is
     * silently dropped.
     *
     * <p>May be called from background threads. The method marshals onto the stream's event loop via
     * {@link NettyStream#runOnEventLoop(Runnable, boolean)} so queue mutations stay
     * single-threaded with respect to the data path. Safe to call from the event loop.
     *
     * @param payload your data, also known as a blob or BLOB for the payload, should either be
     *                versioned or have an established structure so that the edge knows how to
     *                efficiently process it
     * @throws RejectedExecutionException if the channel has already been closed
     */
    void sendControlMessage(ByteBuf payload) {
        if (!edgeSupportsControlMessages) {
            // Edge doesn't support control messages; drop the payload.
            return;
        }
        log.debug("Queueing control message ({} bytes) on stream {}",
            payload.readableBytes(), nettyStream.streamId());
        // Retain so the buffer survives a caller's subsequent release() until the queued
        // runnable executes on the event loop. Combining the wrap and the queue under the
        // same release guard closes a race where ControlMessage's constructor throws
        // (e.g. allocation failure on a direct buffer), which would otherwise leak the
        // retained payload.
        payload.retain();
        try {
            nettyStream.runOnEventLoop(() -> {
                try {
                    if (state.isClosed() || receivedRstStream) {
                        return;
                    }
                    // The wrapper is closed on exit while its send buffer is retained. The queued
                    // bytes therefore outlive the wrapper and are released by the send or by
                    // cleanupPendingResponses.
                    try (ControlMessage msg = new ControlMessage(nettyStream.alloc(), payload)) {
                        ByteBuf wireBytes = msg.sendBuf().retain();
                        pendingControlMessages.offer(wireBytes);
                        drainPendingControlMessagesIfIdle();  // drain right away if possible
                    }
                } finally {
                    // This balances the retain taken before scheduling, on every path through the
                    // runnable, including the early return on a closed or reset stream.
                    payload.release();
                }
            }, false);
        } catch (RejectedExecutionException rejected) {
            // Event loop not running; release our retain so we don't leak the payload.
            payload.release();
            // The retain was already released above, so the caller gets the exception without
            // owning any extra reference.
            throw rejected;
        }
    }

    /**
     * Drains {@link #pendingControlMessages} onto the NettyStream if the stream state machine
     * allows it. Runs on the event loop.
     */
    private void drainPendingControlMessagesIfIdle() {
        // Control messages are never written in the middle of a response. They wait until
        // handleCompletedResponse clears pendingSendResponse.
        if (state.isClosed() || pendingSendResponse != null || receivedRstStream) {
            return;
        }
        ByteBuf pendingControlMessage;
        while ((pendingControlMessage = pendingControlMessages.poll()) != null) {
            nettyStream.send(pendingControlMessage, true);
        }
    }

    @Override
    public void handleData(ByteBuf data) {
        if (reversed) {
            // shouldn't happen
            throw new IllegalStateException("Received request on reversed stream");
        }

        log.debug("Processing request chunk of size {}", data.readableBytes());
        nettyServerMetrics.recordReceiveSize(data.readableBytes());

        // queue data to process on readable callback
        receivedBufs.add(data.retain());
        processReceivedBuffers();
    }

    @Override
    public void handleReadyForSend() {
        try {
            nettyStream.runOnEventLoop(this::sendResponse, true);
        } catch (Throwable t) {
            handleException(t);
        }
    }

    @Override
    public void handleException(Throwable t) {
        if (receivedRstStream) {
            // Client closed the stream; the error may be an IOException from the HTTP/2 codec
            // trying to write to the dying stream. Log at debug to avoid misleading ERROR noise
            // for normal client-initiated disconnections.
            log.debug("Client has closed the stream, connection {} is no longer active",
                nettyStream.streamId());
        } else {
            // Unexpected exception; log at error for observability.
            sensors().failedConnection.record();
            log.error("Exception occurred, closing connection {}", nettyStream.streamId(), t);
        }
        closeImmediately();
    }

    /**
     * Handles channel closure - cleans up all pending work and resources.
     * If the client has exited without signaling, the HTTP/2 stream transitions to CLOSED
     * and calls this method.
     */
    @Override
    public void handleClose() {
        if (reversed) {
            // reverse stream is delegated to the reverse-channel rpc.
            return;
        }

        boolean deferred = false;
        try {
            // Deferral applies only after a peer RST with received data still queued.
            // processReceivedBuffers closes the stream once the queue drains, and closeImmediately
            // then runs doCleanup because receivedRstStream is set.
            if (!state.isClosed() && receivedRstStream && !receivedBufs.isEmpty()) {
                // We've received data from client prior to stream closure and have outstanding receives
                // left to process. Wait till those are drained before cleaning up.
                log.debug("Connection {} has received RST_STREAM and has outstanding receives, "
                    + "deferring cleanup until outstanding client requests are drained", nettyStream.streamId());
                deferred = true;
                return;
            }
        } catch (Throwable t) {
            // Ignore and proceed with cleanup
            log.error("Exception occurred while setting up draining of client requests for connection {}",
                nettyStream.streamId(), t);
        } finally {
            // Cleanup runs on every path except deferral, including when the check above throws.
            if (!deferred) {
                doCleanup();
            }
        }
    }

    private void doCleanup() {
        // Both handleClose and closeImmediately (after an RST) reach this method, so it must run
        // at most once. Otherwise gauges would be decremented twice.
        if (cleanupDone) {
            log.debug("Cleanup already performed for connection {}, skipping", nettyStream.streamId());
            return;
        }
        cleanupDone = true;
        log.debug("Cleaning up resources for connection {}", nettyStream.streamId());
        // The state is set to CLOSED before anything is released. Kafka responses, control
        // messages and idle checks that arrive later then take their closed-state paths instead of
        // touching released state.
        state = State.CLOSED;
        cleanupPendingRequests();
        cleanupPendingResponses(true);
        // kafkaRequestHandler may be null if handleClose is called on a channel which has not been initialized.
        if (kafkaRequestHandler != null) {
            // The disconnect is reported before the request handler is closed.
            kafkaRequestHandler.notifyAuthenticatedDisconnection(composedConnectionId);
            kafkaRequestHandler.close();
        }
        if (onCloseCompleteCallback != null) {
            try {
                onCloseCompleteCallback.run();
            } catch (Throwable t) {
                log.error("Exception occurred while running onCloseCompleteCallback", t);
            }
        }
        // Release the pipelining gauges for requests still pipelined at close.
        if (pipelinedRequests.size() >= 2) {
            listenerMetrics.decreaseConnectionsWithRequestPipelinedCount();
        }
        if (!pipelinedRequests.isEmpty()) {
            // Each entry in pipelinedRequests was counted once in increaseProduceInflightRequests,
            // so all remaining entries are released here.
            listenerMetrics.decreaseProduceInflightRequests(pipelinedRequests.size());
        }
    }

    @Override
    public boolean canHandleUserEvent(Object event) {
        return event instanceof CloseStreamWithPublicCredentialEvent
            || event instanceof Http2ResetFrame;
    }

    @Override
    public void handleUserEvent(Object event) {
        // The stream is closed only when this handler's own credential matches the event's
        // credential.
        if (event instanceof CloseStreamWithPublicCredentialEvent publicCredentialEvent) {
            PublicCredential matchingCredential = publicCredentialEvent.credential();
            if (matchingCredential == null) {
                log.warn("Received CloseStreamWithPublicCredentialEvent with null matching credential, ignoring");
                return;
            }
            kafkaRequestHandler
                .publicCredential()
                .filter(cred -> cred.matches(matchingCredential))
                .ifPresent(unused -> {
                    log.debug("Closing stream {} with public credential {} immediately",
                        nettyStream.streamId(), matchingCredential);
                    closeImmediately();
                });
        } else if (event instanceof Http2ResetFrame resetFrame) {
            log.debug("Received RESET frame for connection {} with error code {} from the peer, " +
                "drain outstanding client requests", nettyStream.streamId(), resetFrame.errorCode());
            // Only a flag is set here. Queued requests are still drained, and cleanup happens when
            // the drain finishes or on the next close.
            receivedRstStream = true;
        }
    }

    @Override
    protected void closeImmediately() {
        super.closeImmediately();
        // client has requested to reset the stream, clean up now to save resources
        if (receivedRstStream) {
            doCleanup();
        }
    }

    private void processReceivedBuffers() {
        // No request is read while muted or while another request is still being processed.
        if (state.isClosed() || !canProcessRequest()) {
            return;
        }
        // When activity has been seen since the idle mark, the idle clock restarts at the start of
        // this processing pass. markRequestActive then runs during parsing and moves
        // lastActiveTimeNanos past it, so checkIdleTimeout only measures idleness once no counted
        // request has arrived since this mark.
        if (lastIdleTimeNanos < lastActiveTimeNanos) {
            lastIdleTimeNanos = time.nanoseconds();
        }

        while (!receivedBufs.isEmpty()) {
            ByteBuf byteBuf = receivedBufs.peek();
            if (pendingRequestBuf == null) {
                pendingRequestBuf = new ByteBufReceive(
                        nettyStream.alloc(),
                        kafkaRequestHandler.maxReceiveSize(),
                        kafkaRequestHandler.boundedRequestApiKeys(),
                        kafkaRequestHandler.boundedRequestMaxBytes()
                );
            }

            try {
                pendingRequestBuf.readFrom(byteBuf);
            } catch (org.apache.kafka.common.network.InvalidReceiveException e) {
                // After authentication the exception propagates to the caller of
                // processReceivedBuffers.
                if (kafkaRequestHandler.isAuthenticationComplete()) {
                    throw e;
                }
                // Client sent oversized/invalid data pre-authentication.
                // Defer disconnection via the auth failure pathway so the error response is
                // sent before the connection closes.
                handleAuthenticationFailure(new DelayedResponseAuthenticationException(
                        new AuthenticationException(
                                "Failing authentication due to invalid receive size", e
                        )
                ));
                return;
            }

            // Remove buf if there was nothing extra
            if (!byteBuf.isReadable()) {
                receivedBufs.poll();
                byteBuf.release();
            }

            // nothing to do yet - we still need more data for this request
            if (!pendingRequestBuf.complete()) {
                continue;
            }

            // else we have a complete receive - finish parsing it and process the request
            long sequenceId = sequenceIdGenerator.incrementAndGet();
            ReadableBuf readableBuf = pendingRequestBuf.payload();
            // Capture the wire size before any parse error so close() cannot hide inflight bytes.
            int requestSize = readableBuf.remaining();
            try {
                pendingRequestBuf.close();
                pendingRequestBuf = null; // null out the receive buffer so we don't close it again on exception
                // This is set before the request is submitted, so a response or notification for
                // it can be matched even if Kafka replies before the submit call returns.
                processingRequestId = sequenceId;

                // counts pipelined requests not dispatched to Kafka yet
                if (!pipelinedRequests.isEmpty()) {
                    // the first time a pipeline connection occurs add 1 to gauge
                    if (pipelinedRequests.size() == 1) {
                        listenerMetrics.increaseConnectionsWithRequestPipelinedCount();
                    }
                    // increase pipelined requests count
                    listenerMetrics.increaseRequestPipelinedCount();
                }

                RequestHeader header = kafkaRequestHandler.parseAndSubmitKafkaRequest(
                        readableBuf, composedConnectionId, sequenceId, this::markRequestActive);
                // The limits are read again here, so the mode can change between dispatch and
                // release. releaseInflightAccounting tolerates a seqId found in neither structure.
                if (producePipeliningUsesByteBudget(pipeliningInflightLimitsSupplier.get())) {
                    // A null header is counted against the non-produce count, not the byte budget.
                    if (header != null && header.apiKey() == ApiKeys.PRODUCE) {
                        produceInflightBytesBySeq.put(sequenceId, requestSize);
                        produceInflightBytes += requestSize;
                        listenerMetrics.increaseProduceInflightBytes(requestSize);
                    } else {
                        nonProduceInflightSeqs.add(sequenceId);
                    }
                }
            } catch (DelayedResponseAuthenticationException e) {
                handleAuthenticationFailure(e);
                return;
            } catch (CommonConnectionThrottledException e) {
                handleConnectionThrottledException(e);
                continue;
            } catch (ProduceQuotaConnectionThrottledException e) {
                handleProduceQuotaConnectionThrottledException(e);
                break;
            } catch (Throwable t) {
                handleException(t);
                return;
            } finally {
                readableBuf.close();
            }
            // At most one request is dispatched per pass. processingRequestId now blocks
            // canProcessRequest until RequestProcessedNotification, NoOpResponse or completion
            // frees it.
            break;
        }

        // It is possible for some exception handling to have closed the stream as part of receiving a buffer above.
        // The client could have also closed the stream concurrently. In both cases, we don't need to read more data.
        if (receivedRstStream && receivedBufs.isEmpty()) {
            log.debug("Drained all outstanding client requests for connection {}, closing stream immediately",
                nettyStream.streamId());
            closeImmediately();
        } else if (state.isOpen() && receivedBufs.isEmpty()) {
            nettyStream.receiveMore();
        }
    }

    private void markRequestActive(RequestHeader header) {
        // Requests whose api key is in idlenessIgnoredApiKeys do not count as activity. A null
        // header does count.
        if (connectionMaxIdleNanos > 0 && (header == null || !idlenessIgnoredApiKeys.contains(header.apiKey()))) {
            // If already activated, the idle check might be scheduled already. So we only update the time here
            lastActiveTimeNanos = time.nanoseconds();
        }
    }

    /**
     * Uses a count limit for ordinary pipelining and a byte budget for Produce pipelining. We check
     * both limits on purpose: Produce traffic has client-facing byte budgets, while non-produce requests
     * still need a bounded count of per-connection request work.
     */
    private boolean canProcessRequest() {
        // -1 means no request is being processed. Any other value blocks reading until that
        // request is released.
        if (throttled || processingRequestId != -1L) {
            return false;
        }
        PipeliningInflightLimits limits = pipeliningInflightLimitsSupplier.get();
        if (producePipeliningUsesByteBudget(limits)) {
            // The byte limit is checked before a request is read, not against the size of the next
            // request, so one request can overshoot the budget. For example, with a 1,048,576-byte
            // limit and 900,000 bytes inflight, a 500,000-byte produce is still admitted, and
            // inflight becomes 1,400,000 until responses release it.
            if (produceInflightBytes >= limits.produceMaxBytesPerConnection()
                    || pipelinedRequests.size() >= limits.produceMaxRequestsPerConnection()) {
                return false;
            }
            // With the byte budget active, the count limit applies only to non-produce requests,
            // while the total pipeline depth is capped separately by
            // produceMaxRequestsPerConnection.
            return nonProduceInflightSeqs.size() < pipeliningMaxInflightSupplier.getAsInt();
        }
        // Without a byte budget, every pipelined request, produce or not, counts against a single
        // count limit.
        return pipelinedRequests.size() < pipeliningMaxInflightSupplier.getAsInt();
    }

    private boolean producePipeliningUsesByteBudget(PipeliningInflightLimits limits) {
        // A zero or negative byte limit selects count-only pipelining.
        return limits.produceMaxBytesPerConnection() > 0;
    }

    private void releaseInflightAccounting(long sequenceId) {
        // Only requests dispatched while the byte budget was active have entries. Releasing an
        // unknown or already released seqId changes nothing.
        Integer bytes = produceInflightBytesBySeq.remove(sequenceId);
        if (bytes != null) {
            produceInflightBytes -= bytes;
            listenerMetrics.decreaseProduceInflightBytes(bytes);
        }
        nonProduceInflightSeqs.remove(sequenceId);
    }

    @Override
    public void receiveResponseFromKafka(RequestChannel.Response response) {
        nettyStream.runOnEventLoop(() -> processKafkaResponse(response), true);
    }

    private void processKafkaResponse(RequestChannel.Response response) {
        // record the time here as soon as it goes through the queue
        response.request().responseDequeueTimeNanos_$eq(time.nanoseconds());

        if (state.isClosed()) {
            skipSendingResponseOnDisconnectedClient(response);
            return;
        }

        long responseRequestSequenceId = response.request().sequenceId();
        log.debug("Received response {} of request = {} for seqId = {}", response, response.request().description(),
                responseRequestSequenceId);
        // The response is queued for sending first, through the SendResponse path, and the stream
        // is reversed only afterwards.
        if (response instanceof RequestChannel.SendResponseAndReverse sendResponseAndReverse) {
            processKafkaResponse(new RequestChannel.SendResponse(
                    sendResponseAndReverse.request(),
                    sendResponseAndReverse.responseSend(),
                    sendResponseAndReverse.onCompleteCallback()
            ));
            reverseStream(
                sendResponseAndReverse.request().context().connectionId(),
                sendResponseAndReverse.reverseNode()
            );
        } else if (response instanceof RequestChannel.SendResponse sendResponse) {
            PendingResponse pendingResponse = new SendResponsePendingResponse(
                sendResponse, tenantLatencyMetricEnabled, log, brokerLoad, sensors());
            maybeSendResponse(pendingResponse);
        } else if (response instanceof RequestChannel.StartThrottlingResponse) {
            mute();
        } else if (response instanceof RequestChannel.EndThrottlingResponse) {
            unmute();
        } else if (response instanceof RequestChannel.RequestProcessedNotification) {
            // Defensive: ensure the Kafka response corresponds to the request currently being processed
            if (processingRequestId != responseRequestSequenceId) {
                handleUnexpectedResponse(response);
                return;
            }
            enqueuePipelinedRequestAndProcessReceivedBuffers(responseRequestSequenceId);
        } else if (response instanceof RequestChannel.CloseConnectionResponse) {
            // immediately close the ProxyChannel
            updateRequestMetricsRecordIoTime(response);
            closeImmediately();
        } else if (response instanceof RequestChannel.CloseConnectionForSwitchoverResponse) {
            // need to gracefully close the serverStream and the ProxyChannel should treat their
            // request as closed
            updateRequestMetricsRecordIoTime(response);
            closeGracefully();
        } else if (response instanceof RequestChannel.NoOpResponse) {
            updateRequestMetricsRecordIoTime(response);
            // Defensive: ensure the Kafka response corresponds to the request currently being processed
            if (processingRequestId != responseRequestSequenceId) {
                handleUnexpectedResponse(response);
                return;
            }
            // response corresponds to the pipelined next request if there are any
            if (!pipelinedRequests.isEmpty() && pipelinedRequests.peek().equals(responseRequestSequenceId)) {
                pipelinedRequests.poll();
                listenerMetrics.decreaseProduceInflightRequests();
            }
            releaseInflightAccounting(responseRequestSequenceId);

            // Clearing the id before processReceivedBuffers lets the next buffered request be
            // read.
            processingRequestId = -1L;
            processReceivedBuffers();
        } else {
            handleUnexpectedResponse(response);
        }
    }

    private void skipSendingResponseOnDisconnectedClient(RequestChannel.Response response) {
        if (response instanceof RequestChannel.SendResponse) {
            log.debug("Attempting to send response via channel for which there is no open connection, "
                    + "connection id {}, response {} of request {}, receivedRstStream? {}",
                nettyStream.streamId(),
                response, response.request().description(),
                receivedRstStream);
            ((RequestChannel.SendResponse) response).responseSend().release();
        } else {
            // should not get any other response types
            log.error("After close received unexpected response type: {} for request {} ",
                response.getClass().getName(),
                response.request().description());
        }
        // Ensure all appropriate metrics are recorded
        listenerMetrics.recordResponseOnDisconnectedClient();
        // Increment error metrics here but do not record IO time, as this runs in the netty thread
        updateRequestMetrics(
                response, true, false, this.tenantLatencyMetricEnabled, this.time, this.log, this.brokerLoad,
                this.sensors());
    }

    @Override
    protected void maybeSendResponse(PendingResponse pendingResponse) {
        long responseRequestSequenceId = pendingResponse.sequenceId();

        // Responses leave in pipeline order. A response whose seqId is not at the head waits in
        // pipelinedResponses until earlier responses complete.
        if (!pipelinedRequests.isEmpty() && !pipelinedRequests.peek().equals(responseRequestSequenceId)) {
            // another request is expected before this response is sent, add to pipeline queue
            pipelinedResponses.put(responseRequestSequenceId, pendingResponse);

            // mark request completed if the request matches what is pending from processingRequestId
            if (processingRequestId == responseRequestSequenceId) {
                enqueuePipelinedRequestAndProcessReceivedBuffers(responseRequestSequenceId);
            }
        } else {
            // Only one response is sent at a time. A second one here means pipeline ordering was
            // broken.
            if (pendingSendResponse != null) {
                throw new IllegalStateException("Cannot send new response while another response is pending. "
                        + "This may indicate a concurrency or pipelining issue.");
            }
            pendingSendResponse = pendingResponse;
            // Only for SendResponse (data plane). Other response types must still reach
            // pendingResponse processing so their lifecycle side-effects complete correctly.
            if (receivedRstStream && pendingResponse instanceof SendResponsePendingResponse) {
                // Peer reset the stream mid-work. Drain buffered responses without sending them.
                log.info("Peer reset stream {}; draining buffered pipelined responses without sending", nettyStream.streamId());
                while (!state.isClosed() && pendingSendResponse instanceof SendResponsePendingResponse next) {
                    skipSendingResponseOnDisconnectedClient(next.sendResponse());
                    handleCompletedResponse();
                }
                sendResponse();
            } else {
                sendResponse();
            }
        }
    }

    private void enqueuePipelinedRequestAndProcessReceivedBuffers(long sequenceId) {
        // Add current request to pipeline queue to maintain response order
        pipelinedRequests.offer(sequenceId);
        listenerMetrics.increaseProduceInflightRequests();

        processingRequestId = -1L;
        processReceivedBuffers();
    }

    private void handleUnexpectedResponse(RequestChannel.Response response) {
        handleException(new IllegalStateException("Received unexpected "
            + response.getClass().getSimpleName()
            + " for request "
            + response.request().description()
            + ", expected seqId = "
            + processingRequestId
            + ", got seqId = "
            + response.request().sequenceId()));
    }

    @Override
    protected void handleCompletedResponse() {
        // After an RST the response never reached the client, so the request's onComplete callback
        // is not run.
        if (!receivedRstStream) {
            // Notify Kafka core that the response has been completely sent
            pendingSendResponse.notifyCompletion();
        }

        long completedRequestId = pendingSendResponse.sequenceId();
        log.debug("Completed response {} of request {}", pendingSendResponse,
                pendingSendResponse.requestDescription());
        // This must be cleared before draining control messages, because that drain does nothing
        // while a response is pending.
        pendingSendResponse = null;

        // The budget is released before processReceivedBuffers at the end, so the freed bytes or
        // count can admit the next request.
        releaseInflightAccounting(completedRequestId);

        // Flush any control messages that were buffered while this response was in flight.
        drainPendingControlMessagesIfIdle();

        // Check if this response corresponds to the next pipelined request
        if (!pipelinedRequests.isEmpty() && pipelinedRequests.peek().equals(completedRequestId)) {
            // Sanity check: we should not be also processing the same request
            // This state should never occur - RequestProcessedNotification for the
            // pipelined request would have been sent by Kafka prior to its NoOpResponse
            // and should have cleared the processingRequestId.
            if (processingRequestId == completedRequestId) {
                // A request in the pipeline must already have had processingRequestId cleared by
                // its RequestProcessedNotification.
                throw new IllegalStateException("There are pipelined requests and processing request id "
                        + "is same as completed "
                        + "request. RequestProcessedNotification for the pipelined request (seqId="
                        + completedRequestId
                        + ") should have cleared the processing request id.");
            }

            // Remove completed request from the pipeline queue
            pipelinedRequests.poll();
            listenerMetrics.decreaseProduceInflightRequests();

            // If more requests are pipelined, check if the next response is already ready
            if (!pipelinedRequests.isEmpty()) {
                // only one request is left, so the connection is no longer pipelining
                if (pipelinedRequests.size() == 1) {
                    listenerMetrics.decreaseConnectionsWithRequestPipelinedCount();
                }
                // The next response may not have arrived yet. In that case nothing is set, and it
                // goes straight to sending through maybeSendResponse when it comes, because its
                // seqId is now at the head.
                PendingResponse nextResponse = pipelinedResponses.remove(pipelinedRequests.peek());
                if (nextResponse != null) {
                    pendingSendResponse = nextResponse;
                }
            }
        }

        // if the completedRequestId is processing request then reset
        if (processingRequestId == completedRequestId) {
            processingRequestId = -1L;
        }

        processReceivedBuffers();
    }

    @Override
    protected boolean hasNoPendingRequestsResponses() {
        // True only when nothing is being processed, queued or awaiting send. closeGracefully uses
        // this to decide whether to close right away.
        return pendingSendResponse == null
                && pipelinedResponses.isEmpty()
                && pipelinedRequests.isEmpty()
                && processingRequestId == -1L;
    }

    /**
     * Closes the connection gracefully. This is used for RequestChannel.CloseConnectionForSwitchoverResponse
     * where the connection should be closed only after the ongoing requests and responses have been completed,
     * or once the graceful close timeout is reached.
     */
    void closeGracefully() {
        // Ensure close is executed on the event loop
        nettyStream.runOnEventLoop(() -> {
            if (!state.isOpen()) {
                log.debug("Stream is already closed or closing, ignoring graceful close request");
                return;
            }

            if (hasNoPendingRequestsResponses()) {
                log.debug("Stream is closing immediately due to send failure "
                    + "or no pending requests or responses");
                closeImmediately();
                return;
            }

            try {
                log.debug("Stream is gracefully closing with timeout {}ms", gracefulCloseTimeoutMs);
                // Server-side graceful close for a live stream.
                state = State.CLOSING;
                // schedule close with gracefulCloseTimeout
                nettyStream.scheduleWithDelayOnEventLoop(() -> {
                    log.debug("Graceful close timeout reached, closing stream immediately");
                    closeImmediately();
                }, gracefulCloseTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (Throwable t) {
                log.warn("Failed to schedule close, closing immediately", t);
                closeImmediately();
            }
        }, false);
    }

    /**
     * Reverse the stream if possible. There is no handling of responses or requests, since both cannot
     * exist for this state.
     * @param connectionId the connection id of the stream
     * @param reverseNode the target node to reverse the stream to
     */
    private void reverseStream(String connectionId, ReverseNode reverseNode) {
        // A stream can only be reversed with nothing queued, partly read or awaiting send. Because
        // the response of a SendResponseAndReverse is passed to maybeSendResponse just before this
        // call, it must no longer be pending here, or the stream is closed instead.
        if (
                pendingSendResponse != null
                || !pipelinedRequests.isEmpty()
                || pendingRequestBuf != null
                || !receivedBufs.isEmpty()
        ) {
            // Unexpected state.
            log.error("Cannot reverse stream {} with pending state", this);
            closeImmediately();
            return;
        }

        if (reverseCallback.isEmpty()) {
            log.error("Cannot reverse stream {} because callback is not set", this);
            closeImmediately();
            return;
        }

        // Clean up the handler before ceding control of the HTTP/2 stream to the reverse callback.
        handleClose();
        this.reversed = true;

        // Reverse the stream.
        try {
            reverseCallback.get().onReverseConnection(new ReverseChannel(nettyStream, reverseNode));
        } catch (Exception e) {
            log.error("Exception occurred while reversing stream {}", this, e);

            // Close the underlying HTTP/2 stream directly.
            nettyStream.closeStream();
        }
    }

    private void cleanupPendingResponses(boolean recordDisconnectedMetrics) {
        try {
            // Release pending response if present
            if (pendingSendResponse != null) {
                if (recordDisconnectedMetrics) {
                    recordMetricsOnCloseWithPendingResponse(pendingSendResponse);
                }
                pendingSendResponse.release();
                pendingSendResponse = null;
            }

            // Release all pipelined responses
            for (PendingResponse response : pipelinedResponses.values()) {
                // Auth-failure cleanup passes false, so those responses are dropped without
                // disconnected-client metrics.
                if (recordDisconnectedMetrics) {
                    recordMetricsOnCloseWithPendingResponse(response);
                }
                response.release();
            }
            pipelinedResponses.clear();

            // Release any control messages that were buffered but never sent
            ByteBuf pendingControlMessage;
            while ((pendingControlMessage = pendingControlMessages.poll()) != null) {
                // Queued control messages hold retained wire buffers, so each one is released.
                pendingControlMessage.release();
            }
        } catch (Throwable t) {
            // Catch all, we just want to do best-effort cleanup
            log.error("Error while releasing pending responses", t);
        }
    }

    private void recordMetricsOnCloseWithPendingResponse(PendingResponse pendingResponseForMetrics) {
        log.info("Connection id {} disconnected while trying to send response {} of request {}",
            nettyStream.streamId(),
            pendingResponseForMetrics,
            pendingResponseForMetrics.requestDescription());

        listenerMetrics.recordResponseOnDisconnectedClient();

        // The error metrics are recorded here in the netty thread, without IO time
        pendingResponseForMetrics.updateMetrics(time, true, false);
    }

    private void cleanupPendingRequests() {
        // Release any partial request being read
        if (pendingRequestBuf != null) {
            try {
                pendingRequestBuf.close();
                pendingRequestBuf = null;
            } catch (Throwable t) {
                // Catch all, we just want to do best-effort cleanup
                log.error("Error while releasing request buffer", t);
            }
        }
        // Release any data that was buffered but never processed
        while (!receivedBufs.isEmpty()) {
            // safeRelease logs instead of throwing, so one bad buffer does not stop the rest from
            // being released.
            ReferenceCountUtil.safeRelease(receivedBufs.poll());
        }
        // Connection teardown means those requests cannot be dispatched or completed. Clear their inflight
        // accounting so byte-budget gauges and backpressure state do not retain phantom work.
        if (produceInflightBytes > 0) {
            // The running total is taken out of the listener gauge in one step before the
            // per-seqId map is cleared.
            listenerMetrics.decreaseProduceInflightBytes(produceInflightBytes);
        }
        produceInflightBytesBySeq.clear();
        produceInflightBytes = 0;
        nonProduceInflightSeqs.clear();
    }

    private void handleAuthenticationFailure(DelayedResponseAuthenticationException e) {
        // don't process requests while we wait to fail authentication
        mute();

        if (inetAddressToTenantContext != null
                && inetAddressToTenantContext.isTrackInetAddressToAPIKeyEnabled()) {
            inetAddressToTenantContext.trackAPIKeyByInetAddress(clientAddress, null);
        }

        // cancel other pending requests and responses on authentication error
        cleanupPendingRequests();
        cleanupPendingResponses(false);

        kafkaRequestHandler.logAuthenticationFailureMetrics(nettyStream.streamId(), e);

        // schedule authentication failure after failedAuthenticationDelayMs
        scheduledOperationLimiter.handleDelayedOperation(nettyStream, failedAuthenticationDelayMs,
                () -> kafkaRequestHandler.sendAuthenticationFailureResponseAndClose(nettyStream.streamId()));
    }

    private void handleConnectionThrottledException(CommonConnectionThrottledException e) {
        // don't process requests while we wait out throttle time
        mute();

        // With a zero throttle time, queued work is kept and the close is scheduled with no delay.
        if (e.throttleTimeMs > 0) {
            // cancel other pending requests and responses
            cleanupPendingRequests();
            cleanupPendingResponses(true);
        }

        // schedule close after throttle time
        scheduledOperationLimiter.handleDelayedOperation(nettyStream, e.throttleTimeMs, this::closeImmediately);
    }

    private void handleProduceQuotaConnectionThrottledException(ProduceQuotaConnectionThrottledException e) {
        // Don't process requests while we wait out throttle time to apply backpressure,
        // but keep received requests/responses in queues so they can be dequeued once we unmute.
        mute();

        // Close instead of scheduling if the limiter is already at its maximum of concurrent scheduled operations
        if (scheduledOperationLimiter.getMaxConcurrentScheduledOperations() > 0
                && scheduledOperationLimiter.getCurrentDelayedCount()
                >= scheduledOperationLimiter.getMaxConcurrentScheduledOperations()) {
            log.debug(
                    "Closing stream {} due to scheduled operations limit exceeded during produce quota throttling "
                            + "(current: {}, max: {})",
                    nettyStream.streamId(),
                    scheduledOperationLimiter.getCurrentDelayedCount(),
                    scheduledOperationLimiter.getMaxConcurrentScheduledOperations()
            );

            // Close immediately to avoid unbounded delayed operation growth
            // Note: Cleanup of pending state is handled by closeImmediately() -> doCleanup()
            closeImmediately();
        } else {
            // schedule unmute after throttle time
            scheduledOperationLimiter.handleDelayedOperation(
                    nettyStream, e.throttleTimeMs, this::unmute
            );
        }
    }

    private void updateRequestMetricsRecordIoTime(RequestChannel.Response response) {
        updateRequestMetrics(
                response, false, true, this.tenantLatencyMetricEnabled, this.time, this.log, this.brokerLoad,
                this.sensors());
    }

    private static void updateRequestMetrics(
            RequestChannel.Response response,
            boolean isDisconnectedClient,
            boolean shouldRecordSendIoTime,
            boolean tenantLatencyMetricEnabled,
            Time time,
            Logger log,
            Optional<BrokerLoad> brokerLoad,
            Selector.SelectorMetrics sensors) {
        try {
            // Send IO time is measured from when the response was dequeued on the event loop
            long responseSendIoTimeNanos = 0L;
            // Send IO time is recorded only when requested. Disconnected and closed paths pass
            // false and report 0.
            if (shouldRecordSendIoTime) {
                responseSendIoTimeNanos = time.nanoseconds() - response.request().responseDequeueTimeNanos();
            }
            // The network queue time is not tracked in Netty, so is set to 0
            response.request().updateRequestMetrics(
                    0L, responseSendIoTimeNanos, response, OptionConverters.toScala(brokerLoad), sensors,
                    tenantLatencyMetricEnabled, isDisconnectedClient);
        } catch (Throwable t) {
            // Catch all, we just want to do best-effort cleanup
            log.error("Error while updating request metrics of response {} of request {}",
                response, response.request().description(), t);
        }
    }

    // ------------------------------accessors for tests---------------------------
    boolean reversed() {
        return reversed;
    }

    Collection<Long> pipelinedRequests() {
        return Collections.unmodifiableCollection(pipelinedRequests);
    }

    Map<Long, PendingResponse> pipelinedResponses() {
        return Collections.unmodifiableMap(pipelinedResponses);
    }

    long processingRequestId() {
        return processingRequestId;
    }

    long produceInflightBytes() {
        return produceInflightBytes;
    }

    int nonProduceInflightCount() {
        return nonProduceInflightSeqs.size();
    }

    PendingResponse pendingSendResponse() {
        return pendingSendResponse;
    }

    /**
     * This setter bypasses the ordering rules that maybeSendResponse and handleCompletedResponse
     * enforce.
     */
    void pendingSendResponse(PendingResponse pendingSendResponse) {
        this.pendingSendResponse = pendingSendResponse;
    }

    State state() {
        return state;
    }

    /**
     * This setter skips doCleanup, so gauges and buffers are left as they are.
     */
    void setState(State testState) {
        this.state = testState;
    }

    boolean hasReceivedBufs() {
        return !receivedBufs.isEmpty();
    }

    int pendingControlMessagesSize() {
        return pendingControlMessages.size();
    }

    void testDrainPendingControlMessages() {
        drainPendingControlMessagesIfIdle();
    }

    boolean isThrottled() {
        return throttled;
    }

    boolean receivedRstStream() {
        return receivedRstStream;
    }

    boolean isCleanupDone() {
        return cleanupDone;
    }

    // ------------------------------end of accessors for tests---------------------------

    private void mute() {
        throttled = true;
    }

    private void unmute() {
        throttled = false;
        // Reading resumes right away, so requests that arrived while muted are processed without
        // waiting for new data.
        processReceivedBuffers();
    }

    private record SendResponsePendingResponse(RequestChannel.SendResponse sendResponse,
                                                  boolean tenantLatencyMetricEnabled,
                                                  Logger log,
                                                  Optional<BrokerLoad> brokerLoad,
                                                  Selector.SelectorMetrics sensors)
            implements PendingResponse {

        public void notifyCompletion() {
            // onComplete is a Scala Option, and the callback runs only when one is present.
            sendResponse.onComplete().foreach(c -> c.apply(sendResponse.responseSend()));
        }

        public long sequenceId() {
            return sendResponse.request().sequenceId();
        }

        public Optional<ApiKeys> apiKey() {
            return Optional.of(sendResponse.request().header().apiKey());
        }

        public int correlationId() {
            return sendResponse.request().header().correlationId();
        }

        public boolean completed() {
            return sendResponse.responseSend().completed();
        }

        public long size() {
            return sendResponse.responseSend().size();
        }

        public void release() {
            sendResponse.responseSend().release();
        }

        public void updateMetrics(Time time, boolean isDisconnectedClient, boolean recordIoTime) {
            updateRequestMetrics(
                    sendResponse, isDisconnectedClient, recordIoTime, tenantLatencyMetricEnabled, time, log, brokerLoad, sensors
            );
        }

        public long writeTo(TransferableChannel channel) throws IOException {
            return sendResponse.responseSend().writeTo(channel);
        }

        public String toString() {
            return sendResponse.toString();
        }

        @Override
        public Optional<Short> apiVersion() {
            return Optional.of(sendResponse.request().header().apiVersion());
        }

    }

    /**
     * Starts idleness check for the connection.
     * This method is called when the connection is established but before the actual processing starts.
     */
    void initIdlenessCheck() {
        log.debug("Init idleness check for connection {}", nettyStream.streamId());
        // Both timestamps start equal, so the first check treats the connection as idle since init
        // unless a counted request arrives first.
        lastActiveTimeNanos = lastIdleTimeNanos = time.nanoseconds();
        if (connectionMaxIdleNanos > 0) {
            scheduleIdlenessCheck(connectionMaxIdleNanos);
        }
    }

    private void checkIdleTimeout() {
        // Check state to avoid scheduling more checks after the connection closes
        if (!state.isOpen()) {
            log.debug("Stream is closed or closing, skipping reader idle timeout check");
            return;
        }

        long currentTimeNanos = time.nanoseconds();
        // lastIdleTimeNanos < lastActiveTimeNanos means a counted request arrived after the idle
        // mark. The full period is granted again without measuring, and processReceivedBuffers
        // moves the idle mark forward on its next pass.
        if (lastIdleTimeNanos < lastActiveTimeNanos) {
            // Seen active during last check, scheduling the next one as normal
            scheduleIdlenessCheck(connectionMaxIdleNanos);
            return;
        }

        long idleTimeNanos = currentTimeNanos - lastIdleTimeNanos;
        if (idleTimeNanos >= connectionMaxIdleNanos) {
            log.debug("About to close the idle connection from {} due to being idle for {} millis",
                nettyStream.streamId(),
                TimeUnit.MILLISECONDS.convert(idleTimeNanos, TimeUnit.NANOSECONDS));
            closeImmediately();
            // The idle-close sensor is recorded only for connections closed by this check.
            sensors().idleConnectionClosed.record();
        } else {
            // Calculating when the idleness will be exactly timeout
            long remainingIdleTimeNanos = connectionMaxIdleNanos - idleTimeNanos;
            log.debug("Connection {} has been idle for {} millis, rescheduling idleness check for {} millis",
                nettyStream.streamId(),
                TimeUnit.MILLISECONDS.convert(idleTimeNanos, TimeUnit.NANOSECONDS),
                TimeUnit.MILLISECONDS.convert(remainingIdleTimeNanos, TimeUnit.NANOSECONDS));
            scheduleIdlenessCheck(remainingIdleTimeNanos);
        }
    }

    private void scheduleIdlenessCheck(long delayNanos) {
        // All operations are done in the event loop, so no need to handle race condition
        nettyStream.scheduleWithDelayOnEventLoop(this::checkIdleTimeout, delayNanos, TimeUnit.NANOSECONDS);
    }

}
