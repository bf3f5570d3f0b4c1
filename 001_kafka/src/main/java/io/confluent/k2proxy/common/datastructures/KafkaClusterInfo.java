package io.confluent.k2proxy.common.datastructures;

import java.util.Map;
import java.util.Set;

/**
 * Wrapper combining broker information with cluster ID from metadata response.
 * This class holds broker information mapped by hostTag while preserving cluster metadata.
 */
public record KafkaClusterInfo(
    String clusterId,
    Map<String, KafkaBrokerInfo> hostTagToBrokers, // Brokers mapped by their generated hostTag
    Set<String> logicalClusters
) {}
