// Stand-in for the broker's multi-tenant metadata (broker machinery that can't be had here): an
// in-memory set of the logical clusters this broker hosts. Whoever plays the broker's part adds,
// updates and deactivates tenants; registered callbacks hear of each change, and a new add
// callback first hears of every tenant already known.
package org.apache.kafka.server.multitenant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class MultiTenantMetadata {

  private final String dedicatedLogicalClusterId;
  private final Map<String, LogicalClusterMetadata> tenants = new LinkedHashMap<>();
  private final List<Function<String, Boolean>> addCallbacks = new ArrayList<>();
  private final List<Function<String, Boolean>> updateCallbacks = new ArrayList<>();
  private final List<Function<String, Boolean>> deactivatedCallbacks = new ArrayList<>();
  private volatile boolean up;

  public MultiTenantMetadata(String dedicatedLogicalClusterId) {
    this.dedicatedLogicalClusterId = dedicatedLogicalClusterId;
  }

  public boolean isUp() {
    return up;
  }

  public void setUp(boolean up) {
    this.up = up;
  }

  public String dedicatedLogicalClusterId() {
    return dedicatedLogicalClusterId;
  }

  public synchronized Set<String> logicalClusterIds() {
    return new LinkedHashSet<>(tenants.keySet());
  }

  public synchronized LogicalClusterMetadata metadata(String logicalClusterId) {
    return tenants.get(logicalClusterId);
  }

  public synchronized void registerTenantCallback(Function<String, Boolean> callback) {
    addCallbacks.add(callback);
    tenants.keySet().forEach(callback::apply);
  }

  public synchronized void registerTenantMetadataUpdateCallback(Function<String, Boolean> callback) {
    updateCallbacks.add(callback);
  }

  public synchronized void registerTenantDeactivatedCallback(Function<String, Boolean> callback) {
    deactivatedCallbacks.add(callback);
  }

  /** Adds a tenant, or replaces the metadata of a known one, and tells the callbacks. */
  public synchronized void putTenant(String logicalClusterId, LogicalClusterMetadata metadata) {
    boolean known = tenants.put(logicalClusterId, metadata) != null;
    (known ? updateCallbacks : addCallbacks).forEach(callback -> callback.apply(logicalClusterId));
  }

  public synchronized void deactivateTenant(String logicalClusterId) {
    if (tenants.remove(logicalClusterId) != null) {
      deactivatedCallbacks.forEach(callback -> callback.apply(logicalClusterId));
    }
  }
}
