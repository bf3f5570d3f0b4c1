// Stand-in for the broker's connection quotas (broker machinery that can't be had here): it counts
// open connections per client address and in all, against the broker's max.connections.per.ip
// (with its overrides) and max.connections. It keeps no connection-rate quota (no throttle time)
// and no per-tenant quotas or counts.
package kafka.network.netty;

import io.confluent.kafka.multitenant.InetAddressToTenantContext;
import io.confluent.kafka.multitenant.InetAddressToTenantMapping;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.server.config.AbstractKafkaConfig;

public class ConnectionQuotas {

  private final int maxConnectionsPerIp;
  private final Map<String, Integer> maxConnectionsPerIpOverrides;
  private final int maxConnections;
  private final Map<InetAddress, Integer> counts = new HashMap<>();
  private int total;

  public ConnectionQuotas(AbstractKafkaConfig config) {
    this.maxConnectionsPerIp = config.maxConnectionsPerIp();
    this.maxConnectionsPerIpOverrides = config.maxConnectionsPerIpOverrides();
    this.maxConnections = config.maxConnections();
  }

  /** True when one more connection from the address would pass a limit. */
  public synchronized boolean violateConnectionCountQuota(ListenerName listenerName, InetAddress address) {
    int max = maxConnectionsPerIpOverrides.getOrDefault(address.getHostAddress(), maxConnectionsPerIp);
    return get(address) >= max || total >= maxConnections;
  }

  /** Counts the new connection; the time it must wait before it is served (never, here). */
  public synchronized long incrementAndGetConnectionRateThrottleTime(ListenerName listenerName, InetAddress address,
                                                                     boolean ipQuota, String lkcId, boolean tenantQuota,
                                                                     InetAddressToTenantContext tenantContext) {
    counts.merge(address, 1, Integer::sum);
    total++;
    return 0L;
  }

  public synchronized void dec(ListenerName listenerName, InetAddress address, InetAddressToTenantMapping tenantMapping) {
    Integer count = counts.remove(address);
    if (count != null) {
      if (count > 1) {
        counts.put(address, count - 1);
      }
      total--;
    }
  }

  public synchronized int get(InetAddress address) {
    return counts.getOrDefault(address, 0);
  }

  public synchronized boolean maxConnectionsReached(ListenerName listenerName) {
    return total >= maxConnections;
  }

  /** Authenticated connections per tenant: none is counted here. */
  public Map<String, Integer> tenantConnectionQuota() {
    return Map.of();
  }

  public void decAuthenticatedConnectionCount(String tenantId, Map<String, Integer> tenantConnections) {
  }
}
