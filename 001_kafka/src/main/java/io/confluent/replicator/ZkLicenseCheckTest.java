/*
 * Unit tests for the pass/fail decision of ZkLicenseCheck.performCheck. With the trial off, or
 * with ZooKeeper on the destination off, the check is expected to pass with no client set. With
 * both on, an EasyMock KafkaZkClient reports an existing /confluent-replicator znode whose
 * creation time lies past the trial limit, and the check must fail.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.ZkLicenseCheck;
import io.confluent.connect.replicator.util.TrialPeriod;

import kafka.zk.KafkaZkClient;

import org.apache.zookeeper.data.Stat;
import org.easymock.EasyMock;
import org.easymock.Mock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import scala.Option;
import scala.Tuple2;

public class ZkLicenseCheckTest {

  @Mock
  private KafkaZkClient kafkaZkClient;

  private Tuple2<Option<byte[]>, Stat> znode;

  @Mock
  private Stat znodeValue;

  @Before
  public void startup() {
    kafkaZkClient = EasyMock.createMock(KafkaZkClient.class);
    znodeValue = EasyMock.createMock(Stat.class);
    // The data element of the tuple is left null; the test supplies only the Stat, whose mocked
    // creation time drives the outcome.
    znode = new Tuple2<>(null, znodeValue);
  }

  @Test
  public void notTrialPassesCheck() {
    boolean isTrial = false;
    boolean usingZk = true;

    // No KafkaZkClient is set, so this case is expected to succeed without one.
    ZkLicenseCheck zkLicenseCheck = new ZkLicenseCheck();
    zkLicenseCheck.setTrial(isTrial);
    zkLicenseCheck.setUseZkOnDest(usingZk);

    Assert.assertTrue(zkLicenseCheck.performCheck());
  }

  @Test
  public void notUsingZkPassesCheck() {
    boolean usingZk = false;
    boolean isTrial = true;

    ZkLicenseCheck zkLicenseCheck = new ZkLicenseCheck();
    zkLicenseCheck.setUseZkOnDest(usingZk);
    zkLicenseCheck.setTrial(isTrial);

    Assert.assertTrue(zkLicenseCheck.performCheck());
  }

  @Test
  public void expiredLicenseFailsCheck() {
    boolean usingZk = true;
    boolean isTrial = true;
    EasyMock.expect(kafkaZkClient.pathExists("/confluent-replicator")).andReturn(true);
    EasyMock.expect(kafkaZkClient.getDataAndStat("/confluent-replicator")).andReturn(znode);
    // Creation time = now − TRIAL_LIMIT_MILLIS − 1,440,000 ms, placing the znode 24 minutes beyond
    // the trial limit.
    EasyMock.expect(znodeValue.getCtime()).andReturn(System.currentTimeMillis() - TrialPeriod
        .TRIAL_LIMIT_MILLIS
        - (24 * 60 * 1000));
    // Records close as an expected call, so the mock accepts the check closing the client.
    kafkaZkClient.close();
    EasyMock.expectLastCall();

    ZkLicenseCheck zkLicenseCheck = new ZkLicenseCheck();
    zkLicenseCheck.setUseZkOnDest(usingZk);
    zkLicenseCheck.setTrial(isTrial);
    zkLicenseCheck.setKafkaZkClient(kafkaZkClient);

    // Replay must follow every expectation and precede performCheck, or the mock is still
    // recording when the check calls it.
    EasyMock.replay(kafkaZkClient);

    Assert.assertFalse(zkLicenseCheck.performCheck());
  }
}
