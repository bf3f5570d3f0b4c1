/*
 * Replacement for the K2 metadata service's replica descriptor, reduced to what the project's files read: the id
 * of the node that holds the replica, as a decimal string.
 */
package io.confluent.k2.kafka.image.publisher;

public record K2ReplicaDescriptor(String id) { }
