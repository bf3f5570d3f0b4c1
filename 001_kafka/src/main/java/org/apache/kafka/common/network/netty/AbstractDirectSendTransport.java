package org.apache.kafka.common.network.netty;

import io.netty.buffer.Unpooled;

import java.io.IOException;

import kafka.network.netty.Selector;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.slf4j.Logger;

/**
 * Writes responses straight into a {@link NettyStream}, one at a time, on the stream's event loop.
 * A subclass hands each response to {@link #maybeSendResponse}, which decides when it becomes
 * {@link #pendingSendResponse} and calls {@link #sendResponse()}.
 */
public abstract class AbstractDirectSendTransport {

    protected final NettyStream nettyStream;
    protected final Time time;
    protected final Logger log;
    protected State state = State.OPEN;
    protected PendingResponse pendingSendResponse;
    private Selector.SelectorMetrics sensors;

    protected AbstractDirectSendTransport(NettyStream nettyStream, Time time, LogContext logContext) {
        this.nettyStream = nettyStream;
        this.time = time;
        this.log = logContext.logger(getClass());
    }

    protected void sensors(Selector.SelectorMetrics sensors) {
        this.sensors = sensors;
    }

    protected Selector.SelectorMetrics sensors() {
        return sensors;
    }

    /**
     * Writes the pending response, at most the server's per-send maximum in one call: a response
     * that is not done yet continues in a later task on the event loop, so other streams of the
     * loop get their turn. A completed response is handed to {@link #handleCompletedResponse()};
     * a stream that is closing gracefully closes once nothing is pending any more.
     */
    protected void sendResponse() {
        PendingResponse response = pendingSendResponse;
        if (response == null || state.isClosed()) {
            return;
        }
        try {
            response.writeTo(nettyStream.sendChannel());
        } catch (IOException e) {
            log.error("Failed to send response {} of request {}", response, response.requestDescription(), e);
            closeImmediately();
            return;
        }
        nettyStream.send(Unpooled.EMPTY_BUFFER, true);
        if (!response.completed()) {
            nettyStream.runOnEventLoop(this::sendResponse, false);
            return;
        }
        response.updateMetrics(time, false, true);
        handleCompletedResponse();
        response.release();
        if (state == State.CLOSING && hasNoPendingRequestsResponses()) {
            closeImmediately();
        }
    }

    protected void closeImmediately() {
        state = State.CLOSED;
        nettyStream.closeStream();
    }

    protected abstract void maybeSendResponse(PendingResponse pendingResponse);

    /** Called once {@link #pendingSendResponse} has been written in full. */
    protected abstract void handleCompletedResponse();

    protected abstract boolean hasNoPendingRequestsResponses();
}
