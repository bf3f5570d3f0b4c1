/*
 * Supplies the JVM's platform MBeanServer, which ManagementFactory creates on the first request
 * and returns again on later calls.
 */
package io.confluent.replicator.monitoring.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

public class PlatformMBeanServerProvider implements MBeanServerProvider {
  @Override
  public MBeanServer getMbeanServer() {
    return ManagementFactory.getPlatformMBeanServer();
  }
}
