/*
 * Tests ElasticCKUBasedScaler against a stub provider that returns a fixed quota and eCKU for each
 * type and records the arguments it was given. After initialize, the test calls
 * computeAndStoreClusterLevelQuota once per type. It expects each type's quota to be scaled by the
 * round's largest eCKU over its own, a type with eCKU 0 to be left as is, and the provider's
 * update and saturation times to be stored under the type's name. A new initialize starts a fresh
 * round.
 */
package kafka.coordinator.quota

import java.util

import org.apache.kafka.server.quota.ClientQuotaType
import org.apache.kafka.server.quota.ClientQuotaType._
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

class ElasticCKUBasedScalerTest {
  // Answers each type's quota and eCKU as given, and records what the scaler passed in.
  private val answers = mutable.Map[ClientQuotaType, (Double, Double)]()
  private val calls = mutable.Buffer[(ClientQuotaType, Option[Double], Long, Long)]()
  private val provider = new IncrementalClusterLevelQuotaProvider {
    override def clusterLevelQuota(quotaType: ClientQuotaType, metricTags: util.Map[String, String], totalQuota: Option[Double],
                                   lastQuotaUpdateTimeNs: Long, lastSaturatedTimeNs: Long, currentTimeNs: Long): ClusterLevelQuota = {
      calls += ((quotaType, totalQuota, lastQuotaUpdateTimeNs, lastSaturatedTimeNs))
      val (quota, eCKU) = answers(quotaType)
      // The stub returns currentTimeNs as the update time and currentTimeNs + 1 as the saturation
      // time, which is why the scaler's maps later hold 100 and 101.
      ClusterLevelQuota(quota, eCKU, currentTimeNs, currentTimeNs + 1)
    }
  }
  private val scaler = new ElasticCKUBasedScaler(provider)
  /**
   * Totals and times are keyed by type name: only PRODUCE has a total and an update time, and only
   * FETCH has a saturated time.
   */
  private val entry = QuotaEntry(Map("PRODUCE" -> 1000.0), Map("PRODUCE" -> 5L), Map("FETCH" -> 7L))

  private def compute(quotaType: ClientQuotaType, quota: Double, eCKU: Double): Unit = {
    answers(quotaType) = (quota, eCKU)
    scaler.computeAndStoreClusterLevelQuota(quotaType, util.Map.of(), entry, 100L)
  }

  @Test
  def rescalesEachTypeToTheLargestECKUAndLeavesZeroECKUUnscaled(): Unit = {
    scaler.initialize()
    compute(PRODUCE, 100, 2)
    compute(FETCH, 300, 4)
    compute(REQUEST, 70, 0)

    // PRODUCE: 100 × (largest eCKU 4 / own eCKU 2) = 200. FETCH already has the largest eCKU, so
    // it stays 300.
    assertEquals(Some(200.0), scaler.getScaledQuota(PRODUCE))
    assertEquals(Some(300.0), scaler.getScaledQuota(FETCH))
    assertEquals(Some(70.0), scaler.getScaledQuota(REQUEST))
    assertEquals(None, scaler.getScaledQuota(CONTROLLER_MUTATION))
    assertThrows(classOf[IllegalArgumentException], () => scaler.getScaledQuotaOrElseThrow(CONTROLLER_MUTATION))
    // The entry's total and times are read under the type's name; a missing time reads as now.
    assertEquals((PRODUCE, Some(1000.0), 5L, 100L), calls.head)
    // FETCH has no total and no update time, so the provider sees None and now (100), but it gets
    // the entry's saturated time 7.
    assertEquals((FETCH, None, 100L, 7L), calls(1))
    assertEquals(Map("PRODUCE" -> 100L, "FETCH" -> 100L, "REQUEST" -> 100L), scaler.quotaUpdateTimeNs)
    assertEquals(Map("PRODUCE" -> 101L, "FETCH" -> 101L, "REQUEST" -> 101L), scaler.saturatedTimeNs)

    // A new round forgets the earlier maximum.
    scaler.initialize()
    compute(PRODUCE, 100, 2)
    assertEquals(Some(100.0), scaler.getScaledQuota(PRODUCE))
    // FETCH was not computed in this round, so it has no scaled quota.
    assertEquals(None, scaler.getScaledQuota(FETCH))
  }
}
