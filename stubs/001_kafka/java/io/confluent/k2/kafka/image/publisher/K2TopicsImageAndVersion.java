/*
 * Replacement for the K2 metadata service's versioned topics image: the image with the version of its topic id to
 * name mapping and of its assignments. EMPTY, at version -1, precedes every image the service publishes.
 */
package io.confluent.k2.kafka.image.publisher;

public record K2TopicsImageAndVersion(K2TopicsImage image, long topicIdToNameVersion, long assignmentsVersion) {
    public static final K2TopicsImageAndVersion EMPTY = new K2TopicsImageAndVersion(K2TopicsImage.EMPTY, -1L, -1L);
}
