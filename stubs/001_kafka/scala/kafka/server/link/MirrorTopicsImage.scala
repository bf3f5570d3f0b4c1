// Stand-in for the mirror-topic part of the KRaft metadata image and for the controller that
// changes it: the served image records have no mirror state and the served controller has no
// mirror requests, so mirror topics are kept here by topic id and their changes are applied
// in-process.
package kafka.server.link

import io.confluent.link.api.MirrorTopic
import org.apache.kafka.clients.{ClientResponse, NodeApiVersions}
import org.apache.kafka.common.{MirrorTopicError, Uuid}
import org.apache.kafka.common.message.AlterMirrorsResponseData
import org.apache.kafka.common.message.AlterMirrorsResponseData.MirrorResult
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests._
import org.apache.kafka.metadata.MetadataCache
import org.apache.kafka.server.common.{ControllerRequestCompletionHandler, NodeToControllerChannelManager}

import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters._

object MirrorTopicsImage {
  private val mirrors = new ConcurrentHashMap[Uuid, MirrorTopic]()

  def mirrorTopic(topicId: Uuid): Optional[MirrorTopic] = Optional.ofNullable(mirrors.get(topicId))

  def update(mirror: MirrorTopic): Unit = mirrors.put(mirror.topicId, mirror)
}

/**
 * A controller channel whose controller applies mirror-topic changes to MirrorTopicsImage.
 */
class InProcessMirrorController(metadataCache: MetadataCache, timeoutMs: Long = 30000) extends NodeToControllerChannelManager {
  override def start(): Unit = {}
  override def shutdown(): Unit = {}
  override def controllerApiVersions(): Optional[NodeApiVersions] = Optional.empty()
  override def getTimeoutMs: Long = timeoutMs

  override def sendRequest(request: AbstractRequest.Builder[_ <: AbstractRequest], handler: ControllerRequestCompletionHandler): Unit = {
    val response = request match {
      case alter: AlterMirrorTopicsRequest.Builder =>
        val error = try {
          if (!alter.validateOnly)
            MirrorTopicsImage.update(applied(alter))
          ApiError.NONE
        } catch {
          case e: Throwable => ApiError.fromThrowable(e)
        }
        new AlterMirrorTopicsResponse(java.util.Map.of(alter.topic.topic, error))
      case alter: AlterMirrorsRequest.Builder =>
        new AlterMirrorsResponse(new AlterMirrorsResponseData().setResults(alter.operations.asScala.map { op =>
          new MirrorResult().setTopic(op.topic).setErrorCode(Errors.UNSUPPORTED_VERSION.code)
            .setErrorMessage("Mirror operations are not kept by the in-process controller")
        }.asJava))
      case other => throw new IllegalArgumentException(s"Unexpected controller request $other")
    }
    val now = System.currentTimeMillis
    // The handler runs on the caller's thread before sendRequest returns, and onTimeout is never
    // called. Kafka's own controller channel manager instead sends the request and completes the
    // handler later on its send thread. A request of any other kind throws from sendRequest
    // itself.
    handler.onComplete(new ClientResponse(new RequestHeader(request.apiKey, request.latestAllowedVersion, "in-process", 0),
      handler, "controller", now, now, false, null, null, response))
  }

  private def applied(alter: AlterMirrorTopicsRequest.Builder): MirrorTopic = {
    val change = alter.topic
    val topicId = metadataCache.getTopicId(change.topic)
    if (topicId == Uuid.ZERO_UUID)
      throw new org.apache.kafka.common.errors.UnknownTopicOrPartitionException(s"Topic ${change.topic} does not exist")
    val current = MirrorTopicsImage.mirrorTopic(topicId)
    val linkId = if (change.linkId != Uuid.ZERO_UUID) change.linkId else current.map[Uuid](_.linkId).orElse(Uuid.ZERO_UUID)
    new MirrorTopic(change.topic, topicId, linkId, current.map[String](_.linkName).orElse(null),
      MirrorTopic.State.fromStateName(change.mirrorTopicState), change.linkLevelPause, change.topicLevelPause,
      MirrorTopicError.forCode(change.mirrorTopicError), change.promoted, change.stoppedLogEndOffsets,
      change.stoppedEpochs, change.sourceTopicId, change.nextState, change.stoppedSequenceNumber, change.mirrorStartOffsets)
  }
}
