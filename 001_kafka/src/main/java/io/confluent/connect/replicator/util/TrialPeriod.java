package io.confluent.connect.replicator.util;

import java.util.concurrent.TimeUnit;

import kafka.zk.KafkaZkClient;

/**
 * The trial period of an unlicensed replicator, kept in the destination cluster's ZooKeeper: it
 * starts when the node /confluent-replicator is created and lasts TRIAL_LIMIT_MILLIS from that
 * node's creation time.
 */
public final class TrialPeriod {
  public static final long TRIAL_LIMIT_MILLIS = TimeUnit.DAYS.toMillis(30);
  static final String TRIAL_PATH = "/confluent-replicator";

  private TrialPeriod() {
  }

  /**
   * Starts the trial if it has not started yet; true while it lasts at nowMillis.
   */
  public static boolean startOrVerify(long nowMillis, KafkaZkClient zkClient) {
    if (!zkClient.pathExists(TRIAL_PATH)) {
      zkClient.createRecursive(TRIAL_PATH, new byte[0], false);
      return true;
    }
    return nowMillis - zkClient.getDataAndStat(TRIAL_PATH)._2().getCtime() < TRIAL_LIMIT_MILLIS;
  }
}
