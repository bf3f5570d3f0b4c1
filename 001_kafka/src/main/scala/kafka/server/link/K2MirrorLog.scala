package kafka.server.link

import io.confluent.k2.kafka.K2PartitionToken.Token
import io.confluent.k2.kafka.K2PartitionToken
import io.confluent.k2.kafka.link.K2PartitionMetadata
import io.confluent.k2.kafka.link.LeaderEpochIndex
import io.confluent.kafka.common.StorageClass
import io.confluent.kafka.storage.log.FollowerLog
import kafka.utils.Logging
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.TopicIdPartition
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.errors.NotLeaderOrFollowerException
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.server.common.OffsetAndEpoch

import java.time.Duration
import java.util
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit

/**
 * A K2-backed follower log for a mirror topic partition. The mirror log keeps local state for the mirror
 * (start and end offsets, writer token, leader epoch index) and uses the [[K2ClusterLinkReplicaManager]]
 * for metadata requests and updates in K2.
 *
 * The [[pendingSourceEpoch]] tracks the latest source topic epoch for which a leader epoch bump is in progress.
 *
 * @param topicPartition the mirror topic partition
 * @param linkId the linkId from cluster link metadata
 * @param linkConfig mirror link specific configuration if provided
 * @param replicaManager K2 replica manager including links metadata
 */
class K2MirrorLog(val topicPartition: TopicPartition,
                  val topicId: util.Optional[Uuid],
                  val storageClass: StorageClass,
                  val linkId: Uuid,
                  val linkConfig: Option[ClusterLinkConfig],
                  blockDuration: Option[Duration],
                  replicaManager: K2ClusterLinkReplicaManager) extends FollowerLog with Logging {

  logIdent = s"[K2MirrorLog $topicPartition] "

  /**
   * Construction fails when the topic ID is absent.
   */
  private[link] val topicIdPartition = new TopicIdPartition(topicId.orElseThrow(
    () => new IllegalStateException("Topic ID not known for " + topicPartition)), topicPartition)

  @volatile private var endOffset = 0L
  @volatile private var startOffset = 0L
  @volatile private var writerToken: Option[Token] = None
  @volatile private var pendingTruncateFromStartOffset: Option[Long] = None
  @volatile var leaderEpochIndex: LeaderEpochIndex = LeaderEpochIndex.UNDEFINED_EPOCH_INDEX
  /**
   * Starts completed so the first initialization passes the isDone check.
   */
  @volatile private[link] var pendingFuture: CompletableFuture[Void] = CompletableFuture.completedFuture(null)
  @volatile private[link] var pendingAppend: Option[PendingMirrorAppend] = None
  @volatile private var _initialized: Boolean = false
  @volatile private var _isActive: Boolean = true
  /**
   * -1 lets the first call with any epoch of 0 or more go through.
   */
  @volatile private var pendingSourceEpoch: Int = -1

  override def logStartOffset(): Long = startOffset

  /**
   * If a truncation from start is pending beyond the current end offset, the pending start offset
   * is reported as the end offset.
   */
  override def logEndOffset(): Long = pendingTruncateFromStartOffset match {
    // With endOffset 100 and a pending truncation to 150, this reports 150 before initialization
    // completes.
    case Some(newStartOffset) if newStartOffset > endOffset => newStartOffset
    case _ => endOffset
  }

  /**
   * No separate committed offset is tracked, so the high watermark always equals the log end
   * offset.
   */
  override def highWatermark(): Long = logEndOffset

  override def latestEpoch(): util.Optional[Integer] = leaderEpochIndex.latestEntry().map(_.epoch())

  /**
   * Get the last offset for the given leader epoch. For the latest epoch or newer, the end offset is the
   * [[logEndOffset]]. Older epochs are looked up in the leader epoch index if it is valid.
   *
   * @param leaderEpoch the epoch to lookup
   * @return the end offset and epoch, or an empty result if there is no latest epoch
   * @throws IllegalStateException if the mirror log is not initialized, or if an older epoch is requested
   *                               and the leader epoch index is not valid.
   */
  override def endOffsetForEpoch(leaderEpoch: Int): util.Optional[OffsetAndEpoch] = {
    // Older epochs come from the index that initialization loads, so this throws instead of
    // blocking to load it.
    if (!_initialized) {
      throw new IllegalStateException(s"Cannot get end offset for epoch for partition $topicPartition without blocking at this time")
    }
    if (latestEpoch.isEmpty)
      return util.Optional.empty()

    // Any epoch at or above the latest ends at the current log end offset, e.g. request 7 with
    // latest 5 gives (logEndOffset, 5).
    if (leaderEpoch >= latestEpoch.get) {
      latestEpoch.map(epoch => new OffsetAndEpoch(logEndOffset, epoch))
    } else if (leaderEpochIndex.isValid) {
      util.Optional.of(leaderEpochIndex.endOffsetFor(leaderEpoch, logEndOffset))
    } else {
      throw new IllegalStateException(s"Cannot get end offset for older epoch $leaderEpoch for partition " +
        s"$topicPartition without blocking since latest epoch is $latestEpoch")
    }
  }

  /**
   * Truncating the log below the current end offset is not supported: an error is logged and an exception
   * is thrown. Truncation above the end offset is ignored.
   *
   * @param targetOffset the offset to truncate to
   * @return true if the target offset equals the end offset, false if the truncation was ignored
   */
  override def truncateTo(targetOffset: Long): Boolean = {
    if (!_initialized) {
      throw new IllegalStateException(s"K2 mirror log for ${topicPartition} has not been initialized")
    }

    // Only the current end offset is accepted. Anything lower throws, and anything higher is
    // logged and ignored.
    if (targetOffset < endOffset) {
      val errorMessage = s"Truncation from $endOffset to $targetOffset is not supported for K2 mirror log."
      error(errorMessage)
      throw new IllegalStateException(errorMessage)
    } else if (targetOffset > endOffset) {
      warn(s"Ignoring truncation of $topicPartition from $endOffset to offset $targetOffset.")
      false
    } else {
      true
    }
  }

  override def truncateMirrorTo(targetOffset: Long): Boolean = {
    truncateTo(targetOffset)
  }

  override def truncateFullyAndStartAt(newOffset: Long): Unit = {
    // A target at or below the current end offset is a no-op.
    if (newOffset > endOffset) {
      if (!this._initialized) {
        // Defer truncation for uninitialized mirrors, it is completed during initialization.
        pendingTruncateFromStartOffset = Some(newOffset)
      } else {
        // setPendingFuture throws if a previous operation has not finished.
        setPendingFuture(replicaManager.truncateFullyAndStartAt(this, endOffset, newOffset))
      }
    }
  }

  /**
   * Fetching waits for both initialization and any pending truncation.
   */
  override def isReadyForFetch(): Boolean = initialized && pendingFuture.isDone

  override def close(): Unit = {
    // Marked inactive first so that initialization stages already queued fail at ensureActive
    // instead of updating state.
    this._isActive = false
    pendingSourceEpoch = -1
    pendingAppend.foreach(_.appendFuture.cancel(true))
    pendingAppend = None
    pendingFuture.cancel(true)
  }

  /**
   * Create a new mirror log for the same partition, carrying over any pending truncation, and close this one.
   * @return a new mirror log to replace the closed one.
   */
  def closeAndRecreate(): K2MirrorLog = {
    val newMirrorLog = new K2MirrorLog(
      topicPartition,
      topicId,
      storageClass,
      linkId,
      linkConfig,
      blockDuration,
      replicaManager)

    // Copied before close so the deferred truncation survives; the new log starts uninitialized
    // and applies it during initialization.
    newMirrorLog.pendingTruncateFromStartOffset = pendingTruncateFromStartOffset
    close()
    newMirrorLog
  }

  /**
   * @throws NotLeaderOrFollowerException if the mirror log has been closed
   */
  def ensureActive(): Unit = {
    if (!_isActive)
      throw new NotLeaderOrFollowerException("K2 mirror log for partition "
        + topicPartition + " is no longer active")
  }

  def initialized: Boolean = _initialized

  def writerTokenOrException: Token = {
    writerToken.getOrElse(throw new IllegalStateException("Writer token not initialized"))
  }

  /**
   * @param endOffset the new end offset to be updated to
   */
  def updateLogEndOffset(endOffset: Long): Unit = {
    this.endOffset = endOffset
    trace(s"After updateLogEndOffset($endOffset), $metadataToString")
  }

  def updateLogStartOffset(startOffset: Long): Unit = {
    this.startOffset = startOffset
    trace(s"After updateLogStartOffset($startOffset), $metadataToString")
  }

  /**
   * Process a source topic epoch from a fetcher thread. If the epoch is not newer than the pending one, the
   * callback is completed immediately. Otherwise the leader epoch is bumped asynchronously on the replica
   * manager's executor, initializing the mirror log first if needed, and the callback gets the result.
   *
   * @param newEpoch the new source topic epoch discovered by the fetcher
   * @param callback the callback to notify the remote fetcher with a result
   */
  def maybeBumpLeaderEpochToSourceEpoch(newEpoch: Int, callback: Errors => Unit): Unit = {
    debug(s"Processing source epoch $newEpoch currentEpoch=${currentLeaderEpoch} " +
      s"pendingSourceEpoch=$pendingSourceEpoch")

    // Calls for an epoch already pending are answered here without another submit: the same epoch
    // gets NONE and an older one is fenced. For example, with epoch 5 pending, 5 gets NONE and 4
    // gets FENCED_LEADER_EPOCH.
    // Set before the task is submitted so that concurrent calls for the same epoch see it and do
    // not queue a second bump.
    val pending = this.synchronized {
      val current = pendingSourceEpoch
      if (newEpoch > current)
        pendingSourceEpoch = newEpoch
      current
    }
    if (newEpoch <= pending) {
      debug(s"Skipping epoch bump to $newEpoch, already pending bump to $pending")
      callback(if (newEpoch == pending) Errors.NONE else Errors.FENCED_LEADER_EPOCH)
      return
    }

    replicaManager.executor().submit(() => {
      val currentEpoch = currentLeaderEpoch

      def callbackAndReset(error: Errors): Unit = {
        resetPendingSourceEpoch(newEpoch)
        callback(error)
      }

      def handleResult(t: Throwable): Void = {
        resetPendingSourceEpoch(newEpoch)
        if (t != null) {
          info(s"Failed to update leader epoch to $newEpoch, current leader epoch is $currentLeaderEpoch", t)
          callback(Errors.forException(t))
        } else {
          debug(s"Updated leader epoch, current local leader epoch is $currentLeaderEpoch, source epoch is $newEpoch")
          callback(Errors.NONE)
        }
        null
      }

      try {
        if (!_isActive) {
          callbackAndReset(Errors.NOT_LEADER_OR_FOLLOWER)
        } else if (newEpoch <= currentEpoch) {
          debug(s"Not updating leader epoch to $newEpoch since the current epoch is $currentEpoch")
          callbackAndReset(if (newEpoch == currentEpoch) Errors.NONE else Errors.FENCED_LEADER_EPOCH)
        } else if (initialized) {
          debug(s"Mirror log has been initialized, bumping epoch from $currentEpoch to $newEpoch")
          // A negative current epoch is passed to K2 as 0.
          val leaderEpochToken = if (currentEpoch < 0) 0 else currentEpoch
          val future = replicaManager.maybeBumpK2LeaderEpochToSourceEpoch(this, newEpoch, leaderEpochToken)
          // The bump future is not stored as pendingFuture, so it does not hold back
          // isReadyForFetch.
          future.handle[Void]((_, t) => handleResult(t))
        } else {
          debug(s"Mirror log has not been initialized yet, initializing and bumping epoch from $currentEpoch to $newEpoch")
          // Initialization bumps the leader epoch to the source topic epoch.
          initialize(Some(newEpoch)) match {
            case Some(future) =>
              // Assigned directly rather than through setPendingFuture: initialize returns a
              // future only when the previous one is done, and this avoids blocking the executor
              // thread for blockDuration.
              pendingFuture = future.handle[Void]((_, t) => handleResult(t)).toCompletableFuture
            case None =>
              // Initialization is already in progress, return an error so that the client retries.
              debug(s"Mirror initialization is in progress, returning error to retry epoch bump later")
              callbackAndReset(if (newEpoch == currentEpoch) Errors.NONE else Errors.OPERATION_NOT_ATTEMPTED)
          }
        }
      } catch {
        // This also covers ensureActive failing inside initialize, so the callback still runs and
        // the pending epoch is still reset.
        case throwable: Throwable =>
          warn(s"Failed to change leader epoch from $currentLeaderEpoch to $newEpoch", throwable)
          callbackAndReset(Errors.forException(throwable))
      }
    }, null)
  }

  def markInitialized(): Unit = {
    debug(s"K2 Mirror log has been initialized on broker ${replicaManager.brokerConfig.brokerId}, $metadataToString")
    _initialized = true
  }

  def markUninitialized(): Unit = {
    debug(s"K2 Mirror log will be reinitialized due to conflicting offsets")
    _initialized = false
    writerToken = None
    // A cancelled future counts as done, so the next initialize call can proceed.
    if (pendingFuture.cancel(true))
      debug(s"Pending future was cancelled for reinitialization")
    pendingAppend = None
  }

  /**
   * Start initialization of the mirror log if it is not initialized and no request is pending, and
   * set the initialization future as the pending future.
   */
  def maybeInitialize(): Unit = {
    initialize(None).foreach(setPendingFuture(_))
  }

  /**
   * Lookup the status of the mirror from K2 to initialize local state: refresh the metadata, update the
   * writer token if needed, initialize or bump the leader epoch, complete any pending truncation from start
   * and update the end offset.
   *
   * @param newEpoch Optional source topic epoch to use as the leader epoch when initializing
   * @return a future that completes when initialization has completed successfully or exceptionally, or none if
   *         the mirror log is already initialized or a pending future is not done yet.
   */
  private def initialize(newEpoch: Option[Int]): Option[CompletionStage[Void]] = {
    ensureActive()

    // Returning None here prevents two concurrent initializations and protects a pending
    // truncation or epoch bump from being overwritten.
    if (!_initialized && pendingFuture.isDone) {
      debug(s"Initializing K2 mirror log $topicPartition")

      val future = replicaManager.refreshK2LogMetadata(this)
        .thenComposeAsync((metadata: K2PartitionMetadata) => {
          ensureActive()
          // Reuse the current writer token if it matches the mirror writer token in K2.
          if (!metadata.mirrorWriterToken.isEmpty && writerToken.map(_.value).contains(metadata.mirrorWriterToken.get)) {
            debug(s"Continuing to use writer token ${writerToken} on broker ${replicaManager.brokerConfig.brokerId}")
            CompletableFuture.completedStage(metadata)
          } else {
            replicaManager.updateWriterToken(topicIdPartition, storageClass, metadata.tokens)
              .thenApplyAsync((token: Long) => {
                ensureActive()
                debug(s"Updated writer token to $token on broker ${replicaManager.brokerConfig.brokerId}")
                writerToken = Option(K2PartitionToken.mirrorWriterToken(token))
                // The metadata's token map is copied rather than changed, and the new writer token
                // replaces the "cl.writer" entry in the copy.
                val newTokens = new util.HashMap[String, java.lang.Long](metadata.tokens)
                newTokens.put("cl.writer", token)
                new K2PartitionMetadata(metadata.start, metadata.stop, newTokens)
              }, replicaManager.executor)
          }
        }, replicaManager.executor)
        .thenComposeAsync((metadata: K2PartitionMetadata) => {
          ensureActive()
          val leaderEpochToken = metadata.leaderEpoch
          val epochFuture = newEpoch match {
            case Some(newSourceTopicEpoch) => replicaManager.maybeBumpK2LeaderEpochToSourceEpoch(this, newSourceTopicEpoch, leaderEpochToken)
            case None => replicaManager.initializeLeaderEpochForMirror(this, leaderEpochToken, metadata.stop)
          }
          epochFuture.thenApply(_ => metadata)
        }, replicaManager.executor)
        .thenComposeAsync((metadata: K2PartitionMetadata) => {
          ensureActive()
          pendingTruncateFromStartOffset match {
            // A pending start offset at or below K2's end offset is dropped, and the end offset is
            // taken from K2 instead.
            case Some(newStartOffset) if newStartOffset > metadata.stop =>
              // Complete the deferred truncation from start to newStartOffset.
              debug(s"Refreshed offsets for $topicPartition, truncating from start to $newStartOffset, " +
                s"log end offset is ${metadata.stop}")
              replicaManager.truncateFullyAndStartAt(this, metadata.stop, newStartOffset)
            case _ =>
              trace(s"Refreshed offsets for $topicPartition, log end offset is ${metadata.stop}")
              updateLogEndOffset(metadata.stop)
              CompletableFuture.completedStage[Void](null)
          }
      }, replicaManager.executor)
        .thenApply[Void] { _ =>
          ensureActive()
          // Cleared only after every stage succeeds, so a failed initialization keeps the deferred
          // truncation for the next attempt.
          pendingTruncateFromStartOffset = None
          markInitialized()
          null
        }
        .exceptionally { e =>
          if (_isActive)
            warn(s"Failed to initialize K2 mirror log", e)
          else
            debug(s"K2 mirror log not initialized because it is no longer active")
          // Rethrown so the returned future stays exceptional and callers see the failure.
          throw e
        }
      Some(future)
    } else {
      None
    }
  }

  /**
   * Update the leader epoch index unless it would reduce the current leader epoch.
   *
   * @param newEpochIndex the new epoch index to be updated to
   */
  def setLeaderEpochIndex(newEpochIndex: LeaderEpochIndex): Unit = {
    // An index at the same epoch replaces the current one; only a lower epoch is rejected.
    if (currentLeaderEpoch <= newEpochIndex.currentLeaderEpoch) {
      leaderEpochIndex = newEpochIndex
      debug(s"Updated leader epoch: $newEpochIndex")
    } else {
      warn(s"K2 mirror log is currently at leader epoch $currentLeaderEpoch, ignoring update request to reduce to ${newEpochIndex.currentLeaderEpoch}")
    }
  }

  def setPendingFuture(future: CompletionStage[Void]): Unit = {
    // Overwriting a pending future that is not done is not allowed. If a block duration is set,
    // wait for the new future for up to that duration.
    if (pendingFuture.isDone) {
      pendingFuture = future.toCompletableFuture
      // The future is stored before waiting, so if get times out or fails, the exception reaches
      // the caller and the future is still pending.
      blockDuration.foreach(duration =>
        pendingFuture.get(duration.toMillis, TimeUnit.MILLISECONDS)
      )
    } else {
      throw new IllegalStateException(s"Attempting to overwrite pending future $pendingFuture")
    }
  }

  def currentLeaderEpoch: Int = {
    if (replicaManager.brokerConfig.k2LeaderEpochEnabled)
      leaderEpochIndex.currentLeaderEpoch()
    else
      // With this setting off, the current epoch is always 0, whatever the index holds.
      0 // do not use source epoch when leader epoch fixing is turned off
  }

  /**
   * Records the source epoch as processed, but only if the processed epoch is the same as the
   * pending value in the mirror log. The pending source epoch may have been updated while
   * the leader epoch update was being processed.
   *
   * @param epoch the source epoch that was processed
   */
  private def resetPendingSourceEpoch(epoch: Int): Unit = {
    // A newer epoch may have been recorded while this one was processed. It is kept pending so its
    // own task resets it. Resetting to the current leader epoch lets later calls at or below that
    // epoch be answered without a submit.
    this.synchronized {
      if (pendingSourceEpoch == epoch)
        pendingSourceEpoch = currentLeaderEpoch
    }
  }

  private def metadataToString: String = {
    s"start=$startOffset, end=$endOffset, currentLeaderEpoch=$currentLeaderEpoch, " +
      s"writerToken=${writerToken.map(_.value)}"
  }
}
