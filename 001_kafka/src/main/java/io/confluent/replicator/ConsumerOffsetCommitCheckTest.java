/*
 * Unit tests for ConsumerOffsetCommitCheck that use EasyMock mocks for the consumer and the admin
 * client. Every test records the same successful path: topic creation through
 * createTopics().all().get(), the consumer's group id from groupMetadata(), a topic listing that
 * contains CHECK_TOPIC, and one close() on each client. Only the commitSync expectation changes
 * between tests. It throws an authentication error, an authorization error or an SSL error, each
 * of which must make performCheck return false, or it returns normally, which must make it return
 * true. No test calls verify, so a recorded call that never happens does not fail a test; only an
 * unexpected call or a wrong result does.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.ConsumerOffsetCommitCheck;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.SslAuthenticationException;
import org.easymock.Mock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;

public class ConsumerOffsetCommitCheckTest {
  /**
   * The listTopics stub returns a set containing this name, so the check finds the topic it was
   * given.
   */
  public static final String CHECK_TOPIC = "someTopic";
  @Mock
  private Consumer<byte[], byte[]> consumer;
  @Mock
  private AdminClient adminClient;

  /**
   * Both mocks are recreated before each test; the raw Consumer class is why the unchecked warning
   * is suppressed.
   */
  @SuppressWarnings("unchecked")
  @Before
  public void setup() {
    consumer = createMock(Consumer.class);
    adminClient = createMock(AdminClient.class);
  }

  @SuppressWarnings("unchecked")
  @Test
  public void authenticationIssueFailsCheck() throws ExecutionException, InterruptedException {
    // The raw KafkaFuture lets get() return null, which stands in for topic creation finishing
    // without error.
    KafkaFuture mockCreateTopicsFuture = createMock(KafkaFuture.class);
    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    expect(mockCreateTopicsFuture.get()).andReturn(null);
    // anyObject accepts whatever collection of new topics the check builds.
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    // Gives the check the consumer's group id; each call is expected once.
    ConsumerGroupMetadata mockGroupMetadata = createMock(ConsumerGroupMetadata.class);
    expect(consumer.groupMetadata()).andReturn(mockGroupMetadata);
    expect(mockGroupMetadata.groupId()).andReturn("someGroup");

    ListTopicsResult mockListTopicsResult = createMock(ListTopicsResult.class);
    KafkaFuture<Set<String>> mockListTopicsFuture = createMock(KafkaFuture.class);
    // anyTimes allows the listing to be requested any number of times, including never.
    expect(adminClient.listTopics()).andReturn(mockListTopicsResult).anyTimes();
    expect(mockListTopicsResult.names()).andReturn(mockListTopicsFuture).anyTimes();
    expect(mockListTopicsFuture.get()).andReturn(Collections.singleton(CHECK_TOPIC)).anyTimes();

    // Void methods are recorded by calling them on the mock and then using expectLastCall.
    adminClient.close();
    expectLastCall();

    consumer.commitSync(anyObject(Map.class));
    // The commit is where the failure enters; the calls recorded before it all succeed.
    expectLastCall().andThrow(new AuthenticationException("Authentication failed"));

    // close() is recorded on the consumer even though the commit throws.
    consumer.close();
    expectLastCall();

    // Every mock the check can reach is put into replay; one that is left in record mode would
    // record the check's calls instead of answering them.
    replay(consumer);
    replay(mockGroupMetadata);
    replay(adminClient);
    replay(mockCreateTopicsResult);
    replay(mockCreateTopicsFuture);
    replay(mockListTopicsResult);
    replay(mockListTopicsFuture);

    // The consumer and admin client are passed in, so the check uses these mocks instead of
    // building its own clients.
    ConsumerOffsetCommitCheck check = new ConsumerOffsetCommitCheck();
    check.setCheckTopic(CHECK_TOPIC);
    check.setConsumer(consumer);
    check.setAdminClient(adminClient);
    Assert.assertFalse(check.performCheck());
  }

  @SuppressWarnings("unchecked")
  @Test
  public void authorizationIssueFailsCheck() throws ExecutionException, InterruptedException {
    KafkaFuture mockCreateTopicsFuture = createMock(KafkaFuture.class);
    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    expect(mockCreateTopicsFuture.get()).andReturn(null);
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    ConsumerGroupMetadata mockGroupMetadata = createMock(ConsumerGroupMetadata.class);
    expect(consumer.groupMetadata()).andReturn(mockGroupMetadata);
    expect(mockGroupMetadata.groupId()).andReturn("someGroup");

    ListTopicsResult mockListTopicsResult = createMock(ListTopicsResult.class);
    KafkaFuture<Set<String>> mockListTopicsFuture = createMock(KafkaFuture.class);
    expect(adminClient.listTopics()).andReturn(mockListTopicsResult).anyTimes();
    expect(mockListTopicsResult.names()).andReturn(mockListTopicsFuture).anyTimes();
    expect(mockListTopicsFuture.get()).andReturn(Collections.singleton(CHECK_TOPIC)).anyTimes();

    adminClient.close();
    expectLastCall();

    consumer.commitSync(anyObject(Map.class));
    // Same as the previous test except that commitSync throws AuthorizationException.
    expectLastCall().andThrow(new AuthorizationException("Authentication failed"));

    consumer.close();
    expectLastCall();

    replay(consumer);
    replay(mockGroupMetadata);
    replay(adminClient);
    replay(mockCreateTopicsResult);
    replay(mockCreateTopicsFuture);
    replay(mockListTopicsResult);
    replay(mockListTopicsFuture);

    ConsumerOffsetCommitCheck check = new ConsumerOffsetCommitCheck();
    check.setCheckTopic(CHECK_TOPIC);
    check.setConsumer(consumer);
    check.setAdminClient(adminClient);
    Assert.assertFalse(check.performCheck());
  }

  @SuppressWarnings("unchecked")
  @Test
  public void connectivityIssueFailsCheck() throws ExecutionException, InterruptedException {
    KafkaFuture mockCreateTopicsFuture = createMock(KafkaFuture.class);
    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    expect(mockCreateTopicsFuture.get()).andReturn(null);
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    ConsumerGroupMetadata mockGroupMetadata = createMock(ConsumerGroupMetadata.class);
    expect(consumer.groupMetadata()).andReturn(mockGroupMetadata);
    expect(mockGroupMetadata.groupId()).andReturn("someGroup");

    ListTopicsResult mockListTopicsResult = createMock(ListTopicsResult.class);
    KafkaFuture<Set<String>> mockListTopicsFuture = createMock(KafkaFuture.class);
    expect(adminClient.listTopics()).andReturn(mockListTopicsResult).anyTimes();
    expect(mockListTopicsResult.names()).andReturn(mockListTopicsFuture).anyTimes();
    expect(mockListTopicsFuture.get()).andReturn(Collections.singleton(CHECK_TOPIC)).anyTimes();

    adminClient.close();
    expectLastCall();

    consumer.commitSync(anyObject(Map.class));
    // SslAuthenticationException is a subclass of Kafka's AuthenticationException, so this test
    // covers a TLS handshake failure as a different kind of authentication failure.
    expectLastCall().andThrow(new SslAuthenticationException("SSL Handshake failed"));

    consumer.close();
    expectLastCall();

    replay(consumer);
    replay(mockGroupMetadata);
    replay(adminClient);
    replay(mockCreateTopicsResult);
    replay(mockCreateTopicsFuture);
    replay(mockListTopicsResult);
    replay(mockListTopicsFuture);

    ConsumerOffsetCommitCheck check = new ConsumerOffsetCommitCheck();
    check.setCheckTopic(CHECK_TOPIC);
    check.setConsumer(consumer);
    check.setAdminClient(adminClient);
    Assert.assertFalse(check.performCheck());
  }

  @SuppressWarnings("unchecked")
  @Test
  public void passesOnSuccessfulCommit() throws ExecutionException, InterruptedException {
    KafkaFuture mockCreateTopicsFuture = createMock(KafkaFuture.class);
    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    expect(mockCreateTopicsFuture.get()).andReturn(null);
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    ConsumerGroupMetadata mockGroupMetadata = createMock(ConsumerGroupMetadata.class);
    expect(consumer.groupMetadata()).andReturn(mockGroupMetadata);
    expect(mockGroupMetadata.groupId()).andReturn("someGroup");

    ListTopicsResult mockListTopicsResult = createMock(ListTopicsResult.class);
    KafkaFuture<Set<String>> mockListTopicsFuture = createMock(KafkaFuture.class);
    // andStubReturn allows any number of calls, like anyTimes in the other tests.
    expect(adminClient.listTopics()).andStubReturn(mockListTopicsResult);
    expect(mockListTopicsResult.names()).andStubReturn(mockListTopicsFuture);
    expect(mockListTopicsFuture.get()).andStubReturn(Collections.singleton(CHECK_TOPIC));

    adminClient.close();
    expectLastCall();
    // commitSync now returns normally, so the whole recorded path succeeds.
    consumer.commitSync(anyObject(Map.class));
    expectLastCall();
    consumer.close();
    expectLastCall();

    replay(consumer);
    replay(mockGroupMetadata);
    replay(adminClient);
    replay(mockCreateTopicsResult);
    replay(mockCreateTopicsFuture);
    replay(mockListTopicsResult);
    replay(mockListTopicsFuture);

    ConsumerOffsetCommitCheck check = new ConsumerOffsetCommitCheck();
    check.setCheckTopic(CHECK_TOPIC);
    check.setConsumer(consumer);
    check.setAdminClient(adminClient);
    // True is expected only because every step, including the commit, succeeds.
    Assert.assertTrue(check.performCheck());
  }
}
