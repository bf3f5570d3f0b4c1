/*
 * Integration test that runs DestinationTopicAclCheck on the secure listener with the SASL_ACL
 * client config and expects it to pass. Before the check runs, createAcls uses the unsecured
 * listener to grant User:acltest CREATE, DESCRIBE, DESCRIBE_CONFIGS, ALTER_CONFIGS, WRITE and READ
 * on the literal topic CHECK_TOPIC, plus ALL on the cluster resource. The check is set to syncing
 * and pointed at CHECK_TOPIC, so the grants and the check must name the same topic.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.DestinationTopicAclCheck;
import io.confluent.connect.replicator.DockerComposeIntegrationTest;

import java.util.Arrays;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class DestinationTopicAclCheckIntegrationTest extends DockerComposeIntegrationTest {

  /**
   * Serves both as the ACL resource name and as the topic given to the check; with the LITERAL
   * pattern the grants cover this exact name only.
   */
  public static final String CHECK_TOPIC = "__confluent-test-topic1234";

  @Test
  public void completesWithSASL_SSL() throws Exception {
    // The grants must exist before performCheck runs; createAcls blocks until the broker has
    // accepted them.
    createAcls();

    DestinationTopicAclCheck destinationTopicAclCheck = new DestinationTopicAclCheck();

    destinationTopicAclCheck
        .setClientConfig(ClientConfigProvider.getConfig(ClientConfigProvider.ConfigType.SASL_ACL,
            getSecureKafkaHost(), getSecureKafkaPort()));
    destinationTopicAclCheck.setSyncing(true);
    destinationTopicAclCheck.setCheckTopic(CHECK_TOPIC);

    // Passing depends on every permission the check uses on CHECK_TOPIC being among the topic
    // grants below.
    Assert.assertTrue(destinationTopicAclCheck.performCheck());
  }

  private void createAcls() throws Exception {
    AdminClient adminClient = null;
    try {
      adminClient = AdminClient.create(
          ClientConfigProvider.getConfig(ClientConfigProvider.ConfigType.UNSECURE,
            getUnsecureKafkaHost(),
            getUnsecureKafkaPort()));

      // Kafka ACLs grant one operation per binding, so each operation gets its own binding with
      // the same principal, any host via "*", and the literal CHECK_TOPIC pattern.
      AclBinding allowTopicCreation = new AclBinding(
          new ResourcePattern(ResourceType.TOPIC, CHECK_TOPIC, PatternType.LITERAL),
          new AccessControlEntry("User:acltest", "*",
              AclOperation.CREATE, AclPermissionType.ALLOW));
      AclBinding allowTopicDescription = new AclBinding(
          new ResourcePattern(ResourceType.TOPIC, CHECK_TOPIC, PatternType.LITERAL),
          new AccessControlEntry("User:acltest", "*",
              AclOperation.DESCRIBE, AclPermissionType.ALLOW));
      AclBinding allowTopicDescribeConfigs = new AclBinding(
          new ResourcePattern(ResourceType.TOPIC, CHECK_TOPIC, PatternType.LITERAL),
          new AccessControlEntry("User:acltest", "*",
              AclOperation.DESCRIBE_CONFIGS, AclPermissionType.ALLOW));
      AclBinding allowTopicAlter = new AclBinding(
          new ResourcePattern(ResourceType.TOPIC, CHECK_TOPIC, PatternType.LITERAL),
          new AccessControlEntry("User:acltest", "*",
              AclOperation.ALTER_CONFIGS, AclPermissionType.ALLOW));
      AclBinding allowTopicProduce = new AclBinding(
          new ResourcePattern(ResourceType.TOPIC, CHECK_TOPIC, PatternType.LITERAL),
          new AccessControlEntry("User:acltest", "*",
              AclOperation.WRITE, AclPermissionType.ALLOW));
      AclBinding allowTopicRead = new AclBinding(
          new ResourcePattern(ResourceType.TOPIC, CHECK_TOPIC, PatternType.LITERAL),
          new AccessControlEntry("User:acltest", "*",
              AclOperation.READ, AclPermissionType.ALLOW));
      // ALL on the cluster resource gives the principal every cluster-level operation, on top of
      // the per-topic grants.
      AclBinding allowClusterAccess = new AclBinding(
          new ResourcePattern(ResourceType.CLUSTER, "kafka-cluster", PatternType.LITERAL),
          new AccessControlEntry("User:acltest", "*",
              AclOperation.ALL, AclPermissionType.ALLOW));

      // All seven bindings go in one request, and all().get() throws if any one of them is
      // rejected.
      adminClient.createAcls(Arrays.asList(allowTopicCreation,
          allowTopicDescription,
          allowTopicDescribeConfigs,
          allowTopicAlter,
          allowTopicProduce,
          allowTopicRead,
          allowClusterAccess)).all().get();
    } finally {
      // The client is closed even when building the bindings or creating the ACLs throws.
      if (adminClient != null) {
        adminClient.close();
      }
    }
  }
}
