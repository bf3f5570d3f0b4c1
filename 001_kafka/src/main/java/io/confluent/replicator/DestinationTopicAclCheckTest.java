/*
 * Exercises DestinationTopicAclCheck.performCheck against EasyMock mocks of an AdminClient, a
 * Producer and a Consumer, and asserts the boolean it returns. Each test records the admin,
 * produce and consume calls it allows: create topic, describe topic, describe and alter configs,
 * send a record, and subscribe and commit. One of these steps is made to fail with an
 * AuthorizationException, or none in the passing cases. The test then replays the mocks, injects
 * them through the check's setters and calls performCheck. The syncing flag decides whether the
 * config describe and alter steps are expected, and the last test captures arguments to show that
 * the check topic name reaches both describeTopics and send.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.DestinationTopicAclCheck;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.AuthorizationException;
import org.easymock.Capture;
import org.easymock.Mock;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;

/**
 * Tests share no state: each one builds its own mocks and its own DestinationTopicAclCheck, so
 * they can run in any order.
 */
public class DestinationTopicAclCheckTest {
  /**
   * Topic name passed to setCheckTopic in every test but the last; the consumer subscribe
   * expectations are built from the same constant, so changing only one of them would make the
   * replayed consumer reject the subscribe call.
   */
  private static final String CHECK_TOPIC = "checkTopic";

  /**
   * Every test overwrites these fields with createMock at its start, so each test works with fresh
   * mocks whatever the annotations do.
   */
  @Mock
  private AdminClient adminClient;

  @Mock
  private Producer producer;

  @Mock
  private Consumer consumer;

  /**
   * Passing path with syncing on: every admin future, the send future and the consumer commit
   * succeed, so performCheck must return true. The expectations cover every step the check can
   * take, including the config describe and alter steps.
   */
  @Test
  public void completesWhenAllChecksPass() throws ExecutionException, InterruptedException {
    // createMock gives default, non-strict mocks: the order of calls across or within mocks is not
    // checked, only each call's arguments and how many times it happens.
    adminClient = createMock(AdminClient.class);
    producer = createMock(Producer.class);
    consumer = createMock(Consumer.class);

    // Each admin call is modelled in two layers: the AdminClient method returns a result mock
    // whose all() returns a future mock, and what that future's get() does decides whether the
    // step passes.
    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    KafkaFuture<Void> mockCreateTopicsFuture = createMock(KafkaFuture.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    // Returning null still counts as success, so the passing result shows the check does not
    // depend on the value the future yields.
    expect(mockCreateTopicsFuture.get()).andReturn(null);
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    DescribeTopicsResult mockDescribeTopicsResult = createMock(DescribeTopicsResult.class);
    KafkaFuture<Map<String, TopicDescription>> mockDescribeTopicsFuture = createMock(KafkaFuture.class);
    expect(mockDescribeTopicsResult.all()).andReturn(mockDescribeTopicsFuture);
    expect(mockDescribeTopicsFuture.get()).andReturn(null);
    // describeTopics accepts any collection here; the last test pins down which topic name it
    // actually receives.
    expect(adminClient.describeTopics(anyObject(Collection.class))).andReturn
        (mockDescribeTopicsResult);

    // These config expectations are needed only because setSyncing(true) is used below; the
    // not-syncing test leaves them out and still passes.
    DescribeConfigsResult mockDescribeConfigsResult = createMock(DescribeConfigsResult.class);
    KafkaFuture<Map<ConfigResource, Config>> mockDescribeConfigsFuture = createMock(KafkaFuture.class);
    expect(mockDescribeConfigsResult.all()).andReturn(mockDescribeConfigsFuture);
    expect(mockDescribeConfigsFuture.get()).andReturn(null);
    expect(adminClient.describeConfigs(anyObject(Collection.class))).andReturn
        (mockDescribeConfigsResult);

    AlterConfigsResult mockAlterConfigsResult = createMock(AlterConfigsResult.class);
    KafkaFuture<Void> mockAlterConfigsFuture = createMock(KafkaFuture.class);
    expect(mockAlterConfigsResult.all()).andReturn(mockAlterConfigsFuture);
    expect(mockAlterConfigsFuture.get()).andReturn(null);
    // alterConfigs takes a map from resource to config, hence the Map matcher rather than the
    // Collection one used for the other admin calls.
    expect(adminClient.alterConfigs(anyObject(Map.class))).andReturn(mockAlterConfigsResult);

    // A KafkaFuture mock can be returned from send because KafkaFuture implements
    // java.util.concurrent.Future, which is send's return type; get() returning normally is enough
    // for the produce step to pass.
    KafkaFuture<RecordMetadata> mockSendFuture = createMock(KafkaFuture.class);
    expect(mockSendFuture.get()).andReturn(null);
    expect(producer.send(anyObject(ProducerRecord.class))).andReturn(mockSendFuture);

    // Void consumer calls are recorded by invoking them on the mock before replay, and
    // expectLastCall confirms each with its default count of one. The subscribe argument must
    // equal a one-element list holding CHECK_TOPIC for the replayed mock to accept it.
    consumer.subscribe(Collections.singletonList(CHECK_TOPIC));
    expectLastCall();
    consumer.commitSync();
    expectLastCall();

    // anyTimes lets the check close the admin client zero or more times, while producer and
    // consumer close are each recorded once, so a second close of either on the replayed mock
    // would throw an AssertionError.
    adminClient.close();
    expectLastCall().anyTimes();
    producer.close();
    expectLastCall();
    consumer.close();
    expectLastCall();

    // Every mock the check can reach must leave record mode first; a mock left in record mode
    // would record the check's calls and return defaults instead of answering from the
    // expectations above.
    replay(adminClient);
    replay(producer);
    replay(consumer);
    replay(mockCreateTopicsFuture);
    replay(mockCreateTopicsResult);
    replay(mockDescribeTopicsResult);
    replay(mockDescribeTopicsFuture);
    replay(mockDescribeConfigsResult);
    replay(mockDescribeConfigsFuture);
    replay(mockAlterConfigsResult);
    replay(mockAlterConfigsFuture);
    replay(mockSendFuture);

    // The three clients are injected through setters, which is how performCheck comes to talk to
    // the mocks above.
    DestinationTopicAclCheck destinationTopicAclCheck =
        new DestinationTopicAclCheck();

    destinationTopicAclCheck.setAdminClient(adminClient);

    destinationTopicAclCheck.setProducer(producer);
    destinationTopicAclCheck.setConsumer(consumer);

    // An empty config map is supplied; none of these tests relies on any config key.
    destinationTopicAclCheck.setClientConfig(new HashMap<>());
    // Syncing true brings the describeConfigs and alterConfigs steps into play, as the not-syncing
    // test shows by leaving them unexpected.
    destinationTopicAclCheck.setSyncing(true);
    destinationTopicAclCheck.setCheckTopic(CHECK_TOPIC);

    Assert.assertTrue(destinationTopicAclCheck.performCheck());
  }

  /**
   * Failure at the first step: creating the check topic is denied. Only create-topic expectations
   * exist, so if the check went on to describeTopics or send, the replayed mocks would throw
   * instead of answering.
   */
  @Test
  public void failsWhenCantCreate() throws ExecutionException, InterruptedException {
    adminClient = createMock(AdminClient.class);
    producer = createMock(Producer.class);
    consumer = createMock(Consumer.class);

    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    KafkaFuture<Void> mockCreateTopicsFuture = createMock(KafkaFuture.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    // KafkaFuture.get reports a failed request by throwing ExecutionException with the cause
    // inside, so the AuthorizationException is wrapped the way a denial from the broker surfaces.
    expect(mockCreateTopicsFuture.get())
        .andThrow(new ExecutionException(new AuthorizationException("couldn't authorize")));
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    // Admin and producer close stay allowed after the failure; consumer close needs no expectation
    // here because the consumer mock is never replayed in this test.
    adminClient.close();
    expectLastCall().anyTimes();
    producer.close();
    expectLastCall();

    // Only the mocks this path can reach are replayed; the consumer stays in record mode, so a
    // call on it would be recorded rather than rejected.
    replay(adminClient);
    replay(producer);
    replay(mockCreateTopicsFuture);
    replay(mockCreateTopicsResult);

    DestinationTopicAclCheck destinationTopicAclCheck =
        new DestinationTopicAclCheck();

    destinationTopicAclCheck.setAdminClient(adminClient);

    destinationTopicAclCheck.setProducer(producer);
    destinationTopicAclCheck.setConsumer(consumer);

    destinationTopicAclCheck.setClientConfig(new HashMap<>());
    destinationTopicAclCheck.setSyncing(true);
    destinationTopicAclCheck.setCheckTopic(CHECK_TOPIC);

    // False is the only accepted outcome; an exception escaping performCheck would fail the test
    // instead.
    Assert.assertFalse(destinationTopicAclCheck.performCheck());
  }

  /**
   * Topic creation succeeds but describing the topic is denied, so the run has to end with false
   * before any config, produce or consume expectation is needed.
   */
  @Test
  public void failsWhenCantDescribe() throws ExecutionException, InterruptedException {
    adminClient = createMock(AdminClient.class);
    producer = createMock(Producer.class);
    consumer = createMock(Consumer.class);

    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    KafkaFuture<Void> mockCreateTopicsFuture = createMock(KafkaFuture.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    expect(mockCreateTopicsFuture.get()).andReturn(null);
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    DescribeTopicsResult mockDescribeTopicsResult = createMock(DescribeTopicsResult.class);
    KafkaFuture<Map<String, TopicDescription>> mockDescribeTopicsFuture = createMock(KafkaFuture.class);
    expect(mockDescribeTopicsResult.all()).andReturn(mockDescribeTopicsFuture);
    // Same wrapped AuthorizationException as in the create test, now raised when the describe
    // future is read.
    expect(mockDescribeTopicsFuture.get())
        .andThrow(new ExecutionException(new AuthorizationException("couldn't authorize")));
    expect(adminClient.describeTopics(anyObject(Collection.class))).andReturn
        (mockDescribeTopicsResult);

    adminClient.close();
    expectLastCall().anyTimes();
    producer.close();
    expectLastCall();

    replay(adminClient);
    replay(producer);
    replay(mockCreateTopicsFuture);
    replay(mockCreateTopicsResult);
    replay(mockDescribeTopicsResult);
    replay(mockDescribeTopicsFuture);

    DestinationTopicAclCheck destinationTopicAclCheck =
        new DestinationTopicAclCheck();

    destinationTopicAclCheck.setAdminClient(adminClient);

    destinationTopicAclCheck.setProducer(producer);
    destinationTopicAclCheck.setConsumer(consumer);

    destinationTopicAclCheck.setClientConfig(new HashMap<>());
    destinationTopicAclCheck.setSyncing(true);
    destinationTopicAclCheck.setCheckTopic(CHECK_TOPIC);

    Assert.assertFalse(destinationTopicAclCheck.performCheck());
  }

  /**
   * Create and describe pass and describing the topic configs is denied; syncing is on, so this
   * config step is reached.
   */
  @Test
  public void failsWhenCantDescribeConfigs() throws ExecutionException, InterruptedException {
    adminClient = createMock(AdminClient.class);
    producer = createMock(Producer.class);
    consumer = createMock(Consumer.class);

    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    KafkaFuture<Void> mockCreateTopicsFuture = createMock(KafkaFuture.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    expect(mockCreateTopicsFuture.get()).andReturn(null);
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    DescribeTopicsResult mockDescribeTopicsResult = createMock(DescribeTopicsResult.class);
    KafkaFuture<Map<String, TopicDescription>> mockDescribeTopicsFuture = createMock(KafkaFuture.class);
    expect(mockDescribeTopicsResult.all()).andReturn(mockDescribeTopicsFuture);
    expect(mockDescribeTopicsFuture.get()).andReturn(null);
    expect(adminClient.describeTopics(anyObject(Collection.class))).andReturn
        (mockDescribeTopicsResult);

    DescribeConfigsResult mockDescribeConfigsResult = createMock(DescribeConfigsResult.class);
    KafkaFuture<Map<ConfigResource, Config>> mockDescribeConfigsFuture = createMock(KafkaFuture.class);
    expect(mockDescribeConfigsResult.all()).andReturn(mockDescribeConfigsFuture);
    expect(mockDescribeConfigsFuture.get())
        .andThrow(new ExecutionException(new AuthorizationException("couldn't authorize")));
    expect(adminClient.describeConfigs(anyObject(Collection.class))).andReturn
        (mockDescribeConfigsResult);

    adminClient.close();
    expectLastCall().anyTimes();
    producer.close();
    expectLastCall();

    replay(adminClient);
    replay(producer);
    replay(mockCreateTopicsFuture);
    replay(mockCreateTopicsResult);
    replay(mockDescribeTopicsResult);
    replay(mockDescribeTopicsFuture);
    replay(mockDescribeConfigsResult);
    replay(mockDescribeConfigsFuture);

    DestinationTopicAclCheck destinationTopicAclCheck =
        new DestinationTopicAclCheck();

    destinationTopicAclCheck.setAdminClient(adminClient);

    destinationTopicAclCheck.setProducer(producer);
    destinationTopicAclCheck.setConsumer(consumer);

    destinationTopicAclCheck.setClientConfig(new HashMap<>());
    destinationTopicAclCheck.setSyncing(true);
    destinationTopicAclCheck.setCheckTopic(CHECK_TOPIC);

    Assert.assertFalse(destinationTopicAclCheck.performCheck());
  }

  /**
   * Everything through describeConfigs passes and only the alter step is denied, which alone must
   * make performCheck return false.
   */
  @Test
  public void failsWhenCantAlter() throws ExecutionException, InterruptedException {
    adminClient = createMock(AdminClient.class);
    producer = createMock(Producer.class);
    consumer = createMock(Consumer.class);

    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    KafkaFuture<Void> mockCreateTopicsFuture = createMock(KafkaFuture.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    expect(mockCreateTopicsFuture.get()).andReturn(null);
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    DescribeTopicsResult mockDescribeTopicsResult = createMock(DescribeTopicsResult.class);
    KafkaFuture<Map<String, TopicDescription>> mockDescribeTopicsFuture = createMock(KafkaFuture.class);
    expect(mockDescribeTopicsResult.all()).andReturn(mockDescribeTopicsFuture);
    expect(mockDescribeTopicsFuture.get()).andReturn(null);
    expect(adminClient.describeTopics(anyObject(Collection.class))).andReturn
        (mockDescribeTopicsResult);

    DescribeConfigsResult mockDescribeConfigsResult = createMock(DescribeConfigsResult.class);
    KafkaFuture<Map<ConfigResource, Config>> mockDescribeConfigsFuture = createMock(KafkaFuture.class);
    expect(mockDescribeConfigsResult.all()).andReturn(mockDescribeConfigsFuture);
    expect(mockDescribeConfigsFuture.get()).andReturn(null);
    expect(adminClient.describeConfigs(anyObject(Collection.class))).andReturn
        (mockDescribeConfigsResult);

    AlterConfigsResult mockAlterConfigsResult = createMock(AlterConfigsResult.class);
    KafkaFuture<Void> mockAlterConfigsFuture = createMock(KafkaFuture.class);
    expect(mockAlterConfigsResult.all()).andReturn(mockAlterConfigsFuture);
    expect(mockAlterConfigsFuture.get())
        .andThrow(new ExecutionException(new AuthorizationException("couldn't authorize")));
    expect(adminClient.alterConfigs(anyObject(Map.class))).andReturn(mockAlterConfigsResult);

    adminClient.close();
    expectLastCall().anyTimes();
    producer.close();
    expectLastCall();

    replay(adminClient);
    replay(producer);
    replay(mockCreateTopicsFuture);
    replay(mockCreateTopicsResult);
    replay(mockDescribeTopicsResult);
    replay(mockDescribeTopicsFuture);
    replay(mockDescribeConfigsResult);
    replay(mockDescribeConfigsFuture);
    replay(mockAlterConfigsResult);
    replay(mockAlterConfigsFuture);

    DestinationTopicAclCheck destinationTopicAclCheck =
        new DestinationTopicAclCheck();

    destinationTopicAclCheck.setAdminClient(adminClient);

    destinationTopicAclCheck.setProducer(producer);
    destinationTopicAclCheck.setConsumer(consumer);

    destinationTopicAclCheck.setClientConfig(new HashMap<>());
    destinationTopicAclCheck.setSyncing(true);
    destinationTopicAclCheck.setCheckTopic(CHECK_TOPIC);

    Assert.assertFalse(destinationTopicAclCheck.performCheck());
  }

  /**
   * All admin steps pass and only the write of the test record is denied.
   */
  @Test
  public void failsWhenCantProduce() throws ExecutionException, InterruptedException {
    adminClient = createMock(AdminClient.class);
    producer = createMock(Producer.class);
    consumer = createMock(Consumer.class);

    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    KafkaFuture<Void> mockCreateTopicsFuture = createMock(KafkaFuture.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    expect(mockCreateTopicsFuture.get()).andReturn(null);
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    DescribeTopicsResult mockDescribeTopicsResult = createMock(DescribeTopicsResult.class);
    KafkaFuture<Map<String, TopicDescription>> mockDescribeTopicsFuture = createMock(KafkaFuture.class);
    expect(mockDescribeTopicsResult.all()).andReturn(mockDescribeTopicsFuture);
    expect(mockDescribeTopicsFuture.get()).andReturn(null);
    expect(adminClient.describeTopics(anyObject(Collection.class))).andReturn
        (mockDescribeTopicsResult);

    DescribeConfigsResult mockDescribeConfigsResult = createMock(DescribeConfigsResult.class);
    KafkaFuture<Map<ConfigResource, Config>> mockDescribeConfigsFuture = createMock(KafkaFuture.class);
    expect(mockDescribeConfigsResult.all()).andReturn(mockDescribeConfigsFuture);
    expect(mockDescribeConfigsFuture.get()).andReturn(null);
    expect(adminClient.describeConfigs(anyObject(Collection.class))).andReturn
        (mockDescribeConfigsResult);

    AlterConfigsResult mockAlterConfigsResult = createMock(AlterConfigsResult.class);
    KafkaFuture<Void> mockAlterConfigsFuture = createMock(KafkaFuture.class);
    expect(mockAlterConfigsResult.all()).andReturn(mockAlterConfigsFuture);
    expect(mockAlterConfigsFuture.get()).andReturn(null);
    expect(adminClient.alterConfigs(anyObject(Map.class))).andReturn(mockAlterConfigsResult);

    KafkaFuture<RecordMetadata> mockSendFuture = createMock(KafkaFuture.class);
    // The send future fails the same way as the admin ones: get() throws ExecutionException
    // wrapping the AuthorizationException.
    expect(mockSendFuture.get())
        .andThrow(new ExecutionException(new AuthorizationException("couldn't authorize")));
    // No consumer expectations are recorded and the consumer mock stays unreplayed, since this
    // path ends at the failed send.
    expect(producer.send(anyObject(ProducerRecord.class))).andReturn(mockSendFuture);

    adminClient.close();
    expectLastCall().anyTimes();
    producer.close();
    expectLastCall();

    replay(adminClient);
    replay(producer);
    replay(mockCreateTopicsFuture);
    replay(mockCreateTopicsResult);
    replay(mockDescribeTopicsResult);
    replay(mockDescribeTopicsFuture);
    replay(mockDescribeConfigsResult);
    replay(mockDescribeConfigsFuture);
    replay(mockAlterConfigsResult);
    replay(mockAlterConfigsFuture);
    replay(mockSendFuture);

    DestinationTopicAclCheck destinationTopicAclCheck =
        new DestinationTopicAclCheck();

    destinationTopicAclCheck.setAdminClient(adminClient);

    destinationTopicAclCheck.setProducer(producer);
    destinationTopicAclCheck.setConsumer(consumer);

    destinationTopicAclCheck.setClientConfig(new HashMap<>());
    destinationTopicAclCheck.setSyncing(true);
    destinationTopicAclCheck.setCheckTopic(CHECK_TOPIC);

    Assert.assertFalse(destinationTopicAclCheck.performCheck());
  }

  /**
   * Every admin step and the send succeed, and the consume side is denied at commitSync, the last
   * step of the check.
   */
  @Test
  public void failsWhenCantRead() throws ExecutionException, InterruptedException {
    adminClient = createMock(AdminClient.class);
    producer = createMock(Producer.class);
    consumer = createMock(Consumer.class);

    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    KafkaFuture<Void> mockCreateTopicsFuture = createMock(KafkaFuture.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    expect(mockCreateTopicsFuture.get()).andReturn(null);
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    DescribeTopicsResult mockDescribeTopicsResult = createMock(DescribeTopicsResult.class);
    KafkaFuture<Map<String, TopicDescription>> mockDescribeTopicsFuture = createMock(KafkaFuture.class);
    expect(mockDescribeTopicsResult.all()).andReturn(mockDescribeTopicsFuture);
    expect(mockDescribeTopicsFuture.get()).andReturn(null);
    expect(adminClient.describeTopics(anyObject(Collection.class))).andReturn
        (mockDescribeTopicsResult);

    DescribeConfigsResult mockDescribeConfigsResult = createMock(DescribeConfigsResult.class);
    KafkaFuture<Map<ConfigResource, Config>> mockDescribeConfigsFuture = createMock(KafkaFuture.class);
    expect(mockDescribeConfigsResult.all()).andReturn(mockDescribeConfigsFuture);
    expect(mockDescribeConfigsFuture.get()).andReturn(null);
    expect(adminClient.describeConfigs(anyObject(Collection.class))).andReturn
        (mockDescribeConfigsResult);

    AlterConfigsResult mockAlterConfigsResult = createMock(AlterConfigsResult.class);
    KafkaFuture<Void> mockAlterConfigsFuture = createMock(KafkaFuture.class);
    expect(mockAlterConfigsResult.all()).andReturn(mockAlterConfigsFuture);
    expect(mockAlterConfigsFuture.get()).andReturn(null);
    expect(adminClient.alterConfigs(anyObject(Map.class))).andReturn(mockAlterConfigsResult);

    KafkaFuture<RecordMetadata> mockSendFuture = createMock(KafkaFuture.class);
    expect(mockSendFuture.get()).andReturn(null);
    expect(producer.send(anyObject(ProducerRecord.class))).andReturn(mockSendFuture);

    consumer.subscribe(Collections.singletonList(CHECK_TOPIC));
    expectLastCall();
    consumer.commitSync();
    // commitSync is a blocking consumer call, so the AuthorizationException is thrown directly
    // rather than wrapped in ExecutionException as with the futures above.
    expectLastCall().andThrow(new AuthorizationException("couldn't authorize"));

    adminClient.close();
    expectLastCall().anyTimes();
    producer.close();
    expectLastCall();
    // Consumer close is recorded in this test because the consumer mock is replayed here, unlike
    // the earlier failure tests.
    consumer.close();
    expectLastCall();

    replay(adminClient);
    replay(producer);
    replay(consumer);
    replay(mockCreateTopicsFuture);
    replay(mockCreateTopicsResult);
    replay(mockDescribeTopicsResult);
    replay(mockDescribeTopicsFuture);
    replay(mockDescribeConfigsResult);
    replay(mockDescribeConfigsFuture);
    replay(mockAlterConfigsResult);
    replay(mockAlterConfigsFuture);
    replay(mockSendFuture);

    DestinationTopicAclCheck destinationTopicAclCheck =
        new DestinationTopicAclCheck();

    destinationTopicAclCheck.setAdminClient(adminClient);

    destinationTopicAclCheck.setProducer(producer);
    destinationTopicAclCheck.setConsumer(consumer);

    destinationTopicAclCheck.setClientConfig(new HashMap<>());
    destinationTopicAclCheck.setSyncing(true);
    destinationTopicAclCheck.setCheckTopic(CHECK_TOPIC);

    Assert.assertFalse(destinationTopicAclCheck.performCheck());
  }

  /**
   * With syncing off only create, describe topic and send are expected. A describeConfigs or
   * alterConfigs call would reach the replayed adminClient with no matching expectation and throw,
   * so a true result shows those steps are skipped.
   */
  @Test
  public void whenNotSyncingDoNotTestDescribeConfigsOrAlter() throws ExecutionException,
      InterruptedException {
    adminClient = createMock(AdminClient.class);
    producer = createMock(Producer.class);
    consumer = createMock(Consumer.class);

    CreateTopicsResult mockCreateTopicsResult = createMock(CreateTopicsResult.class);
    KafkaFuture<Void> mockCreateTopicsFuture = createMock(KafkaFuture.class);
    expect(mockCreateTopicsResult.all()).andReturn(mockCreateTopicsFuture);
    expect(mockCreateTopicsFuture.get()).andReturn(null);
    expect(adminClient.createTopics(anyObject(Collection.class))).andReturn(mockCreateTopicsResult);

    DescribeTopicsResult mockDescribeTopicsResult = createMock(DescribeTopicsResult.class);
    KafkaFuture<Map<String, TopicDescription>> mockDescribeTopicsFuture =
        createMock(KafkaFuture.class);
    expect(mockDescribeTopicsResult.all()).andReturn(mockDescribeTopicsFuture);
    expect(mockDescribeTopicsFuture.get()).andReturn(null);
    expect(adminClient.describeTopics(anyObject(Collection.class))).andReturn
        (mockDescribeTopicsResult);

    // No consumer expectations are recorded here, and the consumer mock is left in record mode.
    KafkaFuture<RecordMetadata> mockSendFuture = createMock(KafkaFuture.class);
    expect(mockSendFuture.get()).andReturn(null);
    expect(producer.send(anyObject(ProducerRecord.class))).andReturn(mockSendFuture);

    adminClient.close();
    expectLastCall().anyTimes();
    producer.close();
    expectLastCall();

    replay(adminClient);
    replay(producer);
    replay(mockCreateTopicsFuture);
    replay(mockCreateTopicsResult);
    replay(mockDescribeTopicsResult);
    replay(mockDescribeTopicsFuture);
    replay(mockSendFuture);

    DestinationTopicAclCheck destinationTopicAclCheck =
        new DestinationTopicAclCheck();

    destinationTopicAclCheck.setAdminClient(adminClient);

    destinationTopicAclCheck.setProducer(producer);
    destinationTopicAclCheck.setConsumer(consumer);

    destinationTopicAclCheck.setClientConfig(new HashMap<>());
    // False is what removes the config steps; with true, the absent describeConfigs expectation
    // would make the replayed adminClient throw.
    destinationTopicAclCheck.setSyncing(false);
    destinationTopicAclCheck.setCheckTopic(CHECK_TOPIC);

    Assert.assertTrue(destinationTopicAclCheck.performCheck());
  }

  /**
   * Checks that the name given to setCheckTopic is the one both described and produced to. With
   * shouldCreate false no createTopics expectation exists, and syncing false drops the config
   * steps, so describeTopics and send are the only admin and producer calls allowed.
   */
  @Test
  public void usesOverrideDestinationTopicNameWhenSpecified() throws ExecutionException,
      InterruptedException {
    adminClient = createMock(AdminClient.class);
    producer = createMock(Producer.class);
    consumer = createMock(Consumer.class);

    // Captures store the actual arguments of the matching calls so they can be inspected after
    // performCheck returns.
    Capture<Collection<String>> topicNamesForDescribe = Capture.newInstance();
    Capture<ProducerRecord> produceRecord = Capture.newInstance();

    DescribeTopicsResult mockDescribeTopicsResult = createMock(DescribeTopicsResult.class);
    KafkaFuture<Map<String, TopicDescription>> mockDescribeTopicsFuture =
        createMock(KafkaFuture.class);
    expect(mockDescribeTopicsResult.all()).andReturn(mockDescribeTopicsFuture);
    expect(mockDescribeTopicsFuture.get()).andReturn(null);
    // capture() matches any argument while storing it, so this one expectation both allows
    // describeTopics and records the topic names it was given.
    expect(adminClient.describeTopics(capture(topicNamesForDescribe))).andReturn
        (mockDescribeTopicsResult);

    KafkaFuture<RecordMetadata> mockSendFuture = createMock(KafkaFuture.class);
    expect(mockSendFuture.get()).andReturn(null);
    // The record passed to send is captured the same way, to read its target topic afterwards.
    expect(producer.send(capture(produceRecord))).andReturn(mockSendFuture);

    adminClient.close();
    expectLastCall().anyTimes();
    producer.close();
    expectLastCall();

    // replay takes varargs, so this single call moves all five mocks into replay mode; the
    // consumer is again left in record mode.
    replay(adminClient, producer, mockDescribeTopicsFuture, mockDescribeTopicsResult, mockSendFuture);

    // Deliberately unlike CHECK_TOPIC, so a match below can only come from this override.
    String OVERRIDE_TOPIC_NAME = "somewhere-over-the-rainbow";

    // The setters return the check itself, which allows this chained configuration;
    // setShouldCreate(false) is why no createTopics expectation is recorded above.
    DestinationTopicAclCheck destinationTopicAclCheck =
        new DestinationTopicAclCheck()
            .setClientConfig(new HashMap<>())
            .setSyncing(false)
            .setShouldCreate(false)
            .setCheckTopic(OVERRIDE_TOPIC_NAME);

    destinationTopicAclCheck.setProducer(producer);
    destinationTopicAclCheck.setConsumer(consumer);
    destinationTopicAclCheck.setAdminClient(adminClient);

    // hasCaptured proves that describeTopics and send were really called during performCheck, not
    // merely allowed.
    Assert.assertTrue(destinationTopicAclCheck.performCheck());
    Assert.assertTrue(topicNamesForDescribe.hasCaptured());
    Assert.assertTrue(produceRecord.hasCaptured());
    // Exactly one topic is described and it is the override name, so no other name is described
    // alongside it.
    Assert.assertEquals(topicNamesForDescribe.getValue().size(), 1);
    Assert.assertEquals(topicNamesForDescribe.getValue().iterator().next(), OVERRIDE_TOPIC_NAME);
    // The produced record targets the same override topic, tying the write step to that name as
    // well.
    Assert.assertEquals(produceRecord.getValue().topic(), OVERRIDE_TOPIC_NAME);
  }
}
