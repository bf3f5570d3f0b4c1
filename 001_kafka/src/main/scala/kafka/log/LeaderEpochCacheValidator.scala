package kafka.log

import io.confluent.kafka.storage.log.{AbstractLog, MergedLog}
import kafka.utils.Logging
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.record.internal.RecordBatch
import org.apache.kafka.server.storage.log.FetchIsolation
import org.apache.kafka.storage.internals.log.EpochEntry

import java.util
import scala.collection.mutable.Buffer
import scala.jdk.CollectionConverters.{IterableHasAsScala, ListHasAsScala}

/**
 * Validator for checking consistency between LeaderEpochFileCache and actual log data.
 *
 * The validator performs two types of checks:
 * 1. Lightweight check: Verifies the last batch's epoch matches the latest epoch in cache
 * 2. Boundary check: Validates forward and backward boundaries for each epoch entry,
 *    adapting behavior for compacted topics
 *
 * Sampling logic:
 * - UNCLEAN_RESTART mode: No sampling, always enabled
 * - CLEAN_RESTART mode: Deterministic hash sampling based on TopicPartition
 *
 * @param lastEpochsToValidate Number of latest epochs to validate.
 * @param sampleRate Sampling rate, used in CLEAN_RESTART mode to determine if this partition should be validated.
 * @param log The log to validate
 * @param epochEntries List of epoch entries from the cache
 * @param mode The validation mode
 */
class LeaderEpochCacheValidator(lastEpochsToValidate: Int,
                                sampleRate: Double,
                                log: AbstractLog,
                                epochEntries: util.List[EpochEntry],
                                mode: EpochCacheValidationMode
                               ) extends Logging {
  /**
   * 2^32-1 (4294967295) keeps only the low 32 bits of a widened Int and serves as the normalizing
   * divisor.
   */
  private val UINT32_MASK = 0xFFFFFFFFL
  private val MIN_FETCH_BYTES = 1

  def apply(): ValidationResult = {
    // An empty cache passes in every mode before any sampling or reads.
    if (epochEntries.isEmpty) {
      info(s"Validation skipped for ${log.topicPartition}: empty epoch cache")
      return ValidationResult.Success
    }

    // Filter epoch entries to only those that start at or after the local log start offset.
    val filteredEntries = epochEntries.asScala.filter(_.startOffset >= log.localLogStartOffset).toSeq

    info(s"Starting validation for ${log.topicPartition}: mode=$mode")

    mode match {
      case EpochCacheValidationMode.CLEAN_RESTART =>
        validatePartitionLightweight(filteredEntries)
      case EpochCacheValidationMode.UNCLEAN_LEADER_ELECTION =>
        validatePartition(filteredEntries)
      case EpochCacheValidationMode.UNCLEAN_RESTART =>
        // For UR, only check entries starting before the recovery point.
        val filteredEntriesInRecovery = filteredEntries.filter(_.startOffset < log.recoveryPoint)
        validatePartition(filteredEntriesInRecovery)
    }
  }

  /**
   * Validates a partition using lightweight mode.
   * Sampled partitions are validated fully (boundary + last batch).
   */
  private def validatePartitionLightweight(filteredEntries: Seq[EpochEntry]): ValidationResult = {
    // Partitions that are not sampled pass without any read.
    if (shouldSample(log.topicPartition())) {
      validatePartition(filteredEntries)
    } else {
      info(s"Validation skipped for ${log.topicPartition()}: not sampled (sampleRate=$sampleRate)")
      ValidationResult.Success
    }
  }

  /**
   * Validates a partition.
   */
  private def validatePartition(filteredEntries: Seq[EpochEntry]): ValidationResult = {
    // Take the last N epoch entries to validate.
    val entriesToValidate = filteredEntries.takeRight(lastEpochsToValidate)
    validatePartitionEntries(entriesToValidate)
  }

  /**
   * Validates the given epoch entries for a partition.
   * Returns Success if all validations passed, otherwise a Failure with the collected messages.
   */
  private def validatePartitionEntries(entriesToValidate: Seq[EpochEntry]): ValidationResult = {
    if (entriesToValidate.isEmpty) {
      info(s"Validation skipped for ${log.topicPartition}: no relevant epoch entries after filtering (mode=$mode)")
      return ValidationResult.Success
    }

    val topicPartition = log.topicPartition()
    val failures = Buffer[String]()

    try {
      // Step 1: Check last batch (only for CLEAN_RESTART and UNCLEAN_LEADER_ELECTION)
      if (mode != EpochCacheValidationMode.UNCLEAN_RESTART) {
        val lastBatchCheck = checkLastBatch()
        if (!lastBatchCheck.isSuccess) {
          // Only the first message of the last-batch check is kept.
          val failureMsg = s"Last batch check failed: ${lastBatchCheck.allFailures.headOption.getOrElse("unknown")}"
          failures += failureMsg
        }
      }

      // Step 2: Validate epoch entries (boundary checks)
      val validateResult = validateEpochEntries(entriesToValidate)
      if (!validateResult.isSuccess) {
        failures ++= validateResult.allFailures
      }

      if (failures.isEmpty) {
        ValidationResult.Success
      } else {
        ValidationResult.Failure(failures.toSeq)
      }
    } catch {
      // Failures gathered before the exception are kept alongside the exception message.
      case e: Exception =>
        val exceptionMsg = s"Exception during validation: ${e.getMessage}"
        error(s"Exception during validation for $topicPartition", e)
        failures += exceptionMsg
        ValidationResult.Failure(failures.toSeq)
    }
  }

  /**
   * Validates the epoch entries by checking boundaries.
   * Uses relaxed validation for compacted topics, strict validation otherwise.
   *
   * @param entriesToValidate The epoch entries to validate
   * @return ValidationResult indicating success or failure with reasons
   */
  private def validateEpochEntries(entriesToValidate: Seq[EpochEntry]): ValidationResult = {
    val isCompacted = log.config.compact
    val allEpochEntries = epochEntries.asScala.toSeq
    val topicPartition = log.topicPartition()

    debug(s"Validating ${entriesToValidate.size} epoch entries for $topicPartition (compacted=$isCompacted)")
    val failures = Buffer[String]()

    for (i <- entriesToValidate.indices) {
      val entry = entriesToValidate(i)
      // Get previous entry for comparison
      val prevEntry: Option[EpochEntry] = if (i > 0) {
        Some(entriesToValidate(i - 1))
      } else {
        // For the first entry we're checking, get the entry before it from full cache
        val prevIndex = allEpochEntries.indexWhere(_.epoch == entry.epoch) - 1
        if (prevIndex >= 0) Some(allEpochEntries(prevIndex)) else None
      }

      debug(s"Validating epoch entry ${i + 1}/${entriesToValidate.size} for $topicPartition: epoch=${entry.epoch}, startOffset=${entry.startOffset}")

      val entryResult = validateEpochEntry(entry, prevEntry, isCompacted)
      if (entryResult.isSuccess) {
        debug(s"Epoch entry ${i + 1}/${entriesToValidate.size} validated successfully for $topicPartition: epoch=${entry.epoch}, startOffset=${entry.startOffset}")
      } else {
        // Only the first reason per entry is recorded, prefixed with its position and offsets.
        val failureMsg = s"Entry ${i + 1}/${entriesToValidate.size} (epoch=${entry.epoch}, startOffset=${entry.startOffset}): ${entryResult.allFailures.headOption.getOrElse("unknown")}"
        failures += failureMsg
        warn(s"Epoch entry validation failed for $topicPartition: $failureMsg")
      }
    }

    if (failures.isEmpty) {
      ValidationResult.Success
    } else {
      ValidationResult.Failure(failures.toSeq)
    }
  }

  // Deterministic sampling: the partition's hash is normalized to [0, 1] and compared to the sample rate
  private def shouldSample(topicPartition: TopicPartition): Boolean = {
    // String.hashCode is fixed by the Java spec, so a given topic and partition always gets the
    // same sampling decision across restarts and brokers.
    val hash = (topicPartition.topic() + topicPartition.partition()).hashCode
    // The Int hash is widened to Long and masked to its low 32 bits, then divided by 2^32-1. A
    // sample rate of 0 samples no partition, and a rate above 1 samples every partition.
    val normalizedHash = (hash & UINT32_MASK).toDouble / UINT32_MASK
    normalizedHash < sampleRate
  }

  /**
   * Checks that the last batch in the log has an epoch equal to the latest epoch in the cache.
   * Also verifies that the batch's base offset is >= the epoch's start offset.
   *
   * @return ValidationResult indicating success or failure with reasons
   */
  private def checkLastBatch(): ValidationResult = {
    try {
      val logEndOffset = log.logEndOffset

      // If log is empty, skip the check
      if (logEndOffset <= log.logStartOffset) {
        return ValidationResult.Success
      }

      // Read the last batch from the segment
      val lastBatchOpt = readLastBatch()
      // A non-empty log with no readable last batch also counts as a pass. Read errors in
      // readLastBatch are logged and also end up here.
      if (lastBatchOpt.isEmpty) {
        // No batches found, but log is not empty
        return ValidationResult.Success
      }

      val lastBatch = lastBatchOpt.get
      // This compares against the last entry of the unfiltered cache. That entry exists because
      // apply() returns early when the cache is empty.
      val lastEpochEntry = epochEntries.get(epochEntries.size() - 1)

      // Check that last batch's epoch equals latest epoch in cache
      if (lastBatch.partitionLeaderEpoch() != lastEpochEntry.epoch) {
        ValidationResult.Failure(Seq(s"Last batch's epoch ${lastBatch.partitionLeaderEpoch()} is not equal to latest epoch ${lastEpochEntry.epoch}"))
      } else if (lastBatch.baseOffset < lastEpochEntry.startOffset) {
        // Check that batch's base offset is >= epoch's start offset
        ValidationResult.Failure(Seq(s"Last batch's base offset ${lastBatch.baseOffset} is less than latest epoch's start offset ${lastEpochEntry.startOffset}"))
      } else {
        ValidationResult.Success
      }
    } catch {
      case e: Exception =>
        warn(s"Exception while checking last batch for ${log.topicPartition}", e)
        ValidationResult.Failure(Seq(s"Error checking last batch: ${e.getMessage}"))
    }
  }

  /**
   * Reads the last batch from the log's last segment.
   *
   * @return the last RecordBatch if found, None otherwise
   */
  private def readLastBatch(): Option[RecordBatch] = {
    try {
      // Read from the last offset
      val lastOffset = log.logEndOffset - 1
      if (lastOffset < log.logStartOffset) {
        return None
      }

      // Read a small amount to get the last batch
      val fetchInfo = log.readLocal(lastOffset, MIN_FETCH_BYTES, FetchIsolation.LOG_END, true)
      if (fetchInfo.records == null) {
        return None
      }

      // Get the first batch from the fetch (which should be the last batch containing lastOffset)
      fetchInfo.records.batches().asScala.headOption
    } catch {
      case e: Exception =>
        warn(s"Exception while reading last batch for ${log.topicPartition}", e)
        None
    }
  }

  /**
   * Validates an epoch entry by checking boundaries.
   * Uses relaxed validation for compacted topics, strict validation otherwise.
   *
   * @param entry The epoch entry to validate
   * @param prevEntry The previous epoch entry (can be None for the first entry)
   * @param isCompacted Whether the topic is compacted
   * @return ValidationResult indicating success or failure with reasons
   */
  private def validateEpochEntry(entry: EpochEntry, prevEntry: Option[EpochEntry], isCompacted: Boolean): ValidationResult = {
    if (isCompacted) {
      validateEpochEntryRelaxed(entry, prevEntry)
    } else {
      validateEpochEntryStrict(entry, prevEntry)
    }
  }

  /**
   * Validates an epoch entry strictly (for non-compacted topics).
   * Checks both forward and backward boundaries with exact matching.
   *
   * @param entry The epoch entry to validate
   * @param prevEntry The previous epoch entry (can be None for the first entry)
   * @return ValidationResult indicating success or failure with reasons
   */
  private def validateEpochEntryStrict(entry: EpochEntry, prevEntry: Option[EpochEntry]): ValidationResult = {
    // Forward boundary check: first batch at-or-after startOffset must have epoch == entry.epoch
    //                         AND batch's base offset must equal entry's start offset.
    val forwardBatchOpt = readFirstBatchAtOrAfter(entry.startOffset)
    if (forwardBatchOpt.isEmpty) {
      return ValidationResult.Failure(Seq(s"Forward boundary mismatch: No batch found at or after start offset ${entry.startOffset} for epoch ${entry.epoch}"))
    }

    val forwardBatch = forwardBatchOpt.get
    // In a non-compacted log an epoch must begin exactly at a batch boundary, so both the epoch
    // and the base offset must match.
    if (forwardBatch.partitionLeaderEpoch() != entry.epoch || forwardBatch.baseOffset() != entry.startOffset) {
      return ValidationResult.Failure(Seq(s"Forward boundary mismatch: first batch at or after offset ${entry.startOffset} has epoch ${forwardBatch.partitionLeaderEpoch()} (expected ${entry.epoch}), with base offset ${forwardBatch.baseOffset()} (expected ${entry.startOffset}) "))
    }

    // Backward boundary check: last batch before startOffset must have epoch == prevEpoch (if prev exists)
    prevEntry match {
      case Some(prev) =>
        val backwardBatchOpt = readLastBatchBefore(entry.startOffset)
        if (backwardBatchOpt.isEmpty) {
          // No batch found before this offset
          if (entry.startOffset - 1 >= log.localLogStartOffset()) {
            // Local log is not empty, but we didn't find batches before
            ValidationResult.Failure(Seq(s"Backward boundary mismatch: No batch found before start offset ${entry.startOffset} for epoch ${entry.epoch}"))
          } else {
            // Nothing local before the start offset, this is OK
            ValidationResult.Success
          }
        } else {
          val backwardBatch = backwardBatchOpt.get
          if (backwardBatch.partitionLeaderEpoch() != prev.epoch) {
            ValidationResult.Failure(Seq(s"Backward boundary mismatch: last batch before offset ${entry.startOffset} has epoch ${backwardBatch.partitionLeaderEpoch()} (expected ${prev.epoch})"))
          } else {
            ValidationResult.Success
          }
        }
      case None =>
        // No previous epoch, skip backward check
        ValidationResult.Success
    }
  }

  /**
   * Validates an epoch entry with relaxed rules (for compacted topics).
   *
   * Forward check: First batch at or after start offset must have epoch >= entry.epoch,
   * and that epoch must exist in the epoch entries chain.
   *
   * Backward check (best-effort): Last batch before start offset must have epoch < entry.epoch,
   * and that epoch must exist in the epoch entries chain.
   *
   * @param entry The epoch entry to validate
   * @param prevEntry The previous epoch entry (can be None for the first entry)
   * @return ValidationResult indicating success or failure with reasons
   */
  private def validateEpochEntryRelaxed(entry: EpochEntry, prevEntry: Option[EpochEntry]): ValidationResult = {
    // Built from the whole cache, not the filtered entries, on every call, so an epoch outside the
    // checked window still counts as known.
    val epochSet = epochEntries.asScala.map(_.epoch).toSet

    // Forward check: first batch at or after startOffset must have epoch >= entry.epoch
    val forwardBatchOpt = readFirstBatchAtOrAfter(entry.startOffset)
    if (forwardBatchOpt.isEmpty) {
      return ValidationResult.Failure(Seq(s"Relaxed forward check failed: No batch found at or after start offset ${entry.startOffset} for epoch ${entry.epoch}"))
    }

    val forwardBatch = forwardBatchOpt.get
    val batchEpoch = forwardBatch.partitionLeaderEpoch()
    // Compaction can remove the batches at an epoch's start offset, so the first surviving batch
    // may carry a later epoch. A later epoch is accepted only if the cache knows it.
    if (batchEpoch < entry.epoch) {
      return ValidationResult.Failure(Seq(s"Relaxed forward check failed: first batch at or after offset ${entry.startOffset} has epoch $batchEpoch, which is expected >= epoch ${entry.epoch}"))
    }
    if (!epochSet.contains(batchEpoch)) {
      return ValidationResult.Failure(Seq(s"Relaxed forward check failed: first batch at or after offset ${entry.startOffset} has epoch $batchEpoch, which is not present in the epoch chain"))
    }

    // Backward check (best-effort): last batch before startOffset must have epoch < entry.epoch
    prevEntry match {
      case Some(_) =>
        val backwardBatchOpt = readLastBatchBefore(entry.startOffset)
        // A missing batch before startOffset is not treated as a failure here, unlike the strict
        // check.
        if (backwardBatchOpt.isDefined) {
          val backwardBatch = backwardBatchOpt.get
          val backwardBatchEpoch = backwardBatch.partitionLeaderEpoch()
          if (backwardBatchEpoch >= entry.epoch) {
            return ValidationResult.Failure(Seq(s"Relaxed backward check failed: last batch before offset ${entry.startOffset} has epoch $backwardBatchEpoch, which is expected < epoch ${entry.epoch}"))
          }
          if (!epochSet.contains(backwardBatchEpoch)) {
            return ValidationResult.Failure(Seq(s"Relaxed backward check failed: last batch before offset ${entry.startOffset} has epoch $backwardBatchEpoch, which is not present in the epoch chain"))
          }
        }
        ValidationResult.Success
      case None =>
        // No previous epoch, skip backward check
        ValidationResult.Success
    }
  }

  /**
   * Reads the first batch at or after the given offset.
   *
   * @param offset The starting offset
   * @return the first RecordBatch at or after offset, None if not found
   */
  private def readFirstBatchAtOrAfter(offset: Long): Option[RecordBatch] = {
    try {
      val fetchInfo = log.readLocal(offset, MIN_FETCH_BYTES, FetchIsolation.LOG_END, true)
      if (fetchInfo.records == null) {
        return None
      }

      // Get the first batch from the fetch
      fetchInfo.records.batches().asScala.headOption
    } catch {
      case e: Exception =>
        warn(s"Exception while reading first batch at or after offset $offset for ${log.topicPartition}", e)
        None
    }
  }

  /**
   * Reads the last batch before the given offset.
   *
   * For MergedLog, the local segment below the offset is scanned from the index position of offset - 1.
   * Other logs read from offset - 1 via readLocal.
   *
   * @param offset The ending offset (exclusive)
   * @return the last RecordBatch before offset, None if not found
   */
  private def readLastBatchBefore(offset: Long): Option[RecordBatch] = {
    try {
      // This compares against logStartOffset, not the local start offset. Lower offsets can be
      // resolved only by the segment or readLocal lookups below.
      if (offset <= log.logStartOffset) {
        return None
      }

      log match {
        case mergedLog: MergedLog =>
          // lowerSegment picks a segment below offset. Scanning starts at the index entry at or
          // before offset - 1 and stops at the first batch reaching offset. For example, with
          // batches 100-109 and 110-119 and offset 110, only 100-109 is kept and returned.
          Option(mergedLog.localLog.segments.lowerSegment(offset).orElse(null)) match {
            case Some(segment) =>
              try {
                // Start from the indexed position at or before offset - 1
                val position = segment.offsetIndex().lookup(offset - 1).position
                val batches = segment.log().batchesFrom(position).asScala

                // Find the last batch that ends before the target offset
                return batches
                  .takeWhile(batch => batch.lastOffset() < offset)
                  .lastOption
              } catch {
                case e: Exception =>
                  warn(s"Exception while reading last batch before offset $offset from segment for ${log.topicPartition}", e)
                  return None
              }
            case None =>
              return None
          }

        case _ =>
          try {
            // The read at offset - 1 starts with the batch holding that offset. The filter drops
            // any batch that reaches offset.
            val fetchInfo = log.readLocal(offset - 1, MIN_FETCH_BYTES, FetchIsolation.LOG_END, true)
            if (fetchInfo.records != null) {
              val batches = fetchInfo.records.batches().asScala
              // Find the last batch that ends before the target offset
              return batches
                .filter(batch => batch.lastOffset() < offset)
                .lastOption
            }
          } catch {
            case e: Exception =>
              warn(s"Exception while reading last batch before offset $offset (fallback) for ${log.topicPartition}", e)
          }
      }

      // Reached when the fallback read returns null records or its exception was logged and
      // swallowed.
      None
    } catch {
      case e: Exception =>
        warn(s"Exception while reading last batch before offset $offset for ${log.topicPartition}", e)
        None
    }
  }
}
