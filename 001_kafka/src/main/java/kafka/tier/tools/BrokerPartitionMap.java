/*
 * Holds, for one topic, the partitions each broker hosts together with the host and port used to
 * reach that broker. The Builder collects broker-to-partition replica pairs one at a time. build
 * then resolves each broker's host from the supplied map, sorts its partitions and wraps
 * everything in unmodifiable collections. Brokers appear in the order their first replica was
 * added, and only brokers with at least one replica appear.
 */
package kafka.tier.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BrokerPartitionMap {
    private final String topic;
    private final Map<Integer, BrokerEntry> brokers;

    public BrokerPartitionMap(String topic, Map<Integer, BrokerEntry> brokers) {
        this.topic = topic;
        this.brokers = brokers;
    }

    public String topic() {
        return topic;
    }

    public Map<Integer, BrokerEntry> brokers() {
        return brokers;
    }

    public static final class BrokerEntry {
        private final int brokerId;
        private final String host;
        private final int port;
        private final List<Integer> partitions;

        public BrokerEntry(int brokerId, String host, int port, List<Integer> partitions) {
            this.brokerId = brokerId;
            this.host = host;
            this.port = port;
            this.partitions = partitions;
        }

        public int brokerId() {
            return brokerId;
        }

        public String host() {
            return host;
        }

        public int port() {
            return port;
        }

        public List<Integer> partitions() {
            return partitions;
        }

        public String url() {
            return "http://" + host + ":" + port;
        }
    }

    public static final class Builder {
        private final String topic;
        private final Map<Integer, String> brokerHosts;
        private final int port;
        private final Map<Integer, List<Integer>> partitionsByBroker = new LinkedHashMap<>();

        public Builder(String topic, Map<Integer, String> brokerHosts, int port) {
            this.topic = topic;
            this.brokerHosts = brokerHosts;
            this.port = port;
        }

        /**
         * Adding the same pair twice lists the partition twice, since no deduplication happens.
         */
        public void addReplica(int brokerId, int partition) {
            partitionsByBroker
                .computeIfAbsent(brokerId, k -> new ArrayList<>())
                .add(partition);
        }

        public BrokerPartitionMap build() {
            Map<Integer, BrokerEntry> brokers = new LinkedHashMap<>();
            for (Map.Entry<Integer, List<Integer>> e : partitionsByBroker.entrySet()) {
                int brokerId = e.getKey();
                String host = brokerHosts.get(brokerId);
                // Every broker that received a replica must have a host in brokerHosts, otherwise
                // the whole build fails.
                if (host == null) {
                    throw new IllegalStateException("No host known for broker " + brokerId);
                }
                List<Integer> parts = e.getValue();
                // Sorts the builder's own list in place; replicas added for one broker as 5 then 0
                // come out as [0, 5].
                Collections.sort(parts);
                brokers.put(brokerId, new BrokerEntry(brokerId, host, port, Collections.unmodifiableList(parts)));
            }
            return new BrokerPartitionMap(topic, Collections.unmodifiableMap(brokers));
        }
    }
}
