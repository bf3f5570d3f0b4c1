package kafka.server.link

import io.confluent.link.api.ClusterLinkUtils

import scala.jdk.CollectionConverters._

/**
 * Checks on the JSON of a cluster link's filters (see ClusterLinkUtils for their form).
 */
object ClusterLinkFilterJson {
  private val LocalAndMirrorTopicTypes = Set("LOCAL", "MIRROR")

  /**
   * Consumer group filters ({"groupFilters": [...]}) may limit a filter to the groups of local or of
   * mirror topics ("topicTypes"); no other topic type may be named.
   *
   * @throws IllegalArgumentException when the JSON can't be read or names another topic type
   */
  def validateLocalMirrorOnlyTopicTypes(groupFiltersJson: String): Unit = {
    ClusterLinkUtils.filters(groupFiltersJson, "groupFilters").asScala.foreach { filter =>
      filter.path("topicTypes").asScala.map(_.asText.toUpperCase).filterNot(LocalAndMirrorTopicTypes).foreach { topicType =>
        throw new IllegalArgumentException(s"Group filter '${filter.path("name").asText}' names topic type $topicType; " +
          s"only ${LocalAndMirrorTopicTypes.mkString(" and ")} are allowed")
      }
    }
  }
}
