/*
 * Replacement for the K2 metadata service's publisher interface: receives each new versioned topics image.
 */
package io.confluent.k2.kafka.image.publisher;

public interface K2MetadataPublisher {
    void onK2MetadataUpdate(K2TopicsImageAndVersion imageAndVersion);
}
