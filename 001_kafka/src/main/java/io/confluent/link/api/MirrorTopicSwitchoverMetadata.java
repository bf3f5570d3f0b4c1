package io.confluent.link.api;

/**
 * The switchover result of one mirror topic.
 */
public record MirrorTopicSwitchoverMetadata(short errorCode, String errorMessage, long messagesTruncated) {
}
