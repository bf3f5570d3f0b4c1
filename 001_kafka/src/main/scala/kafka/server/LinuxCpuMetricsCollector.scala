/*
 * Reads the Linux proc files under a given root to report system CPU utilization and load
 * averages. Each CPU call compares the cumulative counters with the previous call's, so it reports
 * utilization since that call. The three load-average getters share cached fields and reread the
 * file at most once per clock millisecond; errors are logged and give -1.0.
 */
package kafka.server

import org.apache.kafka.common.utils.Time
import org.slf4j.Logger

import java.nio.file.{Files, Paths}
import scala.jdk.CollectionConverters.ListHasAsScala

/**
 * Collect CPU metrics on Linux by polling and parsing the /proc files.
 */
class LinuxCpuMetricsCollector(procRoot: String, val time: Time, val logger: Logger) {
  val loadAvgPath = Paths.get(procRoot, "loadavg")
  val statPath = Paths.get(procRoot, "stat")
  /**
   * -1 matches no clock reading, so the first getter call always reads the file.
   */
  var lastLoadAvgUpdateMs = -1L
  var loadAvgOneMin = -1.0
  var loadAvgFiveMin = -1.0
  var loadAvgFifteenMin = -1.0
  var totalCpuTime = 0L
  var totalIdleTime = 0L

  def systemCpuUtilization(): Double = synchronized {
    try {
      // Index 0 of the first stat line is the label; the remaining fields are tick counters summed
      // into total.
      val cpu = Files.readAllLines(statPath).asScala(0).split("\\s+")
      var total = 0L
      for (i <- 1 until cpu.length) {
        total += cpu(i).toLong
      }
      val idleTime = cpu(4).toLong;
      // A zero total means no earlier sample, so the first call only stores the counters and
      // returns 0.0.
      if (totalCpuTime == 0) {
        totalCpuTime = total
        totalIdleTime = idleTime
        0.0
      } else {
        val currWindowCpuTime = total - totalCpuTime
        val currWindowIdleTime = idleTime - totalIdleTime
        totalCpuTime = total
        totalIdleTime = idleTime
        // Example: 1000 ticks in the window with 250 idle gives 25.0 idle, so the method returns
        // 75.0.
        val idlePercentage = currWindowIdleTime * 100.0 / currWindowCpuTime
        100.0 - idlePercentage
      }
    } catch {
      case t: Throwable =>
        logger.warn("Unable to update CPU metrics", t)
        println(t)
        -1.0
    }
  }

  def oneMinLoadAvg(): Double = synchronized {
    val curMs = time.milliseconds()
    // Calls in the same millisecond reuse the cached values, so reading all three averages reads
    // the file once.
    if (curMs != lastLoadAvgUpdateMs) {
      updateLoadAvg(curMs)
    }
    loadAvgOneMin
  }

  def fiveMinLoadAvg(): Double = synchronized {
    val curMs = time.milliseconds()
    if (curMs != lastLoadAvgUpdateMs) {
      updateLoadAvg(curMs)
    }
    loadAvgFiveMin
  }

  def fifteenMinLoadAvg(): Double = synchronized {
    val curMs = time.milliseconds()
    if (curMs != lastLoadAvgUpdateMs) {
      updateLoadAvg(curMs)
    }
    loadAvgFifteenMin
  }

  def updateLoadAvg(now: Long): Boolean = synchronized {
    try {
      // These are reset before reading so a failed read yields -1.0 rather than stale values, and
      // the timestamp stays unchanged.
      loadAvgOneMin = -1.0
      loadAvgFiveMin = -1.0
      loadAvgFifteenMin = -1.0
      val loadAvgArr = Files.readAllLines(loadAvgPath).asScala(0).split("\\s+")
      loadAvgOneMin = java.lang.Double.parseDouble(loadAvgArr(0))
      loadAvgFiveMin = java.lang.Double.parseDouble(loadAvgArr(1))
      loadAvgFifteenMin = java.lang.Double.parseDouble(loadAvgArr(2))
      lastLoadAvgUpdateMs = now
      true
    } catch {
      case t: Throwable => logger.warn("Unable to update CPU metrics", t)
        false
    }
  }

  def usable(): Boolean = {
    if (loadAvgPath.toFile.exists() && statPath.toFile.exists())
      true
    else
      false
  }

}
