// Stand-in for the resource manager (RM) client library (an outside service's SDK): makes client
// factories. An RM here is one served in this process (an InMemoryRm, say) at an endpoint URL that
// serve() names; a factory's clients reach the one at its config's endpoint URL. The TLS settings
// are built (and so checked) with the first client, and released with the factory.
package io.confluent.rm.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.kafka.common.security.ssl.SslFactory;

public final class RmClientFactoryProvider {

  private static final Map<String, RmClient> SERVED = new ConcurrentHashMap<>();

  private RmClientFactoryProvider() {
  }

  /** Serves the RM at the endpoint URL until close is called on the returned handle. */
  public static AutoCloseable serve(String endpointUrl, RmClient rm) {
    SERVED.put(endpointUrl, rm);
    return () -> SERVED.remove(endpointUrl, rm);
  }

  public static RmClientFactoryProvider newDefaultRmClientFactory() {
    return new RmClientFactoryProvider();
  }

  public RmClientFactory get(RmConfig config, Supplier<SslFactory> sslFactorySupplier) {
    return new RmClientFactory() {
      private SslFactory sslFactory;

      @Override
      public synchronized RmClient buildClient() {
        if (sslFactory == null) {
          sslFactory = sslFactorySupplier.get();
        }
        RmClient rm = SERVED.get(config.endpointUrl());
        if (rm == null) {
          throw new IllegalStateException("No resource manager at " + config.endpointUrl());
        }
        return rm;
      }

      @Override
      public synchronized void close() {
        if (sslFactory != null) {
          sslFactory.close();
        }
      }
    };
  }
}
