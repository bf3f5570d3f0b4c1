/*
 * Integration test that runs a trial license check against the ZooKeeper of the Docker Compose
 * environment supplied by the base class and expects it to pass. A helper builds the destination
 * KafkaZkClient from that environment's host and port.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.DockerComposeIntegrationTest;
import io.confluent.connect.replicator.ZkLicenseCheck;

import kafka.zk.KafkaZkClient;

import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.client.ZKClientConfig;
import org.junit.Assert;
import org.junit.Test;

public class ZkLicenseCheckIntegrationTest extends DockerComposeIntegrationTest {

  /**
   * Metric group, type and name passed to the client's metrics registration.
   */
  private static final String REPLICATOR_METRIC_GROUP = "confluent-replicator";
  private static final String REPLICATOR_METRIC_TYPE = "replicator";
  private static final String REPLICATOR_METRIC_NAME = "Replicator";

  @Test
  public void zkTrialCheckCompletes() {
    ZkLicenseCheck zkLicenseCheck = new ZkLicenseCheck();
    zkLicenseCheck
        .setKafkaZkClient(buildDestKafkaZkClient())
        .setTrial(true)
        .setUseZkOnDest(true);
    Assert.assertTrue(zkLicenseCheck.performCheck());
  }

  private KafkaZkClient buildDestKafkaZkClient() {
    String zookeeperConnect = getZookeeperHost() + ":" + getZookeeperPort();
    int sessionTimeoutMs = 6000;
    int connectionTimeoutMs = 6000;

    // Arguments follow the order labelled in TrialPeriodTest: secure flag on, 6 s session and
    // connection timeouts, one in-flight request, the system clock and the replicator metric
    // names.
    return KafkaZkClient.apply(zookeeperConnect,
            true,
            sessionTimeoutMs,
            connectionTimeoutMs,
            1,
            Time.SYSTEM,
            REPLICATOR_METRIC_NAME,
            new ZKClientConfig(),
            REPLICATOR_METRIC_GROUP,
            REPLICATOR_METRIC_TYPE,
            false,
            false);
  }
}
