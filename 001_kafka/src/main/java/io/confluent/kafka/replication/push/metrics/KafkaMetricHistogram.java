package io.confluent.kafka.replication.push.metrics;

import java.util.function.Function;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.stats.Percentile;
import org.apache.kafka.common.metrics.stats.Percentiles;

/**
 * A histogram of values from 0 to a maximum, reported as the metrics p50, p99 and p999 (each named
 * by the given function from its suffix). Buckets widen as values grow, so small values stay exact.
 */
public class KafkaMetricHistogram extends Percentiles {

    private static final int SIZE_IN_BYTES = 4000;

    private KafkaMetricHistogram(Function<String, MetricName> nameForSuffix, long maxValue) {
        super(SIZE_IN_BYTES, 0.0, maxValue, BucketSizing.LINEAR,
                new Percentile(nameForSuffix.apply("p50"), 50),
                new Percentile(nameForSuffix.apply("p99"), 99),
                new Percentile(nameForSuffix.apply("p999"), 99.9));
    }

    /** A histogram for latencies in milliseconds up to maxValue. */
    public static KafkaMetricHistogram newLatencyHistogram(Function<String, MetricName> nameForSuffix, long maxValue) {
        return new KafkaMetricHistogram(nameForSuffix, maxValue);
    }
}
