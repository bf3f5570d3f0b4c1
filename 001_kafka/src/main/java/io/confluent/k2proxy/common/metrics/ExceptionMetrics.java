package io.confluent.k2proxy.common.metrics;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.metrics.LongCounter;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic exception metrics for tracking critical exceptions across the system.
 * Centralizes exception counting to avoid duplication between different handlers.
 * Uses OpenTelemetry for metrics.
 */
public class ExceptionMetrics {
  private static final Logger log = LoggerFactory.getLogger(ExceptionMetrics.class);

  private final LongCounter exceptionCounter;
  private final boolean enabled;

  /**
   * Create exception metrics with OpenTelemetry integration.
   *
   * @param openTelemetry OpenTelemetry instance for metrics collection
   * @param enabled Whether metrics collection is enabled
   */
  public ExceptionMetrics(final OpenTelemetry openTelemetry, final boolean enabled) {
    this.enabled = enabled;

    // The counter is built even when disabled. enabled only gates recordException.
    final var meter = openTelemetry.getMeter("io.confluent.k2proxy.netty");
    this.exceptionCounter = meter
        .counterBuilder("netty_exceptions")
        .setDescription("Total count of relevant exceptions in Netty and K2P components")
        .build();
  }

  /**
   * Record a critical exception if it's considered critical.
   * This centralizes the metrics logic to avoid duplication between handlers.
   */
  public void recordCriticalException(final Throwable throwable) {
    // Only RuntimeException and Error are counted, judged after unwrapping one wrapper. Checked
    // exceptions such as IOException are ignored.
    if (isCriticalException(throwable)) {
      recordException(throwable);
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  void recordException(final Throwable throwable) {
    if (throwable == null || !enabled) {
      return;
    }

    // A failing counter must not propagate into the handler that is reporting an exception, so the
    // failure is only logged at debug.
    try {
      // Increment counter (no tags for the base Netty metric)
      exceptionCounter.add(1);
    } catch (Exception e) {
      log.debug("Failed to record exception metrics", e);
    }
  }

  boolean isCriticalException(final Throwable t) {
    if (t == null) {
      return false;
    }

    final Throwable cause = unwrapException(t);

    // RuntimeException and Error are typically critical
    return cause instanceof RuntimeException || cause instanceof Error;
  }

  /**
   * This unwraps one level only. A CompletionException wrapping an ExecutionException is judged as
   * the ExecutionException, which is checked and so not critical. A wrapper without a cause is
   * judged as itself: a bare CompletionException counts as critical, a bare ExecutionException
   * does not.
   */
  private Throwable unwrapException(final Throwable t) {
    // Unwrap CompletionException and ExecutionException to get the actual cause
    if ((t instanceof ExecutionException || t instanceof CompletionException)
        && t.getCause() != null) {
      return t.getCause();
    }
    return t;
  }
}
