// Stand-in for the broker's multi-tenant machinery (broker machinery that can't be had here): while
// tracking is on, it remembers the last API key seen per client address, for at most the given
// number of addresses (the one seen least recently is forgotten first).
package io.confluent.kafka.multitenant;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

public class InetAddressToTenantContext implements InetAddressToTenantMapping {

  private final BooleanSupplier trackApiKeyPerIp;
  private final IntSupplier maxSize;
  private final Map<InetAddress, String> apiKeys = new LinkedHashMap<>(16, 0.75f, true);

  public InetAddressToTenantContext(BooleanSupplier trackTenantIdPerIp, BooleanSupplier trackApiKeyPerIp,
                                    IntSupplier maxSize) {
    this.trackApiKeyPerIp = trackApiKeyPerIp;
    this.maxSize = maxSize;
  }

  public boolean isTrackInetAddressToAPIKeyEnabled() {
    return trackApiKeyPerIp.getAsBoolean();
  }

  /** An unknown (null) API key is not recorded. */
  public synchronized void trackAPIKeyByInetAddress(InetAddress address, String apiKey) {
    if (apiKey != null && isTrackInetAddressToAPIKeyEnabled()) {
      apiKeys.put(address, apiKey);
      while (apiKeys.size() > maxSize.getAsInt()) {
        apiKeys.remove(apiKeys.keySet().iterator().next());
      }
    }
  }
}
