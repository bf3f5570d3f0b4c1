package org.apache.kafka.common.network.netty;

import java.io.IOException;
import java.util.Optional;

import org.apache.kafka.common.network.TransferableChannel;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.utils.Time;

/** A response waiting to be written to a stream by an {@link AbstractDirectSendTransport}. */
public interface PendingResponse {

    /** The sequence number of the request this answers on its stream. */
    long sequenceId();

    Optional<ApiKeys> apiKey();

    Optional<Short> apiVersion();

    int correlationId();

    boolean completed();

    long size();

    /** Frees what the response holds once it is written. */
    void release();

    /** Tells the request's owner that the response has been sent in full. */
    void notifyCompletion();

    void updateMetrics(Time time, boolean isDisconnectedClient, boolean recordIoTime);

    long writeTo(TransferableChannel channel) throws IOException;

    default String requestDescription() {
        return toString();
    }
}
