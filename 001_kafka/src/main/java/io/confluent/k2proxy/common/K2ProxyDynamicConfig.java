package io.confluent.k2proxy.common;

/**
 * Holds configurations which may be modified at runtime.
 */
public class K2ProxyDynamicConfig {
    /**
     * volatile so that a change made at runtime is seen by other threads without locking.
     */
    private volatile boolean metricsBrokerTagEnabled;

    public K2ProxyDynamicConfig(boolean metricsBrokerTagEnabled) {
        this.metricsBrokerTagEnabled = metricsBrokerTagEnabled;
    }

    public boolean isMetricsBrokerTagEnabled() {
        return metricsBrokerTagEnabled;
    }

    // Returns the previous value.
    public boolean setMetricsBrokerTagEnabled(boolean enable) {
        // The read and the write are separate steps, so two concurrent setters can both report the
        // same previous value.
        boolean prev = this.metricsBrokerTagEnabled;
        this.metricsBrokerTagEnabled = enable;
        return prev;
    }
}
