/*
 * Runs one cluster-link fetcher as a state machine on a shared thread rather than on a thread of
 * its own. Each doWork pass moves fetcherState through K2 initialization, truncation,
 * recovery-offset checkpointing, fetching, tier-state transitions, list-offsets and two
 * truncation-validation steps. Requests go out through the async leader endpoint and asyncSender.
 * When a request is left pending, the state becomes an Awaiting* value, and the response callbacks
 * (through onAsyncResponse) move it on to the next Maybe* step. fetcherState is changed only by
 * updateFetcherState, under partitionMapLock. Callbacks drop results for partitions whose state
 * object changed after the request was sent. Shutdown is handed over through a latch that doWork
 * or releaseShutdownLatch counts down and awaitShutdown waits on.
 */
package kafka.server.link

import io.confluent.kafka.server.ClusterLinkReplicaState.{FETCHING_EARLIEST_OFFSET, FETCHING_LATEST_OFFSET, ValidatingTruncation, WAITING}
import kafka.server.{AsyncSend, FailedPartitions, FetcherPool, KafkaConfig, PausedPartitions}
import kafka.server.link.ClusterLinkFetcherThread._
import kafka.utils.CoreUtils
import org.apache.kafka.common.message.ListOffsetsResponseData.ListOffsetsPartitionResponse
import org.apache.kafka.common.{IsolationLevel, TopicPartition, Uuid}
import org.apache.kafka.common.errors._
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.{FetchRequest, ListOffsetsRequest}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.utils.internals.{ExponentialBackoff, LogContext}
import org.apache.kafka.server.common.{MetadataVersion, OffsetAndEpoch}
import kafka.server.OffsetTruncationState
import org.apache.kafka.server.network.BrokerEndPoint
import org.apache.kafka.server.quota.ReplicaQuota
import org.apache.kafka.server.util.ShutdownableThread
import org.apache.kafka.storage.log.metrics.BrokerTopicStats

import java.io.IOException
import java.util.Optional
import java.util.concurrent.{CompletableFuture, CountDownLatch}
import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters.{RichOption, RichOptional}

class ClusterLinkFetcherWithSharedThread(val name: String,
                                         linkId: Uuid,
                                         fetcherId: Int,
                                         fetcherPool: FetcherPool,
                                         clientId: String,
                                         sourceBroker: BrokerEndPoint,
                                         sharedThread: ClusterLinkSharedFetcherThread,
                                         asyncSender: AsyncSend,
                                         asyncLeader: ClusterLinkAsyncLeaderEndPoint,
                                         brokerConfig: KafkaConfig,
                                         clusterLinkConfig: ClusterLinkConfig,
                                         clusterLinkMetadata: ClusterLinkMetadata,
                                         fetcherManager: ClusterLinkFetcherManager,
                                         val failedPartitions: FailedPartitions,
                                         pausedPartitions: PausedPartitions,
                                         exponentialBackoff: ExponentialBackoff,
                                         replicaMgr: ClusterLinkReplicaManager,
                                         quota: ReplicaQuota,
                                         clusterLinkMetrics: ClusterLinkMetrics,
                                         time: Time,
                                         fetchResponseAllocator: ClusterLinkFetchResponseAllocator,
                                         override private[link] val clusterLinkClient: ClusterLinkNetworkClient,
                                         logContext: LogContext,
                                         tenant: Option[String],
                                         metadataVersionSupplier: () => MetadataVersion)
  extends ClusterLinkFetcher(
    name,
    fetcherId,
    fetcherPool,
    asyncLeader,
    brokerConfig,
    clusterLinkConfig,
    clusterLinkMetadata,
    fetcherManager,
    failedPartitions,
    pausedPartitions,
    exponentialBackoff,
    replicaMgr,
    quota,
    clusterLinkMetrics,
    time,
    fetchResponseAllocator,
    clusterLinkClient,
    Some(logContext),
    tenant,
    metadataVersionSupplier
  ) {

  override val brokerTopicStats: BrokerTopicStats = replicaMgr.brokerTopicStats

  /**
   * No dedicated thread: the work runs on sharedThread, which is set as fetcherThread below.
   */
  override val dedicatedThread: Option[ShutdownableThread] = None

  /**
   * Counted down by onShutdown; awaitShutdown blocks on it before removing this fetcher from the
   * shared thread's pool.
   */
  private val shutdownLatch = new CountDownLatch(1)

  /**
   * Where each cycle starts and where it restarts after exceptions, failed awaited responses, an
   * expired AwaitingPartitions deadline, or an epoch-validation step that had nothing to send.
   */
  protected val initialFetcherState = if (brokerConfig.clusterLinkK2Enable) {
    MaybeInitializeK2
  } else {
    MaybeTruncate
  }

  /**
   * Volatile because it is read without the lock (isBlocked, appendState, the step checks in
   * doWork), while every write goes through updateFetcherState under partitionMapLock.
   */
  @volatile protected var fetcherState: FetcherState = initialFetcherState

  /**
   * Filled by truncateValidatedPartition while it holds partitionMapLock, and drained by
   * maybeCheckpointRecoveryOffsets during the next checkpoint step.
   */
  private[link] val checkpointingPartitions: scala.collection.mutable.Buffer[TopicPartition] = scala.collection.mutable.Buffer.empty

  fetcherThread = sharedThread

  /**
   * Each step sets the next state itself, so several steps can run in one pass. For example,
   * MaybeCheckpointRecoveryOffsets leads to MaybeFetch, then MaybeTransitionTierStates, then
   * MaybeListOffsets when nothing is left pending. A step that leaves a request pending sets an
   * Awaiting* state, and no later check in the pass matches it.
   */
  override def doWork(): Unit = {
    val now = time.milliseconds()
    updateFetcherState {
      // A backoff that has expired restarts the cycle. For example, waitForReadyPartitions(500) at
      // time 1000 sets deadline 1500, and the first pass with now >= 1500 returns to
      // initialFetcherState.
      case AwaitingPartitions(deadlineMs) if deadlineMs <= now => Some(initialFetcherState)
      // An append that finished, possibly completed from another thread, has the callback it was
      // created with in processFetchRequest run here on the shared thread.
      case appendState: AwaitingAppend if appendState.appendComplete =>
        appendState.runCallback()
        None
      case _ => None
    }

    if (shutdownInitiated) {
      // updateFetcherState returns false once the state is already FetcherShutdown, so only the
      // pass that makes the transition runs onShutdown.
      if (updateFetcherState(state => if (state != FetcherShutdown) Some(FetcherShutdown) else None))
        onShutdown()
    } else {
      try {

        // While the fetcher is blocked no step runs, but a queued request is still sent below.
        if (!isBlocked) {

          //handle re-init
          if (fetcherState == MaybeInitializeK2) {
            maybeInitializeK2MirrorLogs()
          }

          //handle truncate
          if (fetcherState == MaybeTruncate) {
            maybeTruncate()
          }

          if (fetcherState == MaybeCheckpointRecoveryOffsets) {
            maybeCheckpointRecoveryOffsets()
          }

          //handle fetch
          if (fetcherState == MaybeFetch) {
            maybeFetch()
          }

          if (fetcherState == MaybeTransitionTierStates) {
            maybeTransitionTierStates()
          }

          // Also runs during an AwaitingPartitions backoff, so waiting partitions keep getting
          // list-offsets requests while fetching is paused.
          if (fetcherState == MaybeListOffsets || fetcherState.isInstanceOf[AwaitingPartitions]) {
            maybeListOffsets()
          }

          if (fetcherState == MaybeValidateSourceTopicIdBeforeTruncation) {
            maybeValidateSourceTopicIdBeforeTruncation()
          }

          if (fetcherState == MaybeValidateSourceEpochBeforeTruncation) {
            maybeValidateSourceEpochBeforeTruncation()
          }

          completeDelayedFetchRequests()
        }

        // Runs whether or not the fetcher is blocked, so a request queued by a step above goes out
        // in the same pass.
        asyncSender.maybeSendPendingRequest()
      } catch {
        // Network-type failures are logged as warnings and anything else as an error. Both drop
        // the step in progress and restart from initialFetcherState.
        case e@(_: NetworkException | _: DisconnectException | _: IOException | _: TimeoutException) =>
          warn("Network exception in fetcher thread", e)
          updateFetcherState(_ => Some(initialFetcherState))
        case e: Throwable =>
          error("Unexpected exception in fetcher thread", e)
          updateFetcherState(_ => Some(initialFetcherState))
      }
    }
  }

  /**
   * K2 initialization is done only when enabled, and the state always moves on to MaybeTruncate,
   * even if the super call queued a request.
   */
  override protected def maybeInitializeK2MirrorLogs(): Unit = {
    if (brokerConfig.clusterLinkK2Enable) {
      super.maybeInitializeK2MirrorLogs()
    }
    updateFetcherState(_ => Some(MaybeTruncate))
  }

  /**
   * Returns an empty buffer because the truncation results arrive later through the async
   * callbacks. If a request is pending, the state waits in AwaitingTruncateOffsetResponse until
   * onAsyncResponse moves it to MaybeCheckpointRecoveryOffsets.
   */
  override protected def maybeTruncate(): ArrayBuffer[TopicPartition] = {
    super.maybeTruncate()
    updateFetcherState {
      case MaybeTruncate if asyncSender.hasPendingRequest => Some(AwaitingTruncateOffsetResponse)
      case MaybeTruncate => Some(MaybeCheckpointRecoveryOffsets)
      case _ => None
    }
    ArrayBuffer.empty
  }

  /**
   * The list is cleared whether or not replicaMgr allows a checkpoint, so these partitions are not
   * checkpointed on a later pass. The state then always moves on to MaybeFetch.
   */
  private def maybeCheckpointRecoveryOffsets(): Unit = {
    if (checkpointingPartitions.nonEmpty) {
      if (replicaMgr.shouldCheckpointRecoveryOffsets())
        checkpointRecoveryOffsets(checkpointingPartitions.toSeq)
      checkpointingPartitions.clear()
    }
    updateFetcherState(_ => Some(MaybeFetch))
  }


  /**
   * An AwaitingPartitions backoff set during the fetch step (see waitForReadyPartitions) is kept.
   * Otherwise a pending fetch waits in AwaitingFetchResponse, and with nothing sent the cycle goes
   * on to tier-state transitions.
   */
  override protected def maybeFetch(): Unit = {
    super.maybeFetch()
    updateFetcherState {
      case AwaitingPartitions(_) => None
      case _ if asyncSender.hasPendingRequest => Some(AwaitingFetchResponse)
      case _ => Some(MaybeTransitionTierStates)
    }
  }

  /**
   * Always continues to MaybeListOffsets once the super step returns.
   */
  override protected def maybeTransitionTierStates(): Unit = {
    super.maybeTransitionTierStates()
    updateFetcherState(_ => Some(MaybeListOffsets))
  }

  override protected def truncateToEpochEndOffsets(latestEpochsForPartitions: collection.Map[TopicPartition, EpochData]): Unit = {
    // Captures each partition's state object at send time; matchingPartitions later compares it by
    // reference against the current one.
    val truncatingPartitions = latestEpochsForPartitions.keySet.map(tp =>
      tp -> partitionStates.stateValue(tp)).toMap
    super.leader.asInstanceOf[ClusterLinkAsyncLeaderEndPoint].asyncFetchEpochEndOffsets(
      latestEpochsForPartitions.asJava,
      responseData => CoreUtils.inLock(partitionMapLock) {
        // Moves AwaitingTruncateOffsetResponse to MaybeCheckpointRecoveryOffsets before the
        // partitions are truncated.
        onAsyncResponse(requestSuccessful = true)
        val filteredPartitions = matchingPartitions(latestEpochsForPartitions, truncatingPartitions)
        // Only offsets for partitions that are unchanged and not failed are passed on to
        // truncation.
        val filteredOffsets = responseData.asScala.filter(x => filteredPartitions.contains(x._1))
        truncateToEpochEndOffsets(filteredPartitions, filteredOffsets)
      },
      t => CoreUtils.inLock(partitionMapLock) {
        handleAsyncRequestException(t, s"Failed to fetch epoch end offsets for ${matchingPartitions(latestEpochsForPartitions, truncatingPartitions).keySet}")
      }
    )
  }

  /**
   * Fetch offset -1, lag 0 and zero failed attempts mark the partition for maybeListOffsets, which
   * picks up FETCHING_LATEST_OFFSET partitions and resolves their real offset.
   */
  override def fetchOffsetAndTruncate(topicPartition: TopicPartition,
                                      topicId: Option[Uuid],
                                      currentLeaderEpoch: Int,
                                      replicationSessionId: Option[Long]): PartitionFetchState = {
    // Defers truncation to the list-offsets step by moving the partition to FETCHING_LATEST_OFFSET.
    new PartitionFetchState(topicId.toJava, -1, Optional.of(0L), currentLeaderEpoch, FETCHING_LATEST_OFFSET,
      latestEpoch(topicPartition), replicationSessionId.map(x => Long.box(x)).toJava, 0)
  }

  /**
   * Returns false while validations are pending, so the caller does not truncate yet. The
   * partition keeps its offsets but takes the validating state, and the fetcher is steered to the
   * topic-id validation step. Returning true lets truncation go ahead.
   */
  override def handleTruncationValidation(tp: TopicPartition, validatingState: ValidatingTruncation): Boolean = {
    CoreUtils.inLock(partitionMapLock) {
      if (validatingState.hasValidationsPending) {
        debug(s"Truncation validation pending for $tp, will be performed later using non-blocking I/O")
        updatePartitionState(tp, oldState => new PartitionFetchState(oldState.topicId, oldState.fetchOffset,
          oldState.lag, oldState.currentLeaderEpoch, validatingState, oldState.lastFetchedEpoch,
          oldState.replicationSessionId, oldState.failedAttempts))
        updateFetcherState(_ => Some(MaybeValidateSourceTopicIdBeforeTruncation))
        false
      } else {
        debug(s"Truncation validation completed for $tp")
        true
      }
    }
  }

  /**
   * Only when the super truncation succeeds is the partition queued for checkpointing, its lag
   * reset, and the partition moved to FETCHING at the truncation offset with failed attempts reset
   * to 0. Otherwise it is left untouched and false is returned.
   */
  override def truncateValidatedPartition(tp: TopicPartition, offsetTruncationState: OffsetTruncationState): Boolean = {
    CoreUtils.inLock(partitionMapLock) {
      if (super.truncateValidatedPartition(tp, offsetTruncationState)) {
        // Enqueue checkpointing of recovery offsets, actual write is performed in maybeCheckpointRecoveryOffsets.
        checkpointingPartitions += tp

        // Reset lag and resume fetching from the truncation offset.
        updateFetcherLagStats(tp, 0)
        updatePartitionState(tp, fetchState => new PartitionFetchState(fetchState.topicId, offsetTruncationState.offset,
          Optional.of(0L), fetchState.currentLeaderEpoch, ReplicaState.FETCHING, latestEpoch(tp), fetchState.replicationSessionId, 0))
        true
      } else {
        false
      }
    }
  }

  /**
   * Validates source topic ids of truncating partitions using topic metadata from the source cluster.
   */
  private def maybeValidateSourceTopicIdBeforeTruncation(): Unit = {
    // Only partitions whose validating state still carries a topic-id check take part in this
    // step.
    val validatingPartitionStates = fetchPartitionsInStates { state =>
      state.isInstanceOf[ValidatingTruncation]
    }
    val partitions = validatingPartitionStates.map { case (tp, partitionState) =>
      tp -> partitionState.state.asInstanceOf[ValidatingTruncation]
    }.filter(_._2.processTopicIdResponse.isPresent)

    if (partitions.isEmpty) {
      // Nothing to check, so the cycle goes straight to the epoch step.
      updateFetcherState(_ => Some(MaybeValidateSourceEpochBeforeTruncation))
    } else {
      debug(s"Validate source topic ids before truncation for ${partitions.keySet}")
      super.leader.asInstanceOf[ClusterLinkAsyncLeaderEndPoint].asyncFetchTopicMetadata(
        partitions.keySet.map(_.topic).toSet,
        topicResults => CoreUtils.inLock(partitionMapLock) {
          onAsyncResponse(requestSuccessful = true)
          matchingPartitions(partitions, validatingPartitionStates).foreach { case (tp, partitionState) =>
            // An absent topic-id check counts as passed (orElse(true)).
            validateAndMaybeTruncate(tp, partitionState, () => partitionState.processTopicIdResponse.map(_.apply((topicResults(tp.topic)))).orElse(true))
          }
        },
        t => CoreUtils.inLock(partitionMapLock) {
          val errorPartitions = matchingPartitions(partitions, validatingPartitionStates).keySet
          handleAsyncRequestException(t, s"Failed to validate source topic id for truncating partitions $errorPartitions")
          // Retriable failures are recorded per partition through handlePartitionException; any
          // other failure is rethrown from the callback.
          t match {
            case _: RetriableException => errorPartitions.foreach(tp => handlePartitionException(tp, t))
            case _ => throw t
          }
        }
      )
      // When the request is pending, the step waits until onAsyncResponse moves it to
      // MaybeValidateSourceEpochBeforeTruncation.
      val nextState = if (asyncSender.hasPendingRequest) AwaitingSourceTopicIdBeforeTruncation else MaybeValidateSourceEpochBeforeTruncation
      updateFetcherState(_ => Some(nextState))
    }
  }

  /**
   * Validates source partition epochs of truncating partitions whose topic id validation has completed.
   */
  private def maybeValidateSourceEpochBeforeTruncation(): Unit = {
    val validatingPartitionStates = fetchPartitionsInStates { state =>
      state.isInstanceOf[ValidatingTruncation]
    }
    // Keeps partitions whose topic-id check is done and whose higher-log-epoch check passes or is
    // absent.
    val partitions = validatingPartitionStates.map { case (tp, partitionState) =>
      tp -> partitionState.state.asInstanceOf[ValidatingTruncation]
    }.filter(_._2.processTopicIdResponse.isEmpty)
      .filter(_._2.failOnHigherLogEpoch.map[Boolean](_.get()).orElse(true))

    // Partitions that still need a source epoch lookup are split from those that need only the
    // high-watermark check, which is run at once below.
    val (validatingPartitions, completedPartitions) = partitions.partition(_._2.processSourceEpochResponse.isPresent)

    completedPartitions.foreach { case (tp, partitionState) =>
      validateAndMaybeTruncate(tp, partitionState, () => partitionState.failOnTruncationBelowHwmDisallowed.map[Boolean](_.get()).orElse(true))
    }
    if (validatingPartitions.isEmpty) {
      // With no epoch request to send, the cycle restarts from the beginning.
      updateFetcherState(_ => Some(initialFetcherState))
    } else {
      debug(s"Validate source partition epochs before truncation for ${validatingPartitions.keySet}")
      super.leader.asInstanceOf[ClusterLinkAsyncLeaderEndPoint].asyncFetchEpochEndOffsets(
        validatingPartitions.map { case (tp, state) => tp -> state.sourceEpochValidationData.get() }.asJava,
        epochResults => CoreUtils.inLock(partitionMapLock) {
          onAsyncResponse(requestSuccessful = true)
          matchingPartitions(validatingPartitions, validatingPartitionStates).foreach { case (tp, partitionState) =>
            validateAndMaybeTruncate(tp, partitionState,
              () => partitionState.processSourceEpochResponse.map(_.apply(Optional.of(epochResults.get(tp)))).orElse(true) &&
                partitionState.failOnTruncationBelowHwmDisallowed.map[Boolean](_.get()).orElse(true))
          }
        },
        t => CoreUtils.inLock(partitionMapLock) {
          val errorPartitions = matchingPartitions(validatingPartitions, validatingPartitionStates).keySet
          handleAsyncRequestException(t, s"Failed to validate source epoch for truncating partitions $errorPartitions")
          t match {
            case _: RetriableException => errorPartitions.foreach(tp => handlePartitionException(tp, t))
            case _ => throw t
          }
        }
      )
      // Once the epoch response is handled, onAsyncResponse moves the state to MaybeTruncate; with
      // nothing pending it goes there directly.
      val nextState = if (asyncSender.hasPendingRequest) AwaitingSourceEpochBeforeTruncation else MaybeTruncate
      updateFetcherState(_ => Some(nextState))
    }
  }

  /**
   * Does nothing if the partition was removed, has left ValidatingTruncation, or the fetcher
   * manager cannot find it. validateAction is evaluated before hasValidationsPending is read, and
   * truncation needs both to allow it.
   */
  private def validateAndMaybeTruncate(tp: TopicPartition, validatingState: ValidatingTruncation, validateAction: () => Boolean): Unit = {
    CoreUtils.inLock(partitionMapLock) {
      Option(partitionStates.stateValue(tp)).foreach { currentFetchState =>
        if (currentFetchState.state.isInstanceOf[ValidatingTruncation]) {
          fetcherManager.getPartitionOrError(tp) match {
            case Right(_) =>
              if (validateAction.apply() && !validatingState.hasValidationsPending)
                truncateValidatedPartition(tp, validatingState.truncationState)
            case Left(e) =>
              // Partition not found, ignore and continue
              debug(s"Ignoring topic metadata of truncating partition since partition not found due to $e")
          }
        }
      }
    }
  }

  private def maybeListOffsets(): Unit = {
    // Partitions waiting on a latest or earliest offset are combined with WAITING partitions into
    // one list-offsets request.
    val truncatingPartitions = fetchPartitionsInStates { state =>
      state == FETCHING_LATEST_OFFSET || state == FETCHING_EARLIEST_OFFSET
    }

    val waitingPartitions = fetchWaitingPartitions

    val truncatingAndWaitingPartitions = truncatingPartitions ++ waitingPartitions

    if (truncatingAndWaitingPartitions.nonEmpty) {

      // Maps a partition state to the list-offsets timestamp: LATEST for FETCHING_LATEST_OFFSET
      // and WAITING, EARLIEST for FETCHING_EARLIEST_OFFSET.
      def timestamp(state: PartitionFetchState): Long = {
        state.state match {
          case FETCHING_LATEST_OFFSET | WAITING => ListOffsetsRequest.LATEST_TIMESTAMP
          case FETCHING_EARLIEST_OFFSET => ListOffsetsRequest.EARLIEST_TIMESTAMP
          case _ => Long.MaxValue // this should not happen
        }
      }

      // Truncating partitions send their current leader epoch and waiting partitions send -1. For
      // example, a FETCHING_EARLIEST_OFFSET partition at epoch 5 is requested as (5,
      // EARLIEST_TIMESTAMP).
      val partitions = truncatingPartitions.map { case (tp, state) =>
        tp -> (state.currentLeaderEpoch, timestamp(state))
      } ++ waitingPartitions.keySet.map(_ -> (-1, ListOffsetsRequest.LATEST_TIMESTAMP)).toMap

      super.leader.asInstanceOf[ClusterLinkAsyncLeaderEndPoint].asyncListOffsets(
        partitions,
        responseData => {
          // The lock is held only while partition states are updated; handleSourceOffsets for
          // waiting partitions runs after it is released.
          val (waitingOffsets, numRequireEarliestOffsets) = CoreUtils.inLock(partitionMapLock) {
            onAsyncResponse(requestSuccessful = true)
            val offsetResultsWithoutErrors = processListOffsetsErrors(responseData)
            val (waitingOffsets, truncatingOffsets) = matchingPartitions(offsetResultsWithoutErrors, truncatingAndWaitingPartitions)
              .map { case (tp, listOffsetPartitionResponse) => tp -> (listOffsetPartitionResponse, truncatingAndWaitingPartitions(tp)) }
              .filter { case (tp, (_, state)) =>
                // Keeps a response only if the timestamp requested for the partition matches the
                // one derived from its state captured at send time.
                state != null && timestamp(state) == partitions(tp)._2
              }.partition { case (tp, _) => isWaitingPartition(tp) }

            // Applies each truncating partition's offset and counts how many now need a second
            // lookup of the earliest offset.
            val numRequireEarliestOffsets = truncatingOffsets.count { case (tp, (response, state)) =>
              val newState = handleTruncationOffsets(tp, state, response)
              newState.exists(_.state == FETCHING_EARLIEST_OFFSET)
            }

            (waitingOffsets, numRequireEarliestOffsets)
          }

          if (waitingOffsets.nonEmpty) {
            handleSourceOffsets(waitingOffsets.map(x => x._1 -> x._2._1))
          }

          if (numRequireEarliestOffsets > 0) {
            updateFetcherState {
              case AwaitingListOffsetResponse => Some(MaybeListOffsets)
              case _ => None
            }
          }
        },
        t => CoreUtils.inLock(partitionMapLock) {
          handleAsyncRequestException(t, s"Failed to fetch offsets for truncating or waiting partitions ${matchingPartitions(partitions, truncatingAndWaitingPartitions).keySet}")
        }
      )
    }
    // With nothing pending, only MaybeListOffsets advances, so an AwaitingPartitions backoff is
    // left in place.
    if (asyncSender.hasPendingRequest) {
      updateFetcherState(_ => Some(AwaitingListOffsetResponse))
    } else {
      updateFetcherState {
        case MaybeListOffsets => Some(MaybeValidateSourceTopicIdBeforeTruncation)
        case _ => None
      }
    }
  }

  /**
   * Errored partitions are dropped from the result. Any number of NOT_LEADER_OR_FOLLOWER errors
   * triggers a single metadata update request, and other errors are only logged.
   */
  private[link] def processListOffsetsErrors(offsetResults: collection.Map[TopicPartition, ListOffsetsPartitionResponse]): collection.Map[TopicPartition, ListOffsetsPartitionResponse] = {
    var requestMetadata = false
    val offsetResultsWithoutErrors = offsetResults.filter { case (tp, listOffsetPartitionResponse) =>
      val errors: Errors = Errors.forCode(listOffsetPartitionResponse.errorCode)
      if (errors != Errors.NONE) {
        if (errors == Errors.NOT_LEADER_OR_FOLLOWER) {
          debug(s"Could not fetch offset for $tp due to error: ${Errors.NOT_LEADER_OR_FOLLOWER.toString} and request for source topic metadata")
          requestMetadata = true
        } else {
          warn(s"Could not fetch offset for $tp due to error: ${errors.toString}")
        }
        false
      } else {
        true
      }
    }
    if (requestMetadata) {
      clusterLinkMetadata.requestUpdate()
    }
    offsetResultsWithoutErrors
  }

  private[link] def handleTruncationOffsets(tp: TopicPartition,
                                            state: PartitionFetchState,
                                            response: ListOffsetsPartitionResponse): Option[PartitionFetchState] = {
    val newState = {
      val offsetAndEpoch = new OffsetAndEpoch(response.offset, response.leaderEpoch)
      if (state.state != FETCHING_EARLIEST_OFFSET) {
        maybeTruncateToLatestOffset(tp, state.topicId.toScala, state.currentLeaderEpoch, state.replicationSessionId.toScala.map(Long2long), offsetAndEpoch)
      } else {
        // Rebuilds the source end offset from the stored lag. For example, lag 20 with a local log
        // end offset of 100 gives 120, and no lag gives -1.
        val leaderEndOffset: Long = state.lag.map[Long](x => x + logEndOffset(tp)).orElse(-1L)
        maybeTruncateToEarliestOffset(tp, state.topicId.toScala, state.currentLeaderEpoch, state.replicationSessionId.toScala.map(Long2long), leaderEndOffset, offsetAndEpoch)
      }
    }

    // A failed partition keeps its state, but the computed state is still returned to the caller.
    if (!failedPartitions.contains(tp)) {
      updatePartitionState(tp, _ => newState)
    }
    Some(newState)
  }

  /**
   * Filters out partitions whose state changed since the request was sent or which have failed.
   */
  private def matchingPartitions[T](partitions: collection.Map[TopicPartition, T],
                                    originalStates: collection.Map[TopicPartition, PartitionFetchState]): collection.Map[TopicPartition, T] = {
    // Keeps a partition only if its current state is the very object captured at send time (eq,
    // not equals) and it has not failed. A removed partition (null state) is dropped.
    partitions.filterNot { case (tp, _) =>
      val currentState = partitionStates.stateValue(tp)
      if (currentState != null && (originalStates.get(tp).orNull eq currentState)) {
        if (failedPartitions.contains(tp)) {
          debug(s"Ignoring  async response for partition $tp since partition has failed")
          true
        } else {
          false
        }
      } else {
        debug(s"Ignoring async response for partition $tp since partition state has changed from ${originalStates.get(tp)} to $currentState")
        true
      }
    }
  }

  /**
   * Sends the fetch request asynchronously and processes the response.
   */
  protected[server] override def processFetchRequest(sessionPartitions: java.util.Map[TopicPartition, FetchRequest.PartitionData],
                                fetchRequest: FetchRequest.Builder): Unit = {

    // The buffer is released in the append callback's finally, in the outer catch, or in the
    // failure callback.
    val fetchSize = acquireFetchBuffer()

    // Reads the fetcher state at call time, so it finds the AwaitingAppend set once the response
    // arrives.
    def appendState(): Option[AwaitingAppend] = {
      fetcherState match {
        case append: AwaitingAppend => Some(append)
        case _ => None
      }
    }

    // Records the append outcome on the AwaitingAppend state. With K2 enabled, it also wakes the
    // shared network client.
    def completeAppend(e: Option[Throwable]): Unit = {
      appendState().foreach(_.complete(e))
      if (brokerConfig.clusterLinkK2Enable) {
        maybeNotifyReadyForFetch()
      }
    }

    if (clusterLinkConfig.linkReadCommitted) {
      // Only fetch source committed data
      fetchRequest.isolationLevel(IsolationLevel.READ_COMMITTED)
    }

    super.leader.asInstanceOf[ClusterLinkAsyncLeaderEndPoint].asyncFetch(
      fetchRequest,
      responseData => {
        try {
          // State moves only if it is still AwaitingAppend: MaybeTruncate after a failed append,
          // MaybeTransitionTierStates after a successful one. The fetch buffer is released either
          // way.
          val appendCallback: Option[Throwable] => Unit = exception => {
            try {
              exception match {
                case Some(e) =>
                  warn("Failed to append records", e)
                  updateFetcherState {
                    case _: AwaitingAppend => Some(MaybeTruncate)
                    case _ => None
                  }
                case None =>
                  updateFetcherState {
                    case _: AwaitingAppend => Some(MaybeTransitionTierStates)
                    case _ => None
                  }
              }
            } finally {
              maybeReleaseFetchBuffer(Some(fetchSize))
            }
          }

          updateFetcherState {
            case AwaitingFetchResponse => Some(AwaitingAppend(appendCallback))
            case _ => None
          }

          // A synchronous throw from processFetchResponse is treated like a failed append, and a
          // completed future stands in for the result.
          val future = try {
            processFetchResponse(sessionPartitions, responseData.asScala)
              .thenApply(_ => completeAppend(None))
              .exceptionally(e => completeAppend(Some(e)))
          } catch {
            case e: Throwable =>
              completeAppend(Some(e))
              CompletableFuture.completedFuture(null)
          }
          // If the append already finished, the callback runs here at once instead of waiting for
          // the next doWork pass.
          if (future.isDone) {
            appendState().foreach(_.runCallback())
          }
        } catch {
          case e: Throwable =>
            warn("Failed to append records", e)
            maybeReleaseFetchBuffer(Some(fetchSize))
        }
      },
      t => {
        try {
          // A failed fetch sends an awaiting state back to initialFetcherState before the failure
          // is processed.
          onAsyncResponse(requestSuccessful = false)
          processFetchFailure(fetchRequest, t)
        } finally {
          maybeReleaseFetchBuffer(Some(fetchSize))
        }
      }
    )
  }

  /**
   * Each successful awaited response moves to its next step. Any other response in an awaiting
   * state restarts the cycle, and a response in a non-awaiting state changes nothing.
   */
  private def onAsyncResponse(requestSuccessful: Boolean): Unit = {
    updateFetcherState {
      case AwaitingTruncateOffsetResponse if requestSuccessful => Some(MaybeCheckpointRecoveryOffsets)
      case AwaitingListOffsetResponse if requestSuccessful => Some(MaybeValidateSourceTopicIdBeforeTruncation)
      case AwaitingSourceTopicIdBeforeTruncation if requestSuccessful => Some(MaybeValidateSourceEpochBeforeTruncation)
      case AwaitingSourceEpochBeforeTruncation if requestSuccessful => Some(MaybeTruncate)
      case state if state.isAwaitingResponse => Some(initialFetcherState)
      case state =>
        if (!shutdownInitiated) {
          warn(s"Ignoring unexpected response in state $fetcherState, requestSuccessful=$requestSuccessful")
        }
        None
    }
  }

  /**
   * IO and network failures also request a metadata update, since the source leader may have
   * moved.
   */
  private def handleAsyncRequestException(t: Throwable, errorMessage: String): Unit = {
    onAsyncResponse(requestSuccessful = false)
    t match {
      case _@(_: IOException | _: NetworkException) =>
        clusterLinkMetadata.requestUpdate()
        warn(errorMessage + ", request for metadata", t)
      case _ =>
        error(errorMessage, t)
    }
  }

  /**
   * If `stateTransformer` mapping evaluates to new state, update fetcher state
   * and return true. If the fetcher has been shut down, state will not be updated.
   */
  protected def updateFetcherState(stateTransformer: FetcherState => Option[FetcherState]): Boolean = {
    partitionMapLock.lockInterruptibly()
    try {
      stateTransformer(fetcherState).exists { newState =>
        if (shutdownInitiated && newState != FetcherShutdown)
          false
        else if (newState != fetcherState) {
          trace(s"Updating fetcher state from old=$fetcherState to new=$newState")
          fetcherState = newState
          true
        } else
          false
      }
    } finally {
      partitionMapLock.unlock()
    }
  }

  /**
   * Entry point for other threads to signal this shared thread.
   */
  override protected def signalAll(): Unit = {
    // Ends an AwaitingPartitions backoff early and wakes the shared network client so the next
    // pass starts promptly.
    updateFetcherState {
      case AwaitingPartitions(_) =>
        Some(initialFetcherState)
      case _ => None
    }
    clusterLinkClient.networkClient.wakeup()
    super.signalAll()
  }

  /**
   * Pauses this fetcher until it is signalled or the backoff expires.
   */
  override protected def waitForReadyPartitions(backoffMs: Long): Unit = {
    // Overwrites whatever state is current with a deadline of now plus backoffMs; doWork returns
    // to initialFetcherState once that deadline passes.
    updateFetcherState { _ =>
      Some(AwaitingPartitions(time.milliseconds + backoffMs))
    }
  }

  /* Wakes up the network client of the shared thread */
  override def maybeNotifyReadyForFetch(): Unit = {
    clusterLinkClient.networkClient.wakeup()
  }

  /**
   * Waits for shutdown of this fetcher and removes it from the shared thread's pool.
   */
  override def awaitShutdown(): Unit = {
    debug("Awaiting shared fetcher thread shutdown.")
    clusterLinkClient.networkClient.wakeup()
    shutdownLatch.await()
    sharedThread.threadPool.removeFetcher(sourceBroker.id(), this, sharedThread)
    super.awaitShutdown()
    debug("Completed shared fetcher thread shutdown.")
  }

  /**
   * Releases the shutdown latch once this fetcher has shut down.
   */
  override protected def onShutdown(): Unit = {
    debug("Shared fetcher thread is shutting down.")
    shutdownLatch.countDown()
  }

  /**
   * Releases the shutdown latch without shutting down the shared thread.
   */
  private[link] def releaseShutdownLatch(): Unit = {
    onShutdown()
  }

  /**
   * Read without the lock, relying on fetcherState being volatile.
   */
  def isBlocked: Boolean = fetcherState.isBlocked

  override def toString(): String = s"ClusterLinkFetcherWithSharedThread(fetcherId=$fetcherId, sourceBrokerId=${sourceBroker.id()}, fetcherPool=${fetcherPool.name})"
}
