/*
 * Integration tests that run DescribeAclCheck against live brokers supplied by the Docker Compose
 * base class. They expect the check to pass over the unsecured listener and over the secure
 * listener with SASL_ACL, and to return false with BAD_SASL. Before each test, setup runs the base
 * class setup, then creates sourceTopic with a bounded create-and-verify loop, then grants
 * User:acltest DESCRIBE_CONFIGS on that topic. Both setup steps go through the unsecured listener.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.DescribeAclCheck;
import io.confluent.connect.replicator.DockerComposeIntegrationTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * JUnit skips every test in this class while this annotation is present.
 */
@Ignore
public class DescribeAclCheckIntegrationTest extends DockerComposeIntegrationTest {

  /**
   * Upper bound on create-and-verify rounds in createSourceTopic; with the 10 s sleep in each
   * round, setup can wait about 5 × 10 s = 50 s for the topic.
   */
  private static final int CREATE_RETRIES = 5;

  @Before
  public void setup() throws Exception {
    super.setup();

    createSourceTopic();
    // The ACL is written with the UNSECURE config, so adding it does not depend on the SASL
    // settings the tests exercise.
    createAcls();
  }

  @Test
  public void describeAclCheckCompletes()  {
    DescribeAclCheck describeAclCheck = new DescribeAclCheck();
    describeAclCheck
        .setAdminClientConfig(ClientConfigProvider.getConfig(ClientConfigProvider.ConfigType.UNSECURE,
                                                             getUnsecureKafkaHost(),
                                                             getUnsecureKafkaPort()))
        .setTopics(new HashSet<>(Arrays.asList("sourceTopic")));
    // Passes only if the check succeeds for sourceTopic through the unsecured listener.
    Assert.assertTrue(describeAclCheck.performCheck());
  }

  @Test
  public void describeAclCheckFailsWithBadSasl()  {
    DescribeAclCheck describeAclCheck = new DescribeAclCheck();
    describeAclCheck
        .setAdminClientConfig(ClientConfigProvider.getConfig(ClientConfigProvider.ConfigType.BAD_SASL,
                                                             getSecureKafkaHost(),
                                                             getSecureKafkaPort()))
        .setTopics(new HashSet<>(Arrays.asList("sourceTopic")));
    // The BAD_SASL config on the secure listener must make performCheck return false; an exception
    // would error the test instead.
    Assert.assertFalse(describeAclCheck.performCheck());
  }

  @Test
  public void describeAclCheckCompletesWithSasl() {
    DescribeAclCheck describeAclCheck = new DescribeAclCheck();
    describeAclCheck
        .setAdminClientConfig(ClientConfigProvider.getConfig(ClientConfigProvider.ConfigType.SASL_ACL,
                                                             getSecureKafkaHost(),
                                                             getSecureKafkaPort()))
        .setTopics(new HashSet<>(Arrays.asList("sourceTopic")));
    // The secure listener with SASL_ACL must pass; setup granted User:acltest only
    // DESCRIBE_CONFIGS on the literal topic sourceTopic.
    Assert.assertTrue(describeAclCheck.performCheck());
  }

  private void createSourceTopic() throws ExecutionException, InterruptedException {

    AdminClient adminClient = null;
    try {
      // Each round opens a fresh client, requests the topic, waits, then lists topics. The loop
      // ends early once sourceTopic is listed; after CREATE_RETRIES rounds it returns without
      // failing.
      for (int i = 0; i < CREATE_RETRIES; i++) {
        // The previous round's client is closed and set to null before a new one is made, so the
        // finally block only has the latest client to close.
        if (adminClient != null) {
          adminClient.close();
          adminClient = null;
        }
        try {
          adminClient = AdminClient.create(
              ClientConfigProvider.getConfig(ClientConfigProvider.ConfigType.UNSECURE,
                  getUnsecureKafkaHost(),
                  getUnsecureKafkaPort()));

          NewTopic newTopic = new NewTopic("sourceTopic", 1, (short) 1);
          adminClient.createTopics(Collections.singletonList(newTopic)).all().get();
        } catch (ExecutionException | InterruptedException e) {
          // A TopicExistsException cause means the topic is already there, so it is swallowed and
          // the listing check still runs; any other cause aborts setup.
          if (e.getCause().getClass() != TopicExistsException.class) {
            throw e;
          }
        }

        // allow for kafka to process
        Thread.sleep(10000);
        // The listing uses the same client that sent the create request, after the sleep has given
        // the broker time.
        if (adminClient.listTopics().names().get().contains("sourceTopic")) {
          break;
        }
      }
    } finally {
      if (adminClient != null) {
        adminClient.close();
      }
    }
  }

    private void createAcls() throws Exception {
    AdminClient adminClient = null;
    try {
      adminClient = AdminClient.create(
          ClientConfigProvider.getConfig(ClientConfigProvider.ConfigType.UNSECURE,
            getUnsecureKafkaHost(),
            getUnsecureKafkaPort()));

      AclBinding allowAclClientTopic = new AclBinding(
          new ResourcePattern(ResourceType.TOPIC, "sourceTopic", PatternType.LITERAL),
          new AccessControlEntry("User:acltest", "*",
              AclOperation.DESCRIBE_CONFIGS, AclPermissionType.ALLOW));

      // all().get() blocks until the broker accepts the binding, so no test starts before the ACL
      // exists.
      adminClient.createAcls(Arrays.asList(allowAclClientTopic)).all().get();
    } finally {
      if (adminClient != null) {
        adminClient.close();
      }
    }
  }
}
