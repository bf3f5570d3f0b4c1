package io.confluent.kafka.storage.tier.store;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Collections;
import java.util.List;

/**
 * The parts of a segment read one after the other as a single object of known length. Closing it
 * closes every part.
 */
public class CombinedObjectStream extends FilterInputStream {
    private final long length;

    public CombinedObjectStream(List<InputStream> parts, long length) {
        super(new SequenceInputStream(Collections.enumeration(parts)));
        this.length = length;
    }

    public long length() {
        return length;
    }
}
