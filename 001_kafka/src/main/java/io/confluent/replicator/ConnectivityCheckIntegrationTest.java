/*
 * Integration tests that give a ConnectivityCheck admin client settings from ClientConfigProvider,
 * tag it "dest", and assert what performCheck returns: true for the unsecured and SASL listeners,
 * false for bad SASL settings. Host and port come from getters inherited from the base class.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.ConnectivityCheck;
import io.confluent.connect.replicator.DockerComposeIntegrationTest;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * JUnit skips every test in this class while this annotation is present.
 */
@Ignore
public class ConnectivityCheckIntegrationTest extends DockerComposeIntegrationTest {

  @Test
  public void connectivityCheckCompletes() {
    ConnectivityCheck connectivityCheck = new ConnectivityCheck();
    connectivityCheck.setAdminConfig(ClientConfigProvider.getConfig(
             ClientConfigProvider.ConfigType.UNSECURE, getUnsecureKafkaHost(), getUnsecureKafkaPort()));
    connectivityCheck.setTag("dest");
    Assert.assertTrue(connectivityCheck.performCheck());
  }


  @Test
  public void connectivityCheckCompletesWithSASL() {
    ConnectivityCheck connectivityCheck = new ConnectivityCheck();
    connectivityCheck.setAdminConfig(ClientConfigProvider.getConfig(
            ClientConfigProvider.ConfigType.SASL_ACL, getSecureKafkaHost(), getSecureKafkaPort()));
    connectivityCheck.setTag("dest");
    Assert.assertTrue(connectivityCheck.performCheck());
  }

  /**
   * Expects a false result, not an exception, when the SASL settings are bad.
   */
  @Test
  public void connectivityCheckFailsWithBadSASL() {
    ConnectivityCheck connectivityCheck = new ConnectivityCheck();
    connectivityCheck.setAdminConfig(ClientConfigProvider.getConfig(
            ClientConfigProvider.ConfigType.BAD_SASL, getSecureKafkaHost(), getSecureKafkaPort()));
    connectivityCheck.setTag("dest");
    Assert.assertFalse(connectivityCheck.performCheck());
  }
}
