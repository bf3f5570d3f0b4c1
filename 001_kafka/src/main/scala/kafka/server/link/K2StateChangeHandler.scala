package kafka.server.link

import io.confluent.k2.kafka.image.publisher.K2TopicsImageAndVersion
import io.confluent.link.api.MirrorTopic
import kafka.utils.Logging
import org.apache.kafka.common.{TopicIdAndName, Uuid}

import scala.collection.mutable

/**
 * Passes mirror topic changes from K2 topic images to the state change handlers. Topics that are no longer
 * present in the image are handled as deleted.
 */
private[link] class K2StateChangeHandler(taskHandler: (TopicIdAndName,
                                                       ClusterLinkTopicState,
                                                       Option[ClusterLinkTopicState]) => Boolean,
                                         assignmentHandler: (Uuid, String, Uuid) => Boolean) extends Logging {
  // State change handler to the last state that we successfully handled.
  // Keep "prev mirrorTopic" by topic id here as well since we want the name from the last successful send in case
  // names aren't in sync.
  val stateChangeHandlerState: Map[StateChangeHandler, mutable.Map[Uuid, MirrorTopic]] = Map(
    (new TaskStateChangeHandler(taskHandler), mutable.Map[Uuid, MirrorTopic]()),
    (new AssignmentStateChangeHandler(assignmentHandler), mutable.Map[Uuid, MirrorTopic]())
  )

  private[link] def handleImage(imageAndVersion: K2TopicsImageAndVersion): Unit = {
    val existingTopicIds = mutable.HashSet[Uuid]()

    // Handle new or changed MirrorTopics.
    imageAndVersion.image.linkIdToMirrors.forEach((_, mirrors) => {
      mirrors.values().forEach(currMirror => {
        val topicId = currMirror.topicId()
        stateChangeHandlerState.foreach {
          case (handler, lastPublished) =>
            val prevMirrorOpt = lastPublished.get(topicId)
            val success = handler.handle(currMirror.topicId(), currMirror.topicName(), Some(currMirror), prevMirrorOpt)

            // On failure the previous state is kept, so the next image retries the change from the
            // same prev.
            if (success) {
              lastPublished += topicId -> currMirror
            } else {
              warn(s"$handler failed to handle state change from $prevMirrorOpt to $currMirror")
            }
        }

        // Recorded even when a handler failed, so a topic present in the image is never handled as
        // deleted.
        existingTopicIds.add(topicId)
      })
    })

    // Now let's handle deleted topics.
    stateChangeHandlerState.foreach {
      case (handler, lastPublished) =>
        // Iterate a snapshot, because entries are removed from lastPublished inside this loop.
        val currLocalStateCopy = lastPublished.toMap
        currLocalStateCopy.foreach({
          case (id, prevMirrorTopic) =>
            if (!existingTopicIds.contains(id)) {
              // The name comes from the last handled state, since the topic is absent from this
              // image.
              val success = handler.handle(prevMirrorTopic.topicId(), prevMirrorTopic.topicName(), None, Some(prevMirrorTopic))
              // A failed delete keeps the entry, so every later image lacking the topic retries
              // it.
              if (success) {
                lastPublished.remove(id)
              } else {
                warn(s"$handler failed to handle deleted topic $id")
              }
            }
        })
    }
  }
}
