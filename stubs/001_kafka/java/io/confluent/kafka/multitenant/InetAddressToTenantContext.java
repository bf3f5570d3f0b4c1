// Stand-in for the broker's multi-tenant machinery (broker machinery that can't be had here): it
// answers whether the API keys seen per client address are tracked. Nothing here reads them back,
// and the one caller has no API key to pass (the served authentication exception carries none), so
// none is kept.
package io.confluent.kafka.multitenant;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

public class InetAddressToTenantContext implements InetAddressToTenantMapping {

  private final BooleanSupplier trackApiKeyPerIp;

  public InetAddressToTenantContext(BooleanSupplier trackTenantIdPerIp, BooleanSupplier trackApiKeyPerIp,
                                    IntSupplier maxSize) {
    this.trackApiKeyPerIp = trackApiKeyPerIp;
  }

  public boolean isTrackInetAddressToAPIKeyEnabled() {
    return trackApiKeyPerIp.getAsBoolean();
  }

  public void trackAPIKeyByInetAddress(InetAddress address, String apiKey) {
  }
}
