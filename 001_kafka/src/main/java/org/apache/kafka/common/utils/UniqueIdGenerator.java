package org.apache.kafka.common.utils;

import java.util.concurrent.atomic.AtomicLong;

/** Makes ids unique within the process: the time they are made at and a counter. */
public class UniqueIdGenerator {

    private final AtomicLong counter = new AtomicLong();

    public String generate(long nowMs) {
        return nowMs + "-" + counter.incrementAndGet();
    }
}
