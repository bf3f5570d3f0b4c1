package org.apache.kafka.common.network.netty;

/** The life of a stream's send side: open, closing once pending work is done, closed. */
public enum State {
    OPEN,
    CLOSING,
    CLOSED;

    public boolean isOpen() {
        return this == OPEN;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
