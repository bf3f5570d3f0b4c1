/*
 * A FileInputStream that passes the count of bytes returned by each single-byte or ranged read to
 * the throttler's maybeThrottle.
 */
package io.confluent.kafka.storage.tier.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.kafka.storage.internals.utils.Throttler;

/**
 * Reads a file no faster than the throttler's rate.
 */
public class ThrottledFileInputStream extends FileInputStream {
    private final Throttler throttler;

    public ThrottledFileInputStream(File file, Throttler throttler) throws IOException {
        super(file);
        this.throttler = throttler;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream (-1) returns no byte, so nothing is counted.
        if (b >= 0) {
            throttler.maybeThrottle(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Counts only bytes actually read; a result of 0 or -1 adds nothing.
        if (n > 0) {
            throttler.maybeThrottle(n);
        }
        return n;
    }
}
