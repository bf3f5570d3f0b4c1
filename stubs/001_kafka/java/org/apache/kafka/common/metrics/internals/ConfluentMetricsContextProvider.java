// Stand-in for the broker's metrics-context provider (broker machinery that can't be had here): the
// Netty listener only passes it on to the request handler of each stream.
package org.apache.kafka.common.metrics.internals;

public interface ConfluentMetricsContextProvider {
}
