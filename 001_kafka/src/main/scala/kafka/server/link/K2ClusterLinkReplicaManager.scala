package kafka.server.link

import io.confluent.conflux.concurrent.{CxCompletableFutureUtil, CxFuture}
import io.confluent.k2.kafka.PartitionRequest
import io.confluent.k2.kafka.link.{K2LinkRequestHandler, K2PartitionMetadata, LeaderEpochIndex}
import io.confluent.kafka.common.StorageClass
import kafka.server.KafkaConfig
import kafka.utils.Logging
import org.apache.kafka.common.TopicIdPartition

import java.util
import java.util.concurrent.{CompletableFuture, CompletionStage, ExecutorService, Future}

/**
 * The K2 side of a broker's mirror partitions: what a [[K2MirrorLog]] asks of K2 (its metadata,
 * its writer token, its leader epoch and truncation), sent through the K2 link request handler
 * and completed on the executor.
 */
class K2ClusterLinkReplicaManager(val brokerConfig: KafkaConfig,
                                  k2RequestHandler: K2LinkRequestHandler,
                                  executorService: ExecutorService) extends Logging {

  def executor(): ExecutorService = executorService

  private def k2[T](future: CxFuture[T]): CompletableFuture[T] =
    CxCompletableFutureUtil.toCompletableFuture(future, executorService)

  private def request[T](log: K2MirrorLog, payload: T): PartitionRequest[T] =
    new PartitionRequest(log.topicIdPartition, log.storageClass, payload)

  /**
   * Also takes K2's start offset as the log's.
   */
  def refreshK2LogMetadata(log: K2MirrorLog): CompletionStage[K2PartitionMetadata] =
    k2(k2RequestHandler.mirrorPartitionMetadata(request[Void](log, null))).thenApply { metadata =>
      log.updateLogStartOffset(metadata.start)
      metadata
    }

  /**
   * Takes a new writer token, which fences the writers holding older ones, if K2's tokens are
   * still the given ones.
   */
  def updateWriterToken(tp: TopicIdPartition, storageClass: StorageClass,
                        tokens: util.Map[String, java.lang.Long]): CompletionStage[Long] =
    k2(k2RequestHandler.updateMirrorWriterToken(new PartitionRequest(tp, storageClass, tokens))).thenApply(_.longValue)

  /**
   * Moves the end of the log from endOffset to newOffset with no records between.
   */
  def truncateFullyAndStartAt(log: K2MirrorLog, endOffset: Long, newOffset: Long): CompletionStage[Void] =
    k2(k2RequestHandler.skipMirrorOffsets(request(log, log.writerTokenOrException), endOffset, newOffset))
      .thenAccept(_ => log.updateLogEndOffset(newOffset))

  /**
   * Loads the leader epochs, starting the first one at endOffset if K2 has none.
   */
  def initializeLeaderEpochForMirror(log: K2MirrorLog, leaderEpochToken: Int, endOffset: Long): CompletionStage[Void] =
    updateLeaderEpoch(log, leaderEpochToken, leaderEpochToken, endOffset)

  /**
   * Starts the source's epoch at the log end offset, if K2's epoch is still leaderEpochToken.
   */
  def maybeBumpK2LeaderEpochToSourceEpoch(log: K2MirrorLog, newEpoch: Int, leaderEpochToken: Int): CompletionStage[Void] =
    if (!brokerConfig.k2LeaderEpochEnabled) CompletableFuture.completedStage(null)
    else updateLeaderEpoch(log, leaderEpochToken, newEpoch, log.logEndOffset)

  private def updateLeaderEpoch(log: K2MirrorLog, expectedEpoch: Int, newEpoch: Int, startOffset: Long): CompletionStage[Void] =
    k2(k2RequestHandler.updateLeaderEpoch(request[Void](log, null), expectedEpoch, newEpoch, startOffset))
      .thenAccept((index: LeaderEpochIndex) => log.setLeaderEpochIndex(index))
}

/**
 * An append of mirrored records to a K2 mirror log that has not completed yet.
 */
class PendingMirrorAppend(val appendFuture: Future[_])
