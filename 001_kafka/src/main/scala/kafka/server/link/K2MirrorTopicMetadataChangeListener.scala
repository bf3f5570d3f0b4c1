/*
 * Receives K2 topic images as a metadata publisher and passes each one to one shared
 * K2StateChangeHandler, run later on the link manager's shared scheduler rather than on the
 * calling thread. The handler's two callbacks lead into ClusterLinkManager: mirror state changes
 * go to processMirrorStateChange, and assignment changes go to refreshAssignments.
 */
package kafka.server.link

import io.confluent.k2.kafka.image.publisher.{K2MetadataPublisher, K2TopicsImageAndVersion}
import kafka.utils.Logging
import org.apache.kafka.common.{TopicIdAndName, Uuid}

class K2MirrorTopicMetadataChangeListener(linkManager: ClusterLinkManager) extends Logging
  with MirrorTopicMetadataChangeListener with K2MetadataPublisher {

  /**
   * The task callback reports success through the `completed` flag of the result. When it is
   * false, the handler keeps its last-handled mirror, so the same change is tried again on the
   * next image.
   */
  private val k2StateChangeHandler = new K2StateChangeHandler(
    (topicIdAndName: TopicIdAndName, mirrorState: ClusterLinkTopicState, lastMirrorState: Option[ClusterLinkTopicState]) =>
      linkManager.processMirrorStateChange(topicIdAndName, mirrorState, lastMirrorState).completed,
    (topicId: Uuid, topicName: String, linkId: Uuid) => linkManager.refreshAssignments(topicId, topicName, linkId))

  override def onK2MetadataUpdate(imageAndVersion: K2TopicsImageAndVersion): Unit = {
    debug(s"Handling update $imageAndVersion")
    // The update is handled asynchronously on the shared scheduler.
    linkManager.sharedScheduler.scheduleOnce("scheduleOnK2MetadataUpdateHandling", () => {
      k2StateChangeHandler.handleImage(imageAndVersion)
    })
  }

  private[link] def getStateChangeHandler: K2StateChangeHandler = {
    k2StateChangeHandler
  }
}
