/*
 * Runs ConsumerOffsetCommitCheck against live brokers from the DockerComposeIntegrationTest base:
 * one listener without security and one secured with SASL for the acltest user. Before each test,
 * setup creates ACLs through the unsecured listener: the check topic and the CHECK_NAME group are
 * allowed, and the BAD_CHECK_NAME group is denied. The tests then run the check with client
 * settings from ClientConfigProvider, and expect it to pass unless the group ACL denies access.
 * @Ignore keeps JUnit from running the class.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.ConsumerOffsetCommitCheck;
import io.confluent.connect.replicator.DockerComposeIntegrationTest;
import io.confluent.connect.replicator.SimpleConsumerProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * ConsumerOffsetCommitCheckIntegrationTest - Tests while running against realistic environment.
 *
 * Check requires consumer group-based role privileges on the remote cluster to ensure that
 * no privileges are missing from the connector setup.
 */
@Ignore
public class ConsumerOffsetCommitCheckIntegrationTest extends DockerComposeIntegrationTest {
  /**
   * Topic that the ACLs open to acltest; every test passes it to the check.
   */
  public static final String CHECK_TOPIC = "checkTopic";
  /**
   * Matches the literal GROUP resource with the ALLOW entry in createAcls.
   */
  public static final String CHECK_NAME = "joinCheck";
  /**
   * Matches the literal GROUP resource with the DENY entry in createAcls.
   */
  public static final String BAD_CHECK_NAME = "badJoinCheck";

  /**
   * super.setup() must run first so that the brokers are reachable before the ACLs are created; if
   * ACL creation fails, the exception ends the setup.
   */
  @Override
  @Before
  public void setup() throws Exception {
    super.setup();
    createAcls();
  }

  @Test
  public void joinGroupCheckCompletes() {
    ConsumerOffsetCommitCheck consumerOffsetCommitCheck = new ConsumerOffsetCommitCheck()
        .setCheckTopic(CHECK_TOPIC)
        .setName(CHECK_NAME)
        .setClientConfig(
            ClientConfigProvider.getConfig(
                ClientConfigProvider.ConfigType.UNSECURE,
                getUnsecureKafkaHost(),
                getUnsecureKafkaPort()
            )
        );

    Assert.assertTrue(consumerOffsetCommitCheck.performCheck());
  }

  @Test
  public void joinGroupCheckCompletesWithConsumer() {
    Map<String, String> connectorProperties = new HashMap<>();
    // Copies the unsecured client map under the "src.kafka." prefix, which is the key form
    // SimpleConsumerProvider receives here.
    ClientConfigProvider
        .getConfig(
            ClientConfigProvider.ConfigType.UNSECURE,
            getUnsecureKafkaHost(),
            getUnsecureKafkaPort()
        ).forEach((k, v) -> connectorProperties.put("src.kafka." + k, v.toString()));

    ConsumerOffsetCommitCheck consumerOffsetCommitCheck = new ConsumerOffsetCommitCheck()
        .setCheckTopic(CHECK_TOPIC)
        .setName(CHECK_NAME)
        // client config for the ACL user is selected, but the group from the consumer is used for the check
        .setClientConfig(
            ClientConfigProvider.getConfig(
                ClientConfigProvider.ConfigType.SASL_ACL,
                getSecureKafkaHost(),
                getSecureKafkaPort()
            )
        )
        .setConsumer(new SimpleConsumerProvider(connectorProperties).getConsumer());

    Assert.assertTrue(consumerOffsetCommitCheck.performCheck());
  }

  /**
   * Despite the test name, an explicit DENY ACL covers this group, and the check is expected to
   * fail because of it.
   */
  @Test
  public void joinGroupFailsWithNoAcl() {
    ConsumerOffsetCommitCheck consumerOffsetCommitCheck = new ConsumerOffsetCommitCheck()
        .setCheckTopic(CHECK_TOPIC)
        .setName(BAD_CHECK_NAME)
        .setClientConfig(
            ClientConfigProvider.getConfig(
                ClientConfigProvider.ConfigType.SASL_ACL,
                getSecureKafkaHost(),
                getSecureKafkaPort()
            )
        );

    Assert.assertFalse(consumerOffsetCommitCheck.performCheck());
  }

  /**
   * Same setup as the test above except for the name, which hits the ALLOW group ACL, so the check
   * is expected to pass.
   */
  @Test
  public void joinGroupCompletesWithAcl() {
    ConsumerOffsetCommitCheck consumerOffsetCommitCheck = new ConsumerOffsetCommitCheck()
        .setCheckTopic(CHECK_TOPIC)
        .setName(CHECK_NAME)
        .setClientConfig(
            ClientConfigProvider.getConfig(
                ClientConfigProvider.ConfigType.SASL_ACL,
                getSecureKafkaHost(),
                getSecureKafkaPort()
            )
        );

    Assert.assertTrue(consumerOffsetCommitCheck.performCheck());
  }

  /**
   * Runs again before every test, so the same bindings are created each time.
   */
  private void createAcls() throws Exception {
    AdminClient adminClient = null;
    try {
      // Uses the unsecured listener, so creating the ACLs does not depend on the acltest
      // credentials.
      adminClient = AdminClient.create(
          ClientConfigProvider.getConfig(
              ClientConfigProvider.ConfigType.UNSECURE,
              getUnsecureKafkaHost(),
              getUnsecureKafkaPort()
          )
      );

      // Host "*" applies each entry from any host; ALL covers every operation on the resource.
      AclBinding denyAclClientGroup = new AclBinding(
          new ResourcePattern(
              ResourceType.GROUP,
              BAD_CHECK_NAME,
              PatternType.LITERAL
          ),
          new AccessControlEntry(
              "User:acltest",
              "*",
              AclOperation.ALL,
              AclPermissionType.DENY
          )
      );

      // Lets acltest do anything with the check topic.
      AclBinding allowAclClientTopic = new AclBinding(
          new ResourcePattern(
              ResourceType.TOPIC,
              CHECK_TOPIC,
              PatternType.LITERAL
          ),
          new AccessControlEntry(
              "User:acltest",
              "*",
              AclOperation.ALL,
              AclPermissionType.ALLOW
          )
      );

      AclBinding allowAclClientGroup = new AclBinding(
          new ResourcePattern(
              ResourceType.GROUP,
              CHECK_NAME,
              PatternType.LITERAL
          ),
          new AccessControlEntry(
              "User:acltest",
              "*",
              AclOperation.ALL,
              AclPermissionType.ALLOW
          )
      );

      // all().get() blocks until all three bindings are created and throws if any one of them
      // fails.
      adminClient.createAcls(Arrays.asList(
          denyAclClientGroup,
          allowAclClientTopic,
          allowAclClientGroup
      )).all().get();
    } finally {
      // Closes the client even when creation throws; the null test covers a failure inside
      // AdminClient.create.
      if (adminClient != null) {
        adminClient.close();
      }
    }
  }
}
