/*
 * Unit tests for DescribeAclCheck that replace the admin client with EasyMock mocks, so
 * describeConfigs results are scripted instead of fetched from a broker. Each test records its
 * expectations, injects the mock through setAdminClient together with the topics Foo and Bar,
 * switches the mocks to replay mode, and then asserts the boolean returned by performCheck. The
 * three scenarios are: both topics described, every describeConfigs call throwing
 * TopicAuthorizationException, and one success followed by one authorization failure.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.DescribeAclCheck;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.TopicAuthorizationException;
import org.easymock.EasyMock;
import org.easymock.Mock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DescribeAclsCheckTest {

  /**
   * Reassigned with a new mock in startup before every test, so recorded expectations never carry
   * over between tests.
   */
  @Mock
  Admin adminClient;
  /**
   * HashSet iteration order is unspecified, so no test may depend on which of Foo and Bar the
   * check handles first.
   */
  private Set<String> topics = new HashSet<>(Arrays.asList("Foo", "Bar"));

  @Before
  public void startup() {
    adminClient = EasyMock.createMock(AdminClient.class);
  }

  @Test
  public void successfulCheck() throws Exception {

    DescribeConfigsResult configsResult =
        EasyMock.mock(DescribeConfigsResult.class);
    KafkaFuture<Map<ConfigResource, Config>> future =
        EasyMock.mock(KafkaFuture.class);

    Map<ConfigResource, Config> configMap = new HashMap<>();
    ConfigResource foo = new ConfigResource(ConfigResource.Type.TOPIC, "Foo");
    ConfigResource bar = new ConfigResource(ConfigResource.Type.TOPIC, "Bar");
    Set<ConfigEntry> configEntries =
        new HashSet<>(Arrays.asList(new ConfigEntry("Here is", "something")));
    configMap.put(foo, new Config(configEntries));
    configMap.put(bar, new Config(configEntries));

    // anyTimes lets describeConfigs, all and get be called any number of times, so this test
    // passes whether the check batches both topics or asks for each topic separately.
    EasyMock.expect(adminClient.describeConfigs(EasyMock.anyObject())).andReturn(configsResult).anyTimes();
    EasyMock.expect(configsResult.all()).andReturn(future).anyTimes();
    EasyMock.expect(future.get()).andReturn(configMap).anyTimes();
    DescribeAclCheck checker = new DescribeAclCheck()
        .setAdminClient(adminClient)
        .setTopics(topics);

    // Calls recorded before replay are expectations; calls made after replay are matched against
    // them.
    EasyMock.replay(adminClient, configsResult, future);

    Assert.assertTrue(checker.performCheck());
  }

  @Test
  public void failingCheckAllTopics() throws Exception {
    // The exception is thrown by describeConfigs itself, not by a future, so the check must handle
    // the authorization error on the request call and return false.
    EasyMock.expect(adminClient.describeConfigs(EasyMock.anyObject()))
        .andThrow(new TopicAuthorizationException("What configs?")).anyTimes();
    DescribeAclCheck checker = new DescribeAclCheck()
        .setAdminClient(adminClient)
        .setTopics(topics);
    EasyMock.replay(adminClient);
    Assert.assertFalse(checker.performCheck());
  }

  @Test
  public void onePassOneFail() throws Exception {

    DescribeConfigsResult configsResult =
        EasyMock.mock(DescribeConfigsResult.class);
    KafkaFuture<Map<ConfigResource, Config>> future =
        EasyMock.mock(KafkaFuture.class);
    Map<ConfigResource, Config> configMap = new HashMap<>();
    ConfigResource foo = new ConfigResource(ConfigResource.Type.TOPIC, "Foo");
    Set<ConfigEntry> configEntries =
        new HashSet<>(Arrays.asList(new ConfigEntry("Here is", "something")));
    configMap.put(foo, new Config(configEntries));

    // The two describeConfigs expectations are used in the order they were recorded: the first
    // call gets the result holding only Foo, and the second call throws.
    EasyMock.expect(adminClient.describeConfigs(EasyMock.anyObject())).andReturn(configsResult).once();
    EasyMock.expect(configsResult.all()).andReturn(future).once();
    EasyMock.expect(future.get()).andReturn(configMap).once();
    EasyMock.expect(adminClient.describeConfigs(EasyMock.anyObject()))
        .andThrow(new TopicAuthorizationException("you only live once")).once();

    DescribeAclCheck checker = new DescribeAclCheck()
        .setAdminClient(adminClient)
        .setTopics(topics);
    EasyMock.replay(adminClient, configsResult, future);
    // A single failing topic is enough to make the whole check return false.
    Assert.assertFalse(checker.performCheck());
  }
}
