package io.confluent.rest;

import java.util.List;

/**
 * What a broker provides to {@link DescribeLogOffsetsHandler}: the log offsets of the given partitions of a topic, as
 * this broker hosts them.
 */
public interface DescribeLogOffsetsHandle {
    DescribeLogOffsetsResponse describeLogOffsets(String topic, List<Integer> partitions);
}
