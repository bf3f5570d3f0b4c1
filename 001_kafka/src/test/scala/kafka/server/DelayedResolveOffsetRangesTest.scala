/*
 * Exercises DelayedResolveOffsetRanges inside a DelayedOperationPurgatory keyed by partition. Each
 * test builds the same operation, with open futures for a transaction index size and a DEK, and
 * watches it without completing it. It then either completes the futures and calls
 * checkAndComplete, or lets the operation expire. The result callback must merge partition 0's
 * patched ranges with partition 1's untouched ones, carry a failed future as the partition's
 * error, and on expiry report a TimeoutException and cancel what is still pending.
 */
package kafka.server

import io.confluent.kafka.storage.log.ResolveRangesResult.{UnresolvedDekInfo, UnresolvedTxnIndexInfo}
import io.confluent.kafka.storage.log.ResolvedDekInfo
import kafka.tier.fetcher.PendingResolveRange
import org.apache.kafka.clients.admin.TieredFragmentType
import org.apache.kafka.common.errors.TimeoutException
import org.apache.kafka.common.{TopicIdPartition, TopicPartition, Uuid}
import org.apache.kafka.server.purgatory.{DelayedOperationPurgatory, TopicPartitionOperationKey}
import org.apache.kafka.storage.internals.log.ResolvedOffsetRanges
import org.apache.kafka.storage.internals.log.ResolvedOffsetRanges.TieredRange
import org.apache.kafka.storage.internals.log.ResolvedOffsetRanges.TieredRange.TieredObject
import org.junit.Assert.{assertEquals, assertFalse, assertNull, assertSame, assertThrows, assertTrue}
import org.junit.{After, Test}

import java.io.IOException
import java.nio.ByteBuffer
import java.util
import java.util.Optional
import java.util.concurrent.{CancellationException, CompletableFuture, TimeUnit}

/**
 * A resolve-offset-ranges operation in the served purgatory: partition 0 waits on a transaction index size and on the
 * encrypted DEK of its segment; partition 1 waits on nothing.
 */
class DelayedResolveOffsetRangesTest {
  /**
   * The purgatory is shut down after every test so its expiry thread does not outlive it.
   */
  private val purgatory = new DelayedOperationPurgatory[DelayedResolveOffsetRanges]("ResolveRanges", 1)
  private val tp0 = new TopicPartition("t", 0)
  private val tp1 = new TopicPartition("t", 1)
  private val topicId = Uuid.randomUuid()
  private val tip0 = new TopicIdPartition(topicId, tp0)
  private val tip1 = new TopicIdPartition(topicId, tp1)

  /**
   * Partition 0's data segment has key "key-0" but no DEK or tenant yet; completion fills these in
   * from the ResolvedDekInfo.
   */
  private val segment = new TieredObject("seg-0", 0, 100, null, null, null, null, "key-0")
  private val offsetIndex = new TieredObject("idx-0", 0, 16, null, null, null, null, null)
  /**
   * After a successful completion, this object's end position is expected to read as the resolved
   * size, 42.
   */
  private val txnIndex = new TieredObject("txn-0", 0, -1, TieredFragmentType.TRANSACTION_INDEX, null, null, null, null)
  private val range0 = new TieredRange(0, 9, segment, offsetIndex, Optional.of(txnIndex))
  /**
   * Partition 1 needs nothing resolved. Every test checks that this same instance comes back
   * unchanged.
   */
  private val local1 = new ResolvedOffsetRanges(util.List.of(new TieredRange(0, 4, offsetIndex, offsetIndex,
    Optional.empty[TieredObject]())), 5, 5)

  private val txnSize = new CompletableFuture[java.lang.Long]()
  private val dek = new CompletableFuture[ResolvedDekInfo]()
  /**
   * Completed by the operation's callback, so the tests can block on it with a timeout.
   */
  private val result = new CompletableFuture[collection.Map[TopicIdPartition, ResolvedOffsetRanges]]()

  @After
  def tearDown(): Unit = purgatory.shutdown()

  /**
   * delayMs sets the expiry. The 30000 used by the completion tests leaves checkAndComplete to
   * finish the operation, while 50 lets it expire.
   */
  private def watch(delayMs: Long): Unit = {
    val local = new util.HashMap[TopicIdPartition, ResolvedOffsetRanges]()
    local.put(tip0, new ResolvedOffsetRanges(util.List.of(range0), 10, 10))
    local.put(tip1, local1)
    val unresolvedTxn = new util.HashMap[TopicPartition, util.List[UnresolvedTxnIndexInfo]]()
    unresolvedTxn.put(tp0, util.List.of(new UnresolvedTxnIndexInfo(txnIndex)))
    val unresolvedDek = new util.HashMap[TopicPartition, util.List[UnresolvedDekInfo]]()
    unresolvedDek.put(tp0, util.List.of(new UnresolvedDekInfo("key-0")))
    // The pending maps tie partition 0's txn-0 to txnSize and key-0 to dek. The unresolved lists
    // name the same object and key.
    val pending = new PendingResolveRange(util.Map.of(tp0, util.Map.of("txn-0", txnSize)),
      util.Map.of(tp0, util.Map.of("key-0", dek)))
    val op = new DelayedResolveOffsetRanges(delayMs, local, unresolvedTxn, unresolvedDek, pending, null,
      r => result.complete(r))
    // tryCompleteElseWatch must return false while the futures are open. The operation is then
    // watched under tp0 only.
    assertFalse(purgatory.tryCompleteElseWatch(op, util.List.of(new TopicPartitionOperationKey(tp0))))
  }

  private def completeAndCheck(): collection.Map[TopicIdPartition, ResolvedOffsetRanges] = {
    // Exactly one watched operation must complete for tp0.
    assertEquals(1, purgatory.checkAndComplete(new TopicPartitionOperationKey(tp0)))
    val ranges = result.get(10, TimeUnit.SECONDS)
    assertSame(local1, ranges(tip1))
    ranges
  }

  @Test
  def completionPatchesResolvedSizesAndDeks(): Unit = {
    watch(30000)
    // Both futures are done before checkAndComplete, so the operation can complete and patch the
    // range.
    txnSize.complete(42L)
    dek.complete(new ResolvedDekInfo(ByteBuffer.wrap(Array[Byte](1, 2, 3)), "tenant-1", "tenants/tenant-1"))
    val ranges = completeAndCheck()(tip0)
    assertNull(ranges.error())
    // This matches the 10 that partition 0's local ranges were built with.
    assertEquals(10, ranges.firstUntieredOffset())
    val range = ranges.tieredRanges().get(0)
    assertEquals(42L, range.abortedTransactionIndex().get().endPosition())
    assertEquals(ByteBuffer.wrap(Array[Byte](1, 2, 3)), range.dataSegment().encryptedDek())
    assertEquals("tenant-1", range.dataSegment().tenantId())
    assertEquals("key-0", range.dataSegment().keySha())
    // The offset index needed no resolving, so the same object is kept.
    assertSame(offsetIndex, range.offsetIndex())
  }

  @Test
  def partitionErrorWins(): Unit = {
    watch(30000)
    val error = new IOException("index fetch failed")
    // The transaction index future fails while the DEK future succeeds. The partition's error must
    // be that exact IOException, not a wrapper.
    txnSize.completeExceptionally(error)
    dek.complete(new ResolvedDekInfo(ByteBuffer.allocate(1), "tenant-1", "tenants/tenant-1"))
    assertSame(error, completeAndCheck()(tip0).error())
  }

  @Test
  def expiryGivesTimeoutAndCancelsPendingWork(): Unit = {
    // Only txnSize is completed and checkAndComplete is never called, so the result appears only
    // once the 50 ms delay has passed.
    watch(50)
    txnSize.complete(42L)
    val ranges = result.get(10, TimeUnit.SECONDS)
    assertTrue(ranges(tip0).error().isInstanceOf[TimeoutException])
    assertSame(local1, ranges(tip1))
    // dek was never completed. Expiry cancels it, so get throws CancellationException instead of
    // waiting.
    assertThrows(classOf[CancellationException], () => dek.get(10, TimeUnit.SECONDS))
  }
}
