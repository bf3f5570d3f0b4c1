package io.confluent.k2proxy.common.datastructures;

/**
 * Core data class representing a Kafka broker with all its properties.
 * This is the central data structure for broker information.
 */
public record KafkaBrokerInfo(
    int brokerId,
    String host,
    int port,
    String zone,
    String hostTag // Host tag, used to identify the broker when its ID is unknown
) {
    /**
     * Any negative brokerId, not only this value, is treated as unknown, because brokerLogId and
     * brokerIdMetricTag test brokerId >= 0.
     */
    public static final int UNKNOWN_BROKER_ID = -1;
    public static final String KAFKA_PREFIX = "kafka-";

    /**
     * Get a log-friendly identifier for this broker.
     * Returns broker ID if known, otherwise returns host tag.
     */
    public String brokerLogId() {
        return brokerId >= 0 ? String.valueOf(brokerId) : resolvedHostTag();
    }

    /**
     * Get a broker ID tag for metrics/tracing with consistent "kafka-" prefix.
     * When disabled, returns "all" instead of a broker ID.
     * Format examples:
     * - With ID and tagging enabled: "kafka-4"
     * - With hostTag and tagging enabled: "kafka-k2p-host-1(broker-3.example.com:9092)"
     * - With tagging disabled: "all"
     *
     * @param metricsBrokerTagEnabled If true, apply the "kafka-" prefix
     */
    public String brokerIdMetricTag(boolean metricsBrokerTagEnabled) {
        if (!metricsBrokerTagEnabled) {
            return "all";
        }
        if (brokerId >= 0) {
            return KAFKA_PREFIX + brokerId;
        } else {
            // Host and port are appended so brokers without an ID but with the same or a null host
            // tag still get distinct tags. A null tag gives "kafka-(host:port)".
            return KAFKA_PREFIX + resolvedHostTag() + "(" + host + ":" + port + ")";
        }
    }

    /**
     * A null host tag becomes an empty string, so log ids and tags never contain the text "null".
     */
    private String resolvedHostTag() {
        return hostTag != null ? hostTag : "";
    }

    /**
     * Get a broker address tag for metrics/tracing, including the zone.
     * When metrics tagging is disabled (based on metricsBrokerTagEnabled boolean), returns "all" instead of the address.
     * Format: "host:port@zone"
     */
    public String brokerAddressMetricTag(boolean metricsBrokerTagEnabled) {
        return metricsBrokerTagEnabled ? (host + ":" + port + "@" + zone) : "all";
    }
}
