package io.confluent.connect.replicator;

/**
 * Names the topic the verifier creates on the destination cluster to test writing to it.
 */
public interface TestTopicNameProvider {

  String getTestTopicName();
}
