/*
 * Models a topic's mirror state as one immutable case per MirrorTopic.State, each holding the link
 * name and the mirror start offsets plus the fields its state needs. The companion apply builds
 * the matching case from a MirrorTopic, converting its Java boxed lists into Scala sequences.
 * state() maps each case back to its MirrorTopic.State.
 */
package kafka.server.link

import io.confluent.link.api.MirrorTopic
import org.apache.kafka.common.{MirrorTopicError, Uuid}

import scala.jdk.CollectionConverters._

/**
 * The mirror state of a topic, one case per MirrorTopic.State.
 */
sealed abstract class ClusterLinkTopicState {
  def linkName: String
  /**
   * Every case defaults this to empty, so callers that build a state by hand may leave it out.
   */
  def mirrorStartOffsets: Seq[Long]
  def state(): MirrorTopic.State
}

object ClusterLinkTopicState {
  case class Mirror(linkName: String, mirrorStartOffsets: Seq[Long] = Seq.empty) extends ClusterLinkTopicState {
    override def state(): MirrorTopic.State = MirrorTopic.State.MIRROR
  }
  /**
   * linkLevel and topicLevel record which of the two pause flags apply; both may be set.
   */
  case class PausedMirror(linkName: String, linkLevel: Boolean, topicLevel: Boolean, mirrorTopicError: MirrorTopicError,
                          mirrorStartOffsets: Seq[Long] = Seq.empty) extends ClusterLinkTopicState {
    override def state(): MirrorTopic.State = MirrorTopic.State.PAUSED
  }
  case class FailedMirror(linkName: String, mirrorTopicError: MirrorTopicError,
                          mirrorStartOffsets: Seq[Long] = Seq.empty) extends ClusterLinkTopicState {
    override def state(): MirrorTopic.State = MirrorTopic.State.FAILED
  }
  case class PendingStoppedMirror(linkName: String, synchronize: Boolean,
                                  mirrorStartOffsets: Seq[Long] = Seq.empty) extends ClusterLinkTopicState {
    override def state(): MirrorTopic.State = MirrorTopic.State.PENDING_STOPPED
  }
  /**
   * Holds the stopped log end offsets and stopped epochs copied from MirrorTopic.
   */
  case class StoppedMirror(linkName: String, logEndOffsets: Seq[Long], stoppedEpochs: Seq[Int],
                           mirrorStartOffsets: Seq[Long] = Seq.empty) extends ClusterLinkTopicState {
    override def state(): MirrorTopic.State = MirrorTopic.State.STOPPED
  }
  /**
   * nextState stays a raw string here, while PendingSynchronizeMirror parses it into a State.
   */
  case class PendingMirror(linkName: String, linkId: Uuid, sourceTopicId: Uuid, nextState: String, stoppedSequenceNumber: Long,
                           mirrorStartOffsets: Seq[Long] = Seq.empty) extends ClusterLinkTopicState {
    override def state(): MirrorTopic.State = MirrorTopic.State.PENDING_MIRROR
  }
  case class PendingSynchronizeMirror(linkName: String, remoteMirrorNextState: MirrorTopic.State,
                                      mirrorStartOffsets: Seq[Long] = Seq.empty) extends ClusterLinkTopicState {
    override def state(): MirrorTopic.State = MirrorTopic.State.PENDING_SYNCHRONIZE
  }
  case class PendingRepairMirror(linkName: String, error: MirrorTopicError,
                                 mirrorStartOffsets: Seq[Long] = Seq.empty) extends ClusterLinkTopicState {
    /**
     * Exposes the error under the same accessor name that PausedMirror and FailedMirror have as a
     * field.
     */
    def mirrorTopicError(): MirrorTopicError = error
    override def state(): MirrorTopic.State = MirrorTopic.State.PENDING_REPAIR
  }
  case class PendingRestoreMirror(linkName: String, mirrorStartOffsets: Seq[Long] = Seq.empty) extends ClusterLinkTopicState {
    override def state(): MirrorTopic.State = MirrorTopic.State.PENDING_RESTORE
  }
  case class PendingSetupForRestoreMirror(linkName: String, mirrorStartOffsets: Seq[Long] = Seq.empty) extends ClusterLinkTopicState {
    override def state(): MirrorTopic.State = MirrorTopic.State.PENDING_SETUP_FOR_RESTORE
  }

  /**
   * The match has no default case, so a MirrorTopic state not listed here fails at runtime with a
   * MatchError.
   */
  def apply(mirror: MirrorTopic): ClusterLinkTopicState = {
    val link = mirror.linkName
    // Java Long elements are unboxed into a Scala Seq, for example [0, 42] becomes Seq(0L, 42L).
    val startOffsets = mirror.mirrorStartOffsets.asScala.map(_.longValue).toSeq
    mirror.mirrorState match {
      case MirrorTopic.State.MIRROR => Mirror(link, startOffsets)
      case MirrorTopic.State.PAUSED =>
        PausedMirror(link, mirror.linkLevelPause, mirror.topicLevelPause, mirror.mirrorTopicError, startOffsets)
      case MirrorTopic.State.FAILED => FailedMirror(link, mirror.mirrorTopicError, startOffsets)
      // MirrorTopic's promoted flag becomes the synchronize field.
      case MirrorTopic.State.PENDING_STOPPED => PendingStoppedMirror(link, mirror.promoted, startOffsets)
      case MirrorTopic.State.STOPPED =>
        StoppedMirror(link, mirror.stoppedLogEndOffsets.asScala.map(_.longValue).toSeq,
          mirror.stoppedEpochs.asScala.map(_.intValue).toSeq, startOffsets)
      case MirrorTopic.State.PENDING_MIRROR =>
        PendingMirror(link, mirror.linkId, mirror.sourceTopicId, mirror.nextState, mirror.stoppedSequenceNumber, startOffsets)
      case MirrorTopic.State.PENDING_SYNCHRONIZE =>
        // fromStateName turns the stored next-state string into the enum held as
        // remoteMirrorNextState.
        PendingSynchronizeMirror(link, MirrorTopic.State.fromStateName(mirror.nextState), startOffsets)
      case MirrorTopic.State.PENDING_REPAIR => PendingRepairMirror(link, mirror.mirrorTopicError, startOffsets)
      case MirrorTopic.State.PENDING_RESTORE => PendingRestoreMirror(link, startOffsets)
      case MirrorTopic.State.PENDING_SETUP_FOR_RESTORE => PendingSetupForRestoreMirror(link, startOffsets)
    }
  }
}
