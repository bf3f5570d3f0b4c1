/*
 * Answers a client quota callback from one fixed topics image: topic names come from the image's
 * name map, and each partition of a topic is returned with its leader as the serving node; a topic
 * missing from the image gives an empty iterator rather than an error.
 */
package org.apache.kafka.image;

import java.util.Collections;
import java.util.Iterator;

import org.apache.kafka.server.quota.ClientQuotaClusterDescriber;

/**
 * Describes the topics of a KRaft topics image: each partition is served by its leader.
 */
public class KRaftClientQuotaClusterDescriber implements ClientQuotaClusterDescriber {
    private final TopicsImage image;

    public KRaftClientQuotaClusterDescriber(TopicsImage image) {
        this.image = image;
    }

    @Override
    public Iterator<String> topicNames() {
        return image.topicsByName().keySet().iterator();
    }

    @Override
    public Iterator<Partition> partitionsForTopic(String topicName) {
        TopicImage topic = image.getTopic(topicName);
        if (topic == null) {
            return Collections.emptyIterator();
        }
        return topic.partitions().entrySet().stream()
            .map(entry -> new Partition(entry.getKey(), entry.getValue().leader))
            .iterator();
    }
}
