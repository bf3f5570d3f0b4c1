// Stand-in for the egress DNS library's resolver manager: one instance per JVM, initialized once.
package io.confluent.networking.egress.resolver.v2;

public class DnsManager {
    private static final DnsManager INSTANCE = new DnsManager();
    private volatile boolean initialized;

    public static DnsManager getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize() {
        initialized = true;
    }
}
