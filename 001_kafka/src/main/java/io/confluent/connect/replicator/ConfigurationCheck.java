package io.confluent.connect.replicator;

/**
 * One pre-flight check of a replicator configuration against its clusters.
 */
public interface ConfigurationCheck {

  /**
   * Runs the check. Every failure, including an unreachable cluster, gives false; nothing is
   * thrown.
   */
  boolean performCheck();
}
