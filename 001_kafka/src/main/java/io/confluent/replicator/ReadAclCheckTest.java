/*
 * Unit tests for ReadAclCheck that replace the Kafka admin client with an EasyMock mock and assert
 * only on the boolean returned by performCheck. Each test records the cluster, topic and close
 * expectations through the two helpers. It then builds a checker from the mock, the topic set and
 * a consumer provider, and replays the admin mock last so the helpers can still record on it. The
 * three cases differ only in whether describeTopics throws a TopicAuthorizationException and
 * whether a SimpleConsumerProvider or a FailingConsumerProvider is supplied.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.ReadAclCheck;
import io.confluent.connect.replicator.SimpleConsumerProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.errors.TopicAuthorizationException;
import org.easymock.Mock;
import org.junit.Before;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.mock;
import static org.easymock.EasyMock.replay;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReadAclCheckTest {

  @Mock
  Admin adminClient;
  /**
   * Single topic handed to setTopics; describeTopics is recorded with this same set, so the
   * checker must pass an equal set for the recorded call to match.
   */
  Set<String> topics = new HashSet<>(Arrays.asList("foo"));

  @Before
  public void startup() {
    // A fresh default mock for every test replaces the @Mock field; once replayed, any call that
    // was not recorded throws AssertionError.
    adminClient = createMock(AdminClient.class);
  }

  private TopicDescription getDummyTopicDescription() {
    return new TopicDescription(
        "foo",
        true,
        Collections.<TopicPartitionInfo>emptyList());
  }

  /**
   * Chains describeCluster().clusterId().get() to a fixed id and allows one close(). Only the two
   * inner mocks are replayed here because the admin mock has to stay in record mode for the topic
   * expectations that follow.
   */
  private void setDescribeClusterExpectations() throws Exception {
    String clusterId = "Meh";
    KafkaFuture<String> clusterFuture = mock(KafkaFuture.class);
    DescribeClusterResult clusterResult = mock(DescribeClusterResult.class);
    expect(adminClient.describeCluster()).andReturn(clusterResult);
    expect(clusterResult.clusterId()).andReturn(clusterFuture);
    expect(clusterFuture.get()).andReturn(clusterId);
    adminClient.close();
    expectLastCall();
    replay(clusterResult, clusterFuture);
  }

  /**
   * With shouldSucceed false, describeTopics throws instead of returning topicsResult, so the
   * all() and get() expectations recorded below sit on mocks the checker never reaches.
   */
  private void setDescribeTopicExpectations(boolean shouldSucceed) throws Exception {
    Map<String, TopicDescription> descriptions = new HashMap<>();
    descriptions.put("Foo", getDummyTopicDescription());
    DescribeTopicsResult topicsResult = mock(DescribeTopicsResult.class);
    KafkaFuture<Map<String, TopicDescription>> topicFuture = mock(KafkaFuture.class);
    if (shouldSucceed) {
      expect(adminClient.describeTopics(topics)).andReturn(topicsResult);
    } else {
      expect(adminClient.describeTopics(topics)).andThrow(
          new TopicAuthorizationException("sad!"));
    }
    expect(topicsResult.all()).andReturn(topicFuture);
    expect(topicFuture.get()).andReturn(descriptions);
    replay(topicsResult, topicFuture);
  }

  @Test
  public void happyPath() throws Exception {
    setDescribeClusterExpectations();
    setDescribeTopicExpectations(true);
    Map<String, String> config = new HashMap<>();
    config.put("src.kafka.bootstrap.servers", "127.0.0.1:1234");
    ReadAclCheck checker = new ReadAclCheck()
        .setAdminClient(adminClient)
        .setTopics(topics)
        .setConsumerProvider(new SimpleConsumerProvider(config));
    // Replayed only after the checker is built; no verify call follows, so the recorded calls are
    // permitted rather than required and only the return value is asserted.
    replay(adminClient);
    assertTrue(checker.performCheck());
  }

  @Test
  public void unableToDescribeTopics() throws Exception {
    setDescribeClusterExpectations();
    setDescribeTopicExpectations(false);
    Map<String, String> config = new HashMap<>();
    config.put("src.kafka.bootstrap.servers", "127.0.0.1:1234");
    ReadAclCheck checker = new ReadAclCheck()
        .setAdminClient(adminClient)
        .setTopics(topics)
        .setConsumerProvider(new SimpleConsumerProvider(config));
    replay(adminClient);
    assertFalse(checker.performCheck());
  }

  @Test
  public void unableToReadTopics() throws Exception {
    setDescribeClusterExpectations();
    setDescribeTopicExpectations(true);
    ReadAclCheck checker = new ReadAclCheck()
        .setAdminClient(adminClient)
        .setTopics(topics)
        .setConsumerProvider(new FailingConsumerProvider());
    replay(adminClient);
    // The admin expectations are the same as in happyPath, so the false result here comes from the
    // consumer provider side.
    assertFalse(checker.performCheck());
  }
}
