package io.confluent.connect.replicator;

import io.confluent.connect.replicator.util.TrialPeriod;

import kafka.zk.KafkaZkClient;

/**
 * Passes unless the replicator runs on a trial kept in the destination ZooKeeper and that trial
 * is over. It closes the ZooKeeper client when it has used it.
 */
public class ZkLicenseCheck implements ConfigurationCheck {
  private KafkaZkClient kafkaZkClient;
  private boolean trial;
  private boolean useZkOnDest;

  public ZkLicenseCheck setKafkaZkClient(KafkaZkClient kafkaZkClient) {
    this.kafkaZkClient = kafkaZkClient;
    return this;
  }

  /**
   * True when no license key is configured.
   */
  public ZkLicenseCheck setTrial(boolean trial) {
    this.trial = trial;
    return this;
  }

  /**
   * True when the destination cluster's ZooKeeper is configured.
   */
  public ZkLicenseCheck setUseZkOnDest(boolean useZkOnDest) {
    this.useZkOnDest = useZkOnDest;
    return this;
  }

  @Override
  public boolean performCheck() {
    if (!trial || !useZkOnDest) {
      return true;
    }
    try {
      if (TrialPeriod.startOrVerify(System.currentTimeMillis(), kafkaZkClient)) {
        return true;
      }
      throw new IllegalStateException("the trial period is over");
    } catch (Exception e) {
      return Checks.failed(this, e);
    } finally {
      if (kafkaZkClient != null) {
        kafkaZkClient.close();
      }
    }
  }

  @Override
  public String toString() {
    return "ZkLicenseCheck";
  }
}
