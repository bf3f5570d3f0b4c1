/*
 * Runs EventLoopIdleTracker on a one-thread Netty loop group and checks its two outputs. One is
 * the idle ratio it publishes to BrokerLoad under the listener name. The other is the
 * stall-latency histogram it registers in Metrics. Both values appear asynchronously, so each is
 * polled against one shared 30-second deadline.
 */
package kafka.network.netty;

import static org.junit.Assert.assertTrue;

import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kafka.metrics.BrokerLoad;

import org.apache.kafka.common.metrics.KafkaMetric;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class EventLoopIdleTrackerTest {

  @Test
  public void reportsTheIdleRatioAndRecordsTheStallOfABlockedLoop() throws Exception {
    MultiThreadIoEventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
    BrokerLoad brokerLoad = new BrokerLoad();
    Metrics metrics = new Metrics();
    EventLoopIdleTracker tracker = new EventLoopIdleTracker(brokerLoad, "INTERNAL", Time.SYSTEM, 50, metrics,
        Map.of("listener", "INTERNAL"));
    try {
      tracker.startTracking(group, LoggerFactory.getLogger(EventLoopIdleTrackerTest.class));
      long deadline = System.currentTimeMillis() + 30_000;
      // The ratio is null until the tracker has reported once.
      while (brokerLoad.idleRatio("INTERNAL") == null && System.currentTimeMillis() < deadline) {
        Thread.sleep(10);
      }
      // It must be a fraction between 0 and 1.
      double idleRatio = brokerLoad.idleRatio("INTERNAL");
      assertTrue("idle ratio " + idleRatio, idleRatio >= 0 && idleRatio <= 1);
      // Blocks the group's only loop thread for 300 ms. sync waits until the task is done.
      group.next().submit(() -> {
        Thread.sleep(300);
        return null;
      }).sync();
      // Picks the p99 metric whose name tag is STALL_LATENCY; orElseThrow fails the test if none
      // is registered.
      KafkaMetric stallP99 = metrics.metrics().values().stream()
          .filter(metric -> metric.metricName().name().equals("p99")
              && EventLoopIdleTracker.STALL_LATENCY.equals(metric.metricName().tags().get("name")))
          .findFirst().orElseThrow();
      // The 200 ms threshold sits below the 300 ms block, leaving room for measuring imprecision.
      while ((double) stallP99.metricValue() < 200 && System.currentTimeMillis() < deadline) {
        Thread.sleep(10);
      }
      assertTrue("stall p99 " + stallP99.metricValue(), (double) stallP99.metricValue() >= 200);
    } finally {
      // The tracker is stopped before its loop group shuts down.
      tracker.stop();
      group.shutdownGracefully(0, 5, TimeUnit.SECONDS).sync();
      metrics.close();
    }
  }
}
