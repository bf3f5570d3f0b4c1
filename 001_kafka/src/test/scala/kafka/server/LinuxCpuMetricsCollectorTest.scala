/*
 * Points LinuxCpuMetricsCollector at a temp directory laid out like /proc, holding loadavg and
 * stat files. It checks that the three load averages come from the first fields of loadavg and
 * that CPU utilisation comes from the change between two samples of the cpu line. It also checks
 * that a directory without these files makes the collector unusable, with every reading -1.
 */
package kafka.server

import java.nio.file.Files

import org.apache.kafka.common.utils.{Time, Utils}
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory

class LinuxCpuMetricsCollectorTest {
  private val logger = LoggerFactory.getLogger(classOf[LinuxCpuMetricsCollectorTest])

  @Test
  def readsLoadAveragesAndBusyShareFromProcAndReportsMinusOneWhenMissing(): Unit = {
    val proc = Files.createTempDirectory("proc")
    try {
      Files.writeString(proc.resolve("loadavg"), "0.50 0.25 0.10 2/345 6789\n")
      Files.writeString(proc.resolve("stat"), "cpu  100 0 100 800 0 0 0 0 0 0\ncpu0 100 0 100 800 0 0 0 0 0 0\n")
      val collector = new LinuxCpuMetricsCollector(proc.toString, Time.SYSTEM, logger)
      assertTrue(collector.usable())
      assertEquals(0.5, collector.oneMinLoadAvg(), 0.0)
      assertEquals(0.25, collector.fiveMinLoadAvg(), 0.0)
      assertEquals(0.1, collector.fifteenMinLoadAvg(), 0.0)
      // The first sample is the baseline; 1000 more ticks of which 250 idle make the next one 75% busy.
      assertEquals(0.0, collector.systemCpuUtilization(), 0.0)
      Files.writeString(proc.resolve("stat"), "cpu  700 0 250 1050 0 0 0 0 0 0\n")
      // The 1000 ticks are user +600, system +150 and idle +250 over the first sample.
      assertEquals(75.0, collector.systemCpuUtilization(), 1e-9)
      // Load averages are read again once the clock has moved on.
      Files.writeString(proc.resolve("loadavg"), "1.50 0.75 0.30 2/345 6789\n")
      Thread.sleep(2)
      assertEquals(1.5, collector.oneMinLoadAvg(), 0.0)
    } finally Utils.delete(proc.toFile)

    // proc has already been deleted, so this collector finds neither file.
    val missing = new LinuxCpuMetricsCollector(proc.toString, Time.SYSTEM, logger)
    assertFalse(missing.usable())
    assertEquals(-1.0, missing.systemCpuUtilization(), 0.0)
    assertEquals(-1.0, missing.oneMinLoadAvg(), 0.0)
    assertEquals(-1.0, missing.fifteenMinLoadAvg(), 0.0)
  }
}
