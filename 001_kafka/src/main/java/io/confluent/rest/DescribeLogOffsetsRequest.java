package io.confluent.rest;

import java.util.List;

/**
 * Body of {@code POST /v1/logoffsets/describe}: the topic and the partitions to describe.
 */
public record DescribeLogOffsetsRequest(String topic, List<Integer> partitions) {
}
