// Stand-in for the broker's load tracking (broker machinery that can't be had here): it keeps the
// last idle ratio reported per listener and the network time spent on connections.
package kafka.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kafka.network.netty.Selector;

public class BrokerLoad {

  private final Map<String, Double> idleRatios = new ConcurrentHashMap<>();
  private final AtomicLong connectionTimeNanos = new AtomicLong();

  public void recordConnectionTimeNanos(long nanos) {
    connectionTimeNanos.addAndGet(nanos);
  }

  public void monitorSelectorMetrics(Selector.SelectorMetrics selectorMetrics) {
  }

  public void notifyOnThreadUsage(String listenerName, double idleRatio, long nowMs) {
    idleRatios.put(listenerName, idleRatio);
  }

  /** The idle ratio last reported for the listener's threads, or null. */
  public Double idleRatio(String listenerName) {
    return idleRatios.get(listenerName);
  }
}
