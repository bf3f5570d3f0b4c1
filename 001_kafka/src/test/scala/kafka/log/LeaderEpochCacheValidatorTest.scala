/*
 * Builds a real UnifiedLog of 18 records over three leader epochs in a temp directory and runs
 * LeaderEpochCacheValidator over it through MergedLog. The log's own epoch cache must pass in
 * every validation mode. A cache with one wrong start offset must yield exactly one failure naming
 * that entry. A sample rate that excludes the partition must skip the check, and a cache missing
 * the last epoch must fail the last-batch check.
 */
package kafka.log

import java.nio.file.Files
import java.util.{Optional, Properties}

import io.confluent.kafka.storage.log.MergedLog
import org.apache.kafka.common.compress.Compression
import org.apache.kafka.common.record.internal.{MemoryRecords, SimpleRecord}
import org.apache.kafka.common.utils.{Time, Utils}
import org.apache.kafka.server.util.KafkaScheduler
import org.apache.kafka.storage.internals.log.{EpochEntry, LogConfig, LogDirFailureChannel, ProducerStateManagerConfig, UnifiedLog}
import org.apache.kafka.storage.log.metrics.BrokerTopicStats
import org.junit.Assert._
import org.junit.{After, Test}

import scala.jdk.CollectionConverters._

class LeaderEpochCacheValidatorTest {
  private val dir = Files.createTempDirectory("lecv").toFile
  /**
   * The scheduler is started before the log is created. tearDown shuts it down only after the log
   * is closed.
   */
  private val scheduler = new KafkaScheduler(1)
  scheduler.startup()
  // Three batches of two records at each of epochs 0, 1 and 2: epochs start at offsets 0, 6 and 12.
  private val log = UnifiedLog.create(new java.io.File(dir, "orders-0"), new LogConfig(new Properties()), 0L, 0L, scheduler,
    new BrokerTopicStats(), Time.SYSTEM, 300000, new ProducerStateManagerConfig(86400000, false), 600000,
    new LogDirFailureChannel(1), true, Optional.empty())
  // Each appendAsLeader call writes one batch of two records stamped with the given epoch, so the
  // nine batches take offsets 0 to 17.
  for (epoch <- 0 to 2; _ <- 1 to 3) {
    log.appendAsLeader(MemoryRecords.withRecords(Compression.NONE, new SimpleRecord("k".getBytes, "v".getBytes),
      new SimpleRecord("k".getBytes, "w".getBytes)), epoch)
  }

  @After
  def tearDown(): Unit = {
    log.close()
    scheduler.shutdown()
    Utils.delete(dir)
  }

  /**
   * Each call builds a fresh validator over the same log. The default sampleRate of 1.0 keeps this
   * partition in the sample.
   */
  private def validate(entries: Seq[EpochEntry], mode: EpochCacheValidationMode, sampleRate: Double = 1.0) =
    new LeaderEpochCacheValidator(3, sampleRate, new MergedLog(log), entries.asJava, mode).apply()

  @Test
  def passesTheLogsOwnCacheAndReportsTheMismatchingEntryOfACorruptedOne(): Unit = {
    val cache = log.leaderEpochCache().epochEntries().asScala.toSeq
    assertEquals(Seq(new EpochEntry(0, 0), new EpochEntry(1, 6), new EpochEntry(2, 12)), cache)
    for (mode <- Seq(EpochCacheValidationMode.CLEAN_RESTART, EpochCacheValidationMode.UNCLEAN_RESTART,
      EpochCacheValidationMode.UNCLEAN_LEADER_ELECTION)) {
      assertEquals(mode.toString, ValidationResult.Success, validate(cache, mode))
    }

    // Epoch 1 is claimed to start at 7, one record past its real boundary at 6.
    val corrupted = Seq(new EpochEntry(0, 0), new EpochEntry(1, 7), new EpochEntry(2, 12))
    val failures = validate(corrupted, EpochCacheValidationMode.UNCLEAN_LEADER_ELECTION).allFailures
    assertEquals(1, failures.size)
    // Entries are counted from 1, so the bad epoch-1 entry is reported as 2 of 3. Its neighbours
    // match, so no other failure appears.
    assertTrue(failures.head, failures.head.startsWith("Entry 2/3 (epoch=1, startOffset=7): Forward boundary mismatch"))
    // A partition outside the sample is not read at all.
    assertEquals(ValidationResult.Success, validate(corrupted, EpochCacheValidationMode.CLEAN_RESTART, sampleRate = 0))
    // "orders0" hashes to about 0.72 of the unsigned 32-bit range, so a rate of 0.5 leaves it out.
    assertEquals(ValidationResult.Success, validate(corrupted, EpochCacheValidationMode.CLEAN_RESTART, sampleRate = 0.5))
    // A cache whose last epoch is not the last batch's fails the last-batch check.
    assertTrue(validate(cache.take(2), EpochCacheValidationMode.UNCLEAN_LEADER_ELECTION).allFailures.head
      .startsWith("Last batch check failed: Last batch's epoch 2 is not equal to latest epoch 1"))
  }
}
