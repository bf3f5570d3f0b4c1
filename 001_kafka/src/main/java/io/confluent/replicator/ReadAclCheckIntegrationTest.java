/*
 * Integration tests that run ReadAclCheck against live brokers. Each check gets a
 * SimpleConsumerProvider built from connector properties and an admin client config, both of the
 * same config type and on the same listener. The tests expect success on the unsecured listener
 * and with SASL_ACL on the secure one, and failure with BAD_SASL. Setup runs the base class setup,
 * creates sourceTopic with a bounded create-and-verify loop, and then grants User:acltest ALL on
 * sourceTopic and on the group replicator-source, all through the unsecured listener.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.DockerComposeIntegrationTest;
import io.confluent.connect.replicator.ReadAclCheck;
import io.confluent.connect.replicator.SimpleConsumerProvider;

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
public class ReadAclCheckIntegrationTest extends DockerComposeIntegrationTest {

  /**
   * Caps the create-and-verify rounds; at 10 s of sleep per round, setup waits at most about 5 ×
   * 10 s = 50 s for the topic to appear.
   */
  private static final int CREATE_RETRIES = 5;

  @Before
  public void setup() throws Exception {
    super.setup();

    createSourceTopic();
    // The ACLs are added only after the topic loop ends, using a separate client that is closed
    // afterwards.
    createAcls();
  }

  @Test
  public void readAclCheckCompletes() {
    ReadAclCheck readAclCheck = new ReadAclCheck();
    // The setters chain, so the consumer provider, the admin client config and the topic set all
    // go to the same check.
    readAclCheck.setConsumerProvider(new SimpleConsumerProvider(ClientConfigProvider
                                         .getConnectorProperties(ClientConfigProvider.ConfigType.UNSECURE,
                                             getUnsecureKafkaHost(),
                                             getUnsecureKafkaPort())))
        .setAdminClientConfig(ClientConfigProvider.getConfig(ClientConfigProvider.ConfigType.UNSECURE,
                                 getUnsecureKafkaHost(),
                                 getUnsecureKafkaPort()))
        .setTopics(new HashSet<>(Arrays.asList("sourceTopic")));
    // Unsecured consumer and admin client against sourceTopic must both succeed for the check to
    // return true.
    Assert.assertTrue(readAclCheck.performCheck());
  }

  @Test
  public void readAclCheckFailsWithBadSasl() {
    ReadAclCheck readAclCheck = new ReadAclCheck();
    readAclCheck.setConsumerProvider(new SimpleConsumerProvider(ClientConfigProvider
                                         .getConnectorProperties(ClientConfigProvider.ConfigType.BAD_SASL,
                                             getSecureKafkaHost(),
                                             getSecureKafkaPort())))
        .setAdminClientConfig(ClientConfigProvider.getConfig(ClientConfigProvider.ConfigType.BAD_SASL,
                                 getSecureKafkaHost(),
                                 getSecureKafkaPort()))
        .setTopics(new HashSet<>(Arrays.asList("sourceTopic")));
    // Both the consumer and the admin client use the BAD_SASL config here, and the check must
    // report false rather than throw.
    Assert.assertFalse(readAclCheck.performCheck());
  }

  @Test
  public void readAclCheckCompletesWithSasl() {
    ReadAclCheck readAclCheck = new ReadAclCheck();
    readAclCheck.setConsumerProvider(new SimpleConsumerProvider(ClientConfigProvider
                                         .getConnectorProperties(ClientConfigProvider.ConfigType.SASL_ACL,
                                             getSecureKafkaHost(),
                                             getSecureKafkaPort())))
        .setAdminClientConfig(ClientConfigProvider.getConfig(ClientConfigProvider.ConfigType.SASL_ACL,
                                 getSecureKafkaHost(),
                                 getSecureKafkaPort()))
        .setTopics(new HashSet<>(Arrays.asList("sourceTopic")));
    // Passes only if the SASL_ACL identity can do what the check needs on sourceTopic and group
    // replicator-source.
    Assert.assertTrue(readAclCheck.performCheck());
  }

  private void createSourceTopic() throws ExecutionException, InterruptedException {

    AdminClient adminClient = null;
    try {
      // Each round creates the topic, sleeps 10 s, then lists topics; it stops once sourceTopic
      // appears and otherwise gives up silently after CREATE_RETRIES rounds.
      for (int i = 0; i < CREATE_RETRIES; i++) {
        try {
          // The previous round's client is closed before a new one replaces it.
          if (adminClient != null) {
            adminClient.close();
          }
          adminClient = AdminClient.create(
              ClientConfigProvider.getConfig(ClientConfigProvider.ConfigType.UNSECURE,
                  getUnsecureKafkaHost(),
                  getUnsecureKafkaPort()));

          NewTopic newTopic = new NewTopic("sourceTopic", 1, (short) 1);
          adminClient.createTopics(Collections.singletonList(newTopic)).all().get();
        } catch (ExecutionException | InterruptedException e) {
          // Only a TopicExistsException cause is tolerated, since that means the topic is already
          // present; any other failure ends setup with the exception.
          if (e.getCause().getClass() != TopicExistsException.class) {
            throw e;
          }
        }

        // allow for kafka to process
        Thread.sleep(10000);
        // If sourceTopic is not listed yet, the next round sends the create request again.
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

      // ALL covers every topic operation, so the test does not depend on which particular
      // operations the check's consumer and admin client need.
      AclBinding allowAclClientTopic = new AclBinding(
          new ResourcePattern(ResourceType.TOPIC, "sourceTopic", PatternType.LITERAL),
          new AccessControlEntry("User:acltest", "*",
              AclOperation.ALL, AclPermissionType.ALLOW));
      // The grant applies to the literal group name replicator-source only; a consumer using any
      // other group id gets no permission from it.
      AclBinding allowAclClientGroup = new AclBinding(
          new ResourcePattern(ResourceType.GROUP, "replicator-source", PatternType.LITERAL),
          new AccessControlEntry("User:acltest", "*",
              AclOperation.ALL, AclPermissionType.ALLOW));

      // Both bindings go in one request; get() blocks until they are accepted and throws if either
      // one fails.
      adminClient.createAcls(Arrays.asList(allowAclClientTopic,
          allowAclClientGroup)).all().get();
    } finally {
      if (adminClient != null) {
        adminClient.close();
      }
    }
  }
}
