/*
 * Accumulates a sum, a count and, optionally, a bucketed histogram of non-negative long values for
 * one attribute set, and exposes a map of such points to OpenTelemetry. Callers keep a
 * ConcurrentHashMap from Attributes to HistogramPoint, record into its values, and call
 * registerMetrics once; each export then walks the live map and reports every point's sum and
 * count as counters and each requested percentile as a gauge. Percentile data sits behind the
 * Percentiles interface: a synchronized Kafka Histogram for points built from a bin scheme, or a
 * no-op yielding NaN for points built from a fixed sum and count.
 */
package io.confluent.k2proxy.common;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.apache.kafka.common.metrics.stats.Histogram;

/**
 * Histogram point to be plugged into open telemetry metrics.
 */
public class HistogramPoint {
    /**
     * Pairs the quantile passed to the histogram with the label that becomes the metric name
     * suffix.
     */
    public record Percentile(
            double quantile,
            String label
    ) {
        /**
         * With baseName "k2proxy_data_forwarding_time_ms" and label "p90" this yields
         * "k2proxy_data_forwarding_time_ms_p90".
         */
        public String metricName(String baseName) {
            return baseName + "_" + label;
        }
    }

    /**
     * Used by the shorter registerMetrics overload, so each metric gets exactly two gauges, at
     * quantiles 0.9 and 0.99.
     */
    public static final List<Percentile> DEFAULT_PERCENTILES =
            List.of(new Percentile(0.9, "p90"), new Percentile(0.99, "p99"));

    private final LongAdder sum;
    private final LongAdder count;
    private final Attributes attributes;
    private final Percentiles percentiles;

    /**
     * Starts at zero; the bin scheme fixes the histogram buckets, so percentile precision depends
     * on it, not on the recorded values.
     */
    public HistogramPoint(Attributes attributes, Histogram.BinScheme binScheme) {
        this.attributes = attributes;
        this.sum = new LongAdder();
        this.count = new LongAdder();

        this.percentiles = Percentiles.create(binScheme);
    }

    /**
     * Builds a point from totals that are already known; it has no histogram, so its percentiles
     * are NaN and the exported gauges skip it. Later record calls still add to sum and count.
     */
    public HistogramPoint(long sum, long count, Attributes attributes) {
        this.attributes = attributes;
        this.sum = new LongAdder();
        this.count = new LongAdder();
        this.sum.add(sum);
        this.count.add(count);

        this.percentiles = Percentiles.EMPTY;
    }

    /**
     * Negative values are dropped before any of the three accumulators is touched, so sum, count
     * and histogram stay consistent with one another. Sum and count are separate adders, so a
     * concurrent export may read a sum and a count from either side of one record call.
     */
    public void record(long value) {
        if (value < 0) {
            return;
        }

        sum.add(value);
        count.increment();
        percentiles.record(value);
    }

    /**
     * Returns NaN when the point has no histogram.
     */
    public double percentile(double quantile) {
        return percentiles.percentile(quantile);
    }

    public long sum() {
        return sum.sum();
    }

    public long count() {
        return count.sum();
    }

    public Attributes attributes() {
        return attributes;
    }

    public static String countMetricName(String baseName) {
        return baseName + "_count";
    }

    public static String sumMetricName(String baseName) {
        return baseName + "_sum";
    }

    /**
     * Same as the full overload with DEFAULT_PERCENTILES, giving four instruments per metric:
     * _sum, _count, _p90 and _p99.
     */
    public static void registerMetrics(
            OpenTelemetry openTelemetry,
            String meterScope,
            String metricName,
            String metricDescription,
            ConcurrentHashMap<Attributes, HistogramPoint> histogramMetrics,
            Set<AutoCloseable> allMetrics
    ) {
        registerMetrics(
                openTelemetry,
                meterScope,
                metricName,
                metricDescription,
                histogramMetrics,
                allMetrics,
                DEFAULT_PERCENTILES);
    }

    /**
     * Adds 2 + percentilesToExport.size() instruments to allMetrics; closing those handles stops
     * their callbacks. The callbacks read histogramMetrics at each collection, so points added
     * after registration are exported too and removed points stop being reported.
     */
    public static void registerMetrics(
            OpenTelemetry openTelemetry,
            String meterScope,
            String metricName,
            String metricDescription,
            ConcurrentHashMap<Attributes, HistogramPoint> histogramMetrics,
            Set<AutoCloseable> allMetrics,
            List<Percentile> percentilesToExport
    ) {
        // The sum is exported as a counter, so it relies on negative values never being added
        // through record.
        allMetrics.add(
                openTelemetry.getMeter(meterScope)
                        .counterBuilder(sumMetricName(metricName))
                        .setDescription(metricDescription)
                        .buildWithCallback((ObservableLongMeasurement measurement) -> {
                            for (Map.Entry<Attributes, HistogramPoint> entry : histogramMetrics.entrySet()) {
                                HistogramPoint histogramPoint = entry.getValue();
                                measurement.record(histogramPoint.sum(), entry.getKey());
                            }
                        })
        );
        allMetrics.add(
                openTelemetry.getMeter(meterScope)
                        .counterBuilder(countMetricName(metricName))
                        .setDescription(metricDescription)
                        .buildWithCallback((ObservableLongMeasurement measurement) -> {
                            for (Map.Entry<Attributes, HistogramPoint> entry : histogramMetrics.entrySet()) {
                                HistogramPoint histogramPoint = entry.getValue();
                                measurement.record(histogramPoint.count(), entry.getKey());
                            }
                        })
        );

        for (Percentile percentile : percentilesToExport) {
            // For example, description "Latency" and label "p99" give "Latency (p99 percentile)".
            String percentileDescription = metricDescription + " (" + percentile.label() + " percentile)";
            allMetrics.add(
                    openTelemetry.getMeter(meterScope)
                            .gaugeBuilder(percentile.metricName(metricName))
                            .setDescription(percentileDescription)
                            .buildWithCallback((ObservableDoubleMeasurement measurement) -> {
                                // We don't record NaN values for percentiles, as their presence indicates no values have been
                                // recorded yet.
                                for (Map.Entry<Attributes, HistogramPoint> entry : histogramMetrics.entrySet()) {
                                    HistogramPoint histogramPoint = entry.getValue();
                                    // The loop variable is captured per iteration, so each gauge
                                    // reads its own quantile.
                                    double value = histogramPoint.percentile(percentile.quantile());
                                    if (!Double.isNaN(value)) {
                                        measurement.record(value, entry.getKey());
                                    }
                                }
                            })
            );
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Percentile (histogram) handling.
    //
    // Kafka's Histogram is not thread-safe, so we're using a synchronized delegate to protect it.
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    interface Percentiles {
        /**
         * Shared stateless instance: record ignores its input and percentile returns NaN, which
         * the gauge callbacks treat as "no data".
         */
        static Percentiles EMPTY = new Percentiles() {
            @Override
            public void record(long value) {
            }

            @Override
            public double percentile(double quantile) {
                return Double.NaN;
            }
        };

        static Percentiles create(Histogram.BinScheme binScheme) {
            return new SynchronizedPercentiles(binScheme);
        }

        void record(long value);

        double percentile(double quantile);
    }

    /**
     * Both methods lock the same instance, so a percentile read never runs during a record on the
     * same histogram.
     */
    private static final class SynchronizedPercentiles implements Percentiles {
        private final Histogram histogram;

        SynchronizedPercentiles(Histogram.BinScheme binScheme) {
            this.histogram = new Histogram(binScheme);
        }

        @Override
        public synchronized void record(long value) {
            histogram.record(value);
        }

        @Override
        public synchronized double percentile(double quantile) {
            return histogram.value(quantile);
        }
    }
}
