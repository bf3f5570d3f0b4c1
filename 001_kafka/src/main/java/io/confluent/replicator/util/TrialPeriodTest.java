/*
 * Tests TrialPeriod.startOrVerify against an in-process ZooKeeper from Curator's TestingServer.
 * Each test gets a fresh server and KafkaZkClient in startup, and shutdown closes both. The test
 * checks three things: the first call creates /confluent-replicator and passes, a second call at
 * the current time still passes, and a call shifted forward by TRIAL_LIMIT_MILLIS fails.
 */
package io.confluent.replicator.util;

import io.confluent.connect.replicator.util.TrialPeriod;

import kafka.zk.KafkaZkClient;

import org.apache.curator.test.TestingServer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.client.ZKClientConfig;
import org.easymock.EasyMockSupport;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TrialPeriodTest extends EasyMockSupport {

  private TestingServer zkServer;
  private KafkaZkClient kafkaZkClient;

  @Before
  public void startup() throws Exception {
    zkServer = new TestingServer();
    String metricGroupName = "metricGroupTest";
    String metricGroupType = "metricType.test";
    // Connects to the test server's address without security and with no practical cap on
    // in-flight requests.
    kafkaZkClient = KafkaZkClient.apply(zkServer.getConnectString(),
                                        false, // isSecure
                                        6000, // sessionTimeoutMs
                                        10000, // connectionTimeoutMs
                                        Integer.MAX_VALUE, // maxInFlightRequests
                                        Time.SYSTEM,
                                        "TrialPeriodTest",
                                        new ZKClientConfig(),
                                        metricGroupName,
                                        metricGroupType,
                                        false,
                                        false);
  }

  @After
  public void shutdown() throws Exception {
    // Null checks let shutdown run without throwing when startup failed before assigning a field.
    if (kafkaZkClient != null) {
      kafkaZkClient.close();
    }
    if (zkServer != null) {
      zkServer.close();
    }
  }

  @Test
  public void startOrVerify() {
    // The fresh server starts empty, so the trial znode must not exist yet.
    Assert.assertFalse(kafkaZkClient.pathExists("/confluent-replicator"));

    Assert.assertTrue(TrialPeriod.startOrVerify(System.currentTimeMillis(), kafkaZkClient));
    Assert.assertTrue(kafkaZkClient.pathExists("/confluent-replicator"));
    Assert.assertTrue(TrialPeriod.startOrVerify(System.currentTimeMillis(), kafkaZkClient));
    // Passing now + TRIAL_LIMIT_MILLIS makes the elapsed time since the znode was created at least
    // the full limit, which the assertion expects to count as expired.
    Assert.assertFalse(TrialPeriod.startOrVerify(System.currentTimeMillis()
        + TrialPeriod.TRIAL_LIMIT_MILLIS,
        kafkaZkClient));
  }
}
