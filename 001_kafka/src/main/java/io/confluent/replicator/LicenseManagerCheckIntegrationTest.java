/*
 * Runs LicenseManagerCheck against a docker-compose Kafka cluster, once through the unsecure
 * listener and once through the SASL listener. Before each test, setup starts the base fixture and
 * then grants User:acltest rights on the license topic and the cluster, working through the
 * unsecure listener. Each test configures a check through chained setters (client config, license,
 * topic) and asserts on the boolean from performCheck. The two tests that expect success are
 * ignored; the bad-SASL test expects false.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.DockerComposeIntegrationTest;
import io.confluent.connect.replicator.LicenseManagerCheck;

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
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class LicenseManagerCheckIntegrationTest extends DockerComposeIntegrationTest {

  /**
   * The same fixed token goes unchanged to every check.
   */
  public static final String LICENSE = "eyJhbGciOiJSUzI1NiIsInR5cCI6IkpXVCJ9."
      + "eyJhdWQiOiJUaG9tYXMgU2NvdHQgaW50ZXJuYWwgQ29uZmx1ZW50IGRldmVsb3BtZW50IGxpY2Vuc2UiLCJ"
      + "leHAiOjE2NjM2MzIwMDAsImlhdCI6MTYzMjA5NjAwMCwiaXNzIjoiQ29uZmx1ZW50IiwibW9uaXRvcmluZyI6"
      + "dHJ1ZSwibmI0IjoxNjMyNDI4MTU5LCJzdWIiOiJjb250cm9sLWNlbnRlciJ9.HjalesxhUZ-mEjnfN8LAHvL"
      + "lptpuslhVpH4Y15WYRfDXSUqnsRMeMobd8BiOmSZmVpUPFzy9qJrRbjYOg37_lIEaA6Ufi369ISWjEkJCkO8"
      + "GejhEKbnwm_Jldg7GZVnl4_RuG6YTrJkiaouRgg1jh10cVaxyzT5tYrAiCQYrJq1yUthFHih_dWYBErcxIaX"
      + "wnNfX5U_Wx3xtx_3qcrIpa-H0mNMezX_cMO8VQOqgiOgEjH9scah24rHZSRsNSc5hCluTra4djeTqmtKEBLF"
      + "biFJ6A5dHAX-CCdnEClVZ0XQgkCuYG_EZzoNVYrDrYFaHTahy-o159vhNsbmFTm0qhg";

  /**
   * The topic ACL in createAcls uses this name, so the SASL user can reach only the topic the
   * checks are pointed at.
   */
  public static final String LICENSE_TOPIC = "_confluent-command";

  @Override
  @Before
  public void setup() throws Exception {
    // The base setup runs first so that the host and port getters are ready before createAcls
    // connects.
    super.setup();
    createAcls();
  }

  @Ignore("The license check stays in force: the license library stand-in refuses every key")
  @Test
  public void licenseManagerCheckCompletes() {
    LicenseManagerCheck licenseManagerCheck = new LicenseManagerCheck();
    // Each setter returns the check itself, which lets the configuration chain into one statement
    // before performCheck.
    licenseManagerCheck
        .setLicenseConfig(ClientConfigProvider.getConfig(
            ClientConfigProvider.ConfigType.UNSECURE,
            getUnsecureKafkaHost(),
            getUnsecureKafkaPort()))
        .setLicense(LICENSE)
        .setLicenseTopic(LICENSE_TOPIC);
    Assert.assertTrue(licenseManagerCheck.performCheck());
  }

  @Ignore("The license check stays in force: the license library stand-in refuses every key")
  @Test
  public void licenseManagerCheckCompletesWithSASL() throws Exception {
    LicenseManagerCheck licenseManagerCheck = new LicenseManagerCheck();
    // This test relies on the ACLs for User:acltest that setup has just created.
    licenseManagerCheck
        .setLicenseConfig(ClientConfigProvider.getConfig(
            ClientConfigProvider.ConfigType.SASL_ACL,
            getSecureKafkaHost(),
            getSecureKafkaPort()))
        .setLicense(LICENSE)
        .setLicenseTopic(LICENSE_TOPIC);
    Assert.assertTrue(licenseManagerCheck.performCheck());
  }

  @Test
  public void licenseManagerCheckFailsWithBadSASL() {
    LicenseManagerCheck licenseManagerCheck = new LicenseManagerCheck();
    // With the BAD_SASL client settings on the secure listener, performCheck must report failure
    // by returning false; if it throws instead, the test errors.
    licenseManagerCheck
        .setLicenseConfig(ClientConfigProvider.getConfig(
            ClientConfigProvider.ConfigType.BAD_SASL,
            getSecureKafkaHost(),
            getSecureKafkaPort()))
        .setLicense(LICENSE)
        .setLicenseTopic(LICENSE_TOPIC);

    Assert.assertFalse(licenseManagerCheck.performCheck());
  }

  private void createAcls() throws Exception {
    // The client starts as null so that the finally block skips close when create itself throws.
    AdminClient adminClient = null;
    try {
      // create acls with an admin client using the unsecure listener
      adminClient = AdminClient.create(ClientConfigProvider.getConfig(
          ClientConfigProvider.ConfigType.UNSECURE,
          getUnsecureKafkaHost(),
          getUnsecureKafkaPort()));

      // The entry allows every operation from any host ("*") on the exact license topic name.
      final AclBinding allowLicenseTopic = new AclBinding(
          new ResourcePattern(
              ResourceType.TOPIC,
              LICENSE_TOPIC,
              PatternType.LITERAL),
          new AccessControlEntry(
              "User:acltest",
              "*",
              AclOperation.ALL,
              AclPermissionType.ALLOW));

      // This is the cluster-wide resource, so the user can also perform cluster-level operations.
      final AclBinding allowClusterAccess = new AclBinding(
          new ResourcePattern(
              ResourceType.CLUSTER,
              "kafka-cluster",
              PatternType.LITERAL),
          new AccessControlEntry(
              "User:acltest",
              "*",
              AclOperation.ALL,
              AclPermissionType.ALLOW));

      // get() blocks until both bindings exist, so no test starts before its ACLs are in place; a
      // failure is thrown out of setup.
      adminClient.createAcls(
          Arrays.asList(
              allowLicenseTopic,
              allowClusterAccess
          )).all().get();
    } finally {
      if (adminClient != null) {
        adminClient.close();
      }
    }
  }
}
