package kafka.tier.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object store read that, on close, drains a small unread remainder so that its connection can
 * be reused, and aborts the connection when more than autoAbortSize bytes are left.
 */
public abstract class AutoAbortingGenericInputStream extends InputStream {
    protected final InputStream in;
    private final long autoAbortSize;
    private final long streamSize;
    private long bytesRead = 0;

    protected AutoAbortingGenericInputStream(InputStream in, long autoAbortSize, long streamSize) {
        this.in = in;
        this.autoAbortSize = autoAbortSize;
        this.streamSize = streamSize;
    }

    /** Drops the connection without reading the rest. */
    protected abstract void abort();

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() {
        try {
            if (streamSize - bytesRead > autoAbortSize) {
                abort();
            } else {
                in.transferTo(OutputStream.nullOutputStream());
            }
            in.close();
        } catch (IOException e) {
            abort();
        }
    }
}
