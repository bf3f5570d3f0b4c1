// Stand-in for the K2 service client: which brokers K2 assigns to cluster-link work.
package io.confluent.k2.kafka.link;

import io.confluent.conflux.concurrent.CxFuture;
import io.confluent.k2.kafka.image.publisher.K2ReplicaDescriptor;

import java.util.List;

import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.Uuid;

public interface K2LinkAssignmentProvider {
    /**
     * The brokers assigned to coordinate the links of a link-metadata partition, in order of preference.
     */
    CxFuture<List<K2ReplicaDescriptor>> linkCoordinatorAssignments(int partition);

    /**
     * The partitions of the link's mirror topics that this broker fetches.
     */
    CxFuture<List<TopicIdPartition>> fetcherAssignments(Uuid linkId);
}
