package kafka.server.link

import io.confluent.link.api.MirrorTopic
import org.apache.kafka.common.{TopicIdAndName, Uuid}

/**
 * Receives the mirror topic changes of the metadata that a broker sees.
 */
trait MirrorTopicMetadataChangeListener

/**
 * Acts on one mirror topic's change from its last handled state prev (None if it had none) to
 * curr (None once the topic is gone). Returns false if the change must be offered again.
 */
trait StateChangeHandler {
  def handle(topicId: Uuid, topicName: String, curr: Option[MirrorTopic], prev: Option[MirrorTopic]): Boolean
}

/**
 * Hands each new mirror state, with the one it replaces, to the link's tasks. A deleted mirror has
 * no state to hand on.
 */
class TaskStateChangeHandler(taskHandler: (TopicIdAndName, ClusterLinkTopicState, Option[ClusterLinkTopicState]) => Boolean)
  extends StateChangeHandler {
  override def handle(topicId: Uuid, topicName: String, curr: Option[MirrorTopic], prev: Option[MirrorTopic]): Boolean =
    curr match {
      case Some(mirror) if !prev.contains(mirror) =>
        taskHandler(new TopicIdAndName(topicId, topicName), ClusterLinkTopicState(mirror), prev.map(ClusterLinkTopicState(_)))
      case _ => true
    }
}

/**
 * Refreshes the fetcher assignments of a link when a mirror joins it, leaves it or is deleted.
 */
class AssignmentStateChangeHandler(assignmentHandler: (Uuid, String, Uuid) => Boolean) extends StateChangeHandler {
  override def handle(topicId: Uuid, topicName: String, curr: Option[MirrorTopic], prev: Option[MirrorTopic]): Boolean =
    curr.map(_.linkId) == prev.map(_.linkId) || assignmentHandler(topicId, topicName, curr.orElse(prev).get.linkId)
}
