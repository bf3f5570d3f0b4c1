/*
 * Holds a purgatory operation that waits until a pending lookup has resolved tiered transaction
 * index sizes and encrypted DEKs, then rebuilds each partition's offset ranges with those values.
 * tryComplete finishes the operation once `pending` reports done, and expiry cancels the pending
 * lookup. onComplete walks `localResults` and handles each partition in one of three ways: it
 * passes it through untouched, maps it to an error result, or patches its tiered ranges through
 * updateTieredRanges, patchTxnSize and patchDek. All of these read resolved values from the shared
 * `pending` object, and the callback receives a single map.
 */
package kafka.server

import io.confluent.kafka.storage.log.ResolveRangesResult.{UnresolvedDekInfo, UnresolvedTxnIndexInfo}
import kafka.tier.fetcher.PendingResolveRange
import org.apache.kafka.clients.admin.TieredFragmentType
import org.apache.kafka.common.{TopicIdPartition, TopicPartition}
import org.apache.kafka.common.errors.TimeoutException
import org.apache.kafka.server.purgatory.DelayedOperation
import org.apache.kafka.storage.internals.log.ResolvedOffsetRanges
import org.apache.kafka.storage.internals.log.ResolvedOffsetRanges.TieredRange

import java.util

import scala.jdk.CollectionConverters._

/**
 * A delayed read offset ranges operation that can wait in purgatory until tiered transaction index sizes
 * and encrypted DEKs are resolved. When complete, callback will be called with ResolvedOffsetRanges carrying
 * the resolved index sizes and DEKs, or with an error if they could not be resolved.
 *
 */
class DelayedResolveOffsetRanges(
  delayMs: Long,
  localResults: util.HashMap[TopicIdPartition, ResolvedOffsetRanges],
  unresolvedInfoMap: util.HashMap[TopicPartition, util.List[UnresolvedTxnIndexInfo]],
  unresolvedDekMap: util.HashMap[TopicPartition, util.List[UnresolvedDekInfo]],
  pending: PendingResolveRange,
  replicaManager: ReplicaManager,
  responseCallback: collection.Map[TopicIdPartition, ResolvedOffsetRanges] => Unit
) extends DelayedOperation(delayMs) {

  override def tryComplete(): Boolean = {
    // forceComplete returns true only for the call that actually completes the operation, so
    // concurrent tryComplete calls cannot run onComplete twice.
    if (pending.isDone) forceComplete() else false
  }

  override def onExpiration(): Unit = {
    pending.cancel()
  }

  override def onComplete(): Unit = {
    val updatedResults = collection.mutable.HashMap.empty[TopicIdPartition, ResolvedOffsetRanges]
    localResults.asScala.foreach { case (topicIdPartition, resolvedRanges) =>
      val topicPartition = topicIdPartition.topicPartition()
      val unresolvedTxnInfos = unresolvedInfoMap.get(topicPartition)
      val unresolvedDekInfos = unresolvedDekMap.get(topicPartition)
      // A missing list and an empty list both mean there is nothing to resolve for this partition.
      val hasTxn = unresolvedTxnInfos != null && !unresolvedTxnInfos.isEmpty
      val hasDek = unresolvedDekInfos != null && !unresolvedDekInfos.isEmpty

      if (!hasTxn && !hasDek) {
        updatedResults.put(topicIdPartition, resolvedRanges)
      } else {
        // A per-partition error from the lookup takes precedence over any values that did resolve.
        val partitionError = pending.getError(topicPartition)
        if (partitionError != null) {
          updatedResults.put(topicIdPartition, new ResolvedOffsetRanges(partitionError))
        } else {
          // One missing value fails the whole partition. For example, with two txn infos where
          // only one locator has a resolved size, `missingTxnSize` is true and the partition gets
          // the TimeoutException below.
          val missingTxnSize = hasTxn &&
            unresolvedTxnInfos.asScala.exists(info => pending.getResolvedSize(info.tieredObject().locator()) == null)
          val missingDek = hasDek &&
            unresolvedDekInfos.asScala.exists(info => pending.getResolvedDek(info.keyShaBase64()) == null)

          if (!missingTxnSize && !missingDek) {
            // Only transaction locators are passed in, because DEK patching is keyed on each
            // fragment's keySha, so partitions with only unresolved DEKs are patched here too.
            val updatedRanges = updateTieredRanges(
              resolvedRanges.tieredRanges(),
              if (hasTxn) unresolvedTxnInfos.asScala.toList else List.empty
            )
            updatedResults.put(topicIdPartition, new ResolvedOffsetRanges(
              updatedRanges.asJava,
              resolvedRanges.firstUntieredOffset(),
              resolvedRanges.lastReadableOffset()))
          } else {
            updatedResults.put(topicIdPartition, new ResolvedOffsetRanges(
              new TimeoutException("Timeout resolving transaction index sizes or encrypted DEKs for tiered segments")))
          }
        }
      }
    }
    // toMap gives the callback an immutable copy rather than the mutable builder.
    responseCallback(updatedResults.toMap)
  }

  private def updateTieredRanges(
    originalRanges: util.List[TieredRange],
    unresolvedTxnInfos: List[UnresolvedTxnIndexInfo]
  ): List[TieredRange] = {
    // Builds a set so the per-fragment membership check in patchTxnSize is a lookup rather than a
    // list scan.
    val unresolvedTxnLocators = unresolvedTxnInfos.map(_.tieredObject.locator()).toSet
    originalRanges.asScala.map { range =>
      val newSegment = patchDek(range.dataSegment())
      val newOffsetIndex = patchDek(range.offsetIndex())
      val newTxnIndex = range.abortedTransactionIndex().map { txnIndex =>
        patchDek(patchTxnSize(txnIndex, unresolvedTxnLocators))
      }
      // This uses reference inequality, which works because both patch helpers return the same
      // instance when they change nothing, so untouched ranges are reused rather than rebuilt.
      val txnChanged = range.abortedTransactionIndex().isPresent &&
        (newTxnIndex.get() ne range.abortedTransactionIndex().get())
      if ((newSegment eq range.dataSegment()) &&
        (newOffsetIndex eq range.offsetIndex()) &&
        !txnChanged) {
        range
      } else {
        new TieredRange(range.startOffset(), range.endOffset(), newSegment, newOffsetIndex, newTxnIndex)
      }
    }.toList
  }

  private def patchTxnSize(
    txnIndex: TieredRange.TieredObject,
    unresolvedTxnLocators: collection.Set[String]
  ): TieredRange.TieredObject = {
    // Only indexes listed as unresolved get a new size. The resolved size goes into the third
    // constructor slot, where patchDek passes endPosition, and the fragment type is forced to
    // TRANSACTION_INDEX.
    if (unresolvedTxnLocators.contains(txnIndex.locator())) {
      val resolvedSize = pending.getResolvedSize(txnIndex.locator())
      if (resolvedSize != null) {
        new TieredRange.TieredObject(txnIndex.locator(), txnIndex.startPosition(), resolvedSize,
          TieredFragmentType.TRANSACTION_INDEX, txnIndex.encryptedDek(), txnIndex.tenantId(),
          txnIndex.pathToTenantMetadata(), txnIndex.keySha())
      } else {
        txnIndex
      }
    } else {
      txnIndex
    }
  }

  private def patchDek(fragment: TieredRange.TieredObject): TieredRange.TieredObject = {
    // A fragment is patched only when it has a key hash but no DEK yet. Fragments that already
    // carry a DEK, or have no hash, are returned unchanged.
    if (fragment.keySha() != null && fragment.encryptedDek() == null) {
      val resolved = pending.getResolvedDek(fragment.keySha())
      if (resolved != null) {
        // Tenant id and metadata path come from the resolved entry, not the fragment, while the
        // locator, positions, type and key hash are kept.
        new TieredRange.TieredObject(fragment.locator(), fragment.startPosition(), fragment.endPosition(),
          fragment.fragmentType(), resolved.encryptedDek().duplicate(), resolved.tenantId(),
          resolved.pathToTenantMetadata(), fragment.keySha())
      } else {
        fragment
      }
    } else {
      fragment
    }
  }
}
