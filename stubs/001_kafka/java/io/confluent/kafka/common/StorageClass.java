// Stand-in for the storage class of a K2 partition, which each request to the K2 service names.
package io.confluent.kafka.common;

public record StorageClass(String name) {
}
