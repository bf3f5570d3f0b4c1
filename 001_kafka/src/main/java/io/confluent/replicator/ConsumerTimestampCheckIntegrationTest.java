/*
 * Exercises ConsumerTimestampsCheck against live brokers reached through the inherited unsecure
 * and secure host and port getters. Before each test, setup runs the parent setup and then grants
 * ACLs to User:acltest over the unsecure listener. Each test builds both the consumer provider and
 * the admin client config from ClientConfigProvider with one config type and one host/port pair,
 * then asserts what performCheck returns: true for UNSECURE and SASL_ACL, false for BAD_SASL. A
 * retrying helper can also create the __replicator_verifier topic and wait until it is listed.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.ConsumerTimestampsCheck;
import io.confluent.connect.replicator.DockerComposeIntegrationTest;
import io.confluent.connect.replicator.SimpleConsumerProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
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
public class ConsumerTimestampCheckIntegrationTest extends DockerComposeIntegrationTest {
  /**
   * Upper bound on attempts in createSourceTopic; with its 10 second sleep per attempt, the wait
   * can reach 5 × 10 = 50 seconds.
   */
  private static final int CREATE_RETRIES = 5;

  @Override
  @Before
  public void setup() throws Exception {
    // Runs first because createAcls reads the host and port through the inherited getters.
    super.setup();
    // Runs before every test, so the same ACL bindings are requested again each time.
    createAcls();
  }

  @Test
  public void consumerTimestampsCheckCompletes() {
    ConsumerTimestampsCheck consumerTimestampsCheck = new ConsumerTimestampsCheck();

    SimpleConsumerProvider simpleConsumerProvider = new SimpleConsumerProvider(
        ClientConfigProvider.getConnectorProperties(
            ClientConfigProvider.ConfigType.UNSECURE,
            getUnsecureKafkaHost(),
            getUnsecureKafkaPort()
        ));

    // The consumer provider and the admin config are built from the same config type and endpoint,
    // so the check's consumer and admin client use matching credentials.
    consumerTimestampsCheck
        .setConsumerProvider(simpleConsumerProvider)
        .setAdminClientConfig(ClientConfigProvider.getConfig(
            ClientConfigProvider.ConfigType.UNSECURE,
            getUnsecureKafkaHost(),
            getUnsecureKafkaPort()
        ));

    Assert.assertTrue(consumerTimestampsCheck.performCheck());
  }

  @Test
  public void consumerTimestampsCheckFailsWithBadSasl() {
    ConsumerTimestampsCheck consumerTimestampsCheck = new ConsumerTimestampsCheck();

    SimpleConsumerProvider simpleConsumerProvider = new SimpleConsumerProvider(
        ClientConfigProvider.getConnectorProperties(
            ClientConfigProvider.ConfigType.BAD_SASL,
            getSecureKafkaHost(),
            getSecureKafkaPort()
        ));

    consumerTimestampsCheck
        .setConsumerProvider(simpleConsumerProvider)
        .setAdminClientConfig(ClientConfigProvider.getConfig(
            ClientConfigProvider.ConfigType.BAD_SASL,
            getSecureKafkaHost(),
            getSecureKafkaPort()
        ));

    // False is expected from the return value, so the check must report the bad SASL login as a
    // result rather than throw, or the test errors.
    Assert.assertFalse(consumerTimestampsCheck.performCheck());
  }

  @Test
  public void consumerTimestampsCheckCompletesWithSasl() {
    ConsumerTimestampsCheck consumerTimestampsCheck = new ConsumerTimestampsCheck();

    SimpleConsumerProvider simpleConsumerProvider = new SimpleConsumerProvider(
        ClientConfigProvider.getConnectorProperties(
            ClientConfigProvider.ConfigType.SASL_ACL,
            getSecureKafkaHost(),
            getSecureKafkaPort()
        ));

    consumerTimestampsCheck
        .setConsumerProvider(simpleConsumerProvider)
        .setAdminClientConfig(ClientConfigProvider.getConfig(
            ClientConfigProvider.ConfigType.SASL_ACL,
            getSecureKafkaHost(),
            getSecureKafkaPort()
        ));

    // Uses the secure endpoint with the SASL_ACL config, and is the test that depends on the
    // bindings created in setup.
    Assert.assertTrue(consumerTimestampsCheck.performCheck());
  }

  /**
   * Builds four ALLOW bindings for User:acltest from any host ("*") with operation ALL: the
   * __consumer_timestamps and __replicator_verifier topics, the replicator-source group, and the
   * kafka-cluster cluster resource.
   */
  private void createAcls() throws Exception {
    AdminClient adminClient = null;
    try {
      // Uses the unsecure listener, so creating the ACLs needs no SASL credentials.
      adminClient = AdminClient.create(ClientConfigProvider.getConfig(
          ClientConfigProvider.ConfigType.UNSECURE,
          getUnsecureKafkaHost(),
          getUnsecureKafkaPort())
      );

      AclBinding allowAclClientTopic = new AclBinding(
          new ResourcePattern(
              ResourceType.TOPIC,
              "__consumer_timestamps",
              PatternType.LITERAL),
          new AccessControlEntry(
              "User:acltest",
              "*",
              AclOperation.ALL,
              AclPermissionType.ALLOW));

      AclBinding allowAclVerifierTopic = new AclBinding(
          new ResourcePattern(
              ResourceType.TOPIC,
              "__replicator_verifier",
              PatternType.LITERAL),
          new AccessControlEntry(
              "User:acltest",
              "*",
              AclOperation.ALL,
              AclPermissionType.ALLOW));

      AclBinding allowAclClientGroup = new AclBinding(
          new ResourcePattern(
              ResourceType.GROUP,
              "replicator-source",
              PatternType.LITERAL),
          new AccessControlEntry(
              "User:acltest",
              "*",
              AclOperation.ALL,
              AclPermissionType.ALLOW));

      AclBinding allowClusterAccess = new AclBinding(
          new ResourcePattern(
              ResourceType.CLUSTER,
              "kafka-cluster",
              PatternType.LITERAL),
          new AccessControlEntry(
              "User:acltest",
              "*",
              AclOperation.ALL,
              AclPermissionType.ALLOW));

      // all().get() blocks until every binding is created; any failure leaves setup as an
      // exception, so the test fails before it runs, and the finally block still closes the
      // client.
      adminClient.createAcls(Arrays.asList(
          allowAclClientTopic,
          allowAclVerifierTopic,
          allowAclClientGroup,
          allowClusterAccess))
          .all()
          .get();
    } finally {
      if (adminClient != null) {
        adminClient.close();
      }
    }
  }

  private void createSourceTopic() throws ExecutionException, InterruptedException {
    AdminClient adminClient = null;

    try {
      // Each attempt closes the previous client, opens a new one, requests a topic with 1
      // partition and replication factor 1, waits 10 seconds and stops once the topic is listed.
      for (int attempt = 0; attempt < CREATE_RETRIES; attempt++) {
        if (adminClient != null) {
          adminClient.close();
          adminClient = null;
        }
        try {
          adminClient = AdminClient.create(ClientConfigProvider.getConfig(
              ClientConfigProvider.ConfigType.UNSECURE,
              getUnsecureKafkaHost(),
              getUnsecureKafkaPort())
          );
          NewTopic newTopic = new NewTopic("__replicator_verifier", 1, (short) 1);
          adminClient.createTopics(Collections.singletonList(newTopic)).all().get();
        } catch (ExecutionException | InterruptedException e) {
          // A TopicExistsException cause is tolerated, so a topic left by an earlier attempt or
          // run still counts; any other cause is rethrown and ends the loop.
          if (e.getCause().getClass() != TopicExistsException.class) {
            throw e;
          }
        }
        Thread.sleep(10000);
        // Listing is checked after the sleep, so topic creation has time to show up in metadata
        // before the next attempt is made.
        if (adminClient.listTopics().names().get().contains("__replicator_verifier")) {
          break;
        }
      }
    } finally {
      if (adminClient != null) {
        adminClient.close();
      }
    }
  }

}
