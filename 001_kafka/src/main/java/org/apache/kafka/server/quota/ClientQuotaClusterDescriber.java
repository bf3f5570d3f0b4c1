package org.apache.kafka.server.quota;

import java.util.Iterator;

/**
 * Describes the cluster to a client quota callback: its topic names and, per topic, each partition with the
 * node that serves it.
 */
public interface ClientQuotaClusterDescriber {
    Iterator<String> topicNames();

    Iterator<Partition> partitionsForTopic(String topicName);

    /**
     * A partition and the id of the node that serves it.
     */
    record Partition(int partition, int nodeId) { }
}
