/*
 * Feeds a histogram point and an exception counter into an OpenTelemetry SDK whose in-memory
 * reader collects every metric. The test then checks the exported sum, count, percentiles and
 * exception count by metric name.
 */
package io.confluent.k2proxy.common;

import static org.junit.Assert.assertEquals;

import io.confluent.k2proxy.common.metrics.ExceptionMetrics;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.apache.kafka.common.metrics.stats.Histogram;
import org.junit.Test;

/** The OpenTelemetry instruments over a Kafka histogram and the exception counter, read back by the SDK. */
public class MetricHelpersTest {

  @Test
  public void histogramPointsAndExceptionCounter() throws Exception {
    InMemoryMetricReader reader = InMemoryMetricReader.create();
    try (OpenTelemetrySdk otel = OpenTelemetrySdk.builder()
        .setMeterProvider(SdkMeterProvider.builder().registerMetricReader(reader).build()).build()) {
      HistogramPoint point = new HistogramPoint(Attributes.empty(), new Histogram.LinearBinScheme(100, 100));
      // Recording the values 1 to 100 gives the sum 5050 and the count 100 asserted below.
      for (int i = 1; i <= 100; i++) {
        point.record(i);
      }
      // The asserted sum and count stay at 5050 and 100, so this negative value is left out of
      // both.
      point.record(-5);
      Set<AutoCloseable> instruments = new HashSet<>();
      HistogramPoint.registerMetrics(otel, MetricNames.NETTY_SCOPE, "x", "X", new ConcurrentHashMap<>(Map.of(Attributes.empty(), point)), instruments);
      ExceptionMetrics exceptions = new ExceptionMetrics(otel, true);
      // Two exceptions are recorded, but netty_exceptions reads 1, so only one of them is counted.
      exceptions.recordCriticalException(new CompletionException(new IllegalStateException()));
      exceptions.recordCriticalException(new IOException());

      Map<String, MetricData> byName = reader.collectAllMetrics().stream()
          .collect(Collectors.toMap(MetricData::getName, m -> m));
      assertEquals(5050, byName.get("x_sum").getLongSumData().getPoints().iterator().next().getValue());
      assertEquals(100, byName.get("x_count").getLongSumData().getPoints().iterator().next().getValue());
      // The tolerance of 2 allows for the histogram reporting percentiles from bins rather than
      // exact values.
      assertEquals(90, byName.get("x_p90").getDoubleGaugeData().getPoints().iterator().next().getValue(), 2);
      assertEquals(99, byName.get("x_p99").getDoubleGaugeData().getPoints().iterator().next().getValue(), 2);
      assertEquals(1, byName.get("netty_exceptions").getLongSumData().getPoints().iterator().next().getValue());
      // Only registerMetrics is handed the set, so all four closeables come from the histogram
      // point.
      assertEquals(4, instruments.size());
    }
  }
}
