/*
 * Single-method source of an MBeanServer, letting each implementation choose which server is
 * returned.
 */
package io.confluent.replicator.monitoring.jmx;

import javax.management.MBeanServer;

public interface MBeanServerProvider {
  MBeanServer getMbeanServer();
}
