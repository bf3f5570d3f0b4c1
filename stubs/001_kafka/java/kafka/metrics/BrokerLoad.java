// Stand-in for the broker's load tracking (broker machinery that can't be had here): it keeps the
// last idle ratio reported per listener. Nothing here reads the network time spent on connections,
// so that is not kept.
package kafka.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kafka.network.netty.Selector;

public class BrokerLoad {

  private final Map<String, Double> idleRatios = new ConcurrentHashMap<>();

  public void recordConnectionTimeNanos(long nanos) {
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
