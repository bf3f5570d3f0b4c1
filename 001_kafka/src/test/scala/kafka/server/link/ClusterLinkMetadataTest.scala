/*
 * Tests cluster-link metadata handling against a test metadata cache that holds a mirror topic, a
 * plain topic and the group metadata topic, with "mirror" registered in MirrorTopicsImage on link
 * "link". One test changes the mirror's state through the metadata manager and reads it back. The
 * other uses ClusterLinkAdminRequestInterceptorFactory to check that Metadata and FindCoordinator
 * requests are answered by the interceptor itself, from the cache and the group coordinator.
 */
package kafka.server.link

import kafka.server.link.ClusterLinkTopicState.{Mirror, PausedMirror, PendingRestoreMirror}
import kafka.server.link.LinkTestSupport._
import org.apache.kafka.clients.ApiVersions
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.common.{MirrorTopicError, Uuid}
import org.apache.kafka.common.errors.InvalidRequestException
import org.apache.kafka.common.internals.Topic
import org.apache.kafka.common.message.FindCoordinatorRequestData
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.FindCoordinatorRequest.CoordinatorType
import org.apache.kafka.common.requests.{AbstractRequest, FindCoordinatorRequest, FindCoordinatorResponse, MetadataRequest, MetadataResponse}
import org.apache.kafka.common.utils.internals.LogContext
import org.apache.kafka.coordinator.group.GroupCoordinator
import org.junit.Assert._
import org.junit.Test

import scala.jdk.CollectionConverters._

class ClusterLinkMetadataTest {
  private val mirrorId = Uuid.randomUuid
  private val plainId = Uuid.randomUuid
  private val config = brokerConfig()
  private val cache = metadataCache("mirror" -> mirrorId, "plain" -> plainId, Topic.GROUP_METADATA_TOPIC_NAME -> Uuid.randomUuid)
  private val manager = metadataManager(config, cache)
  // Runs for each test instance. Only "mirror" is registered; "plain" has no mirror entry.
  MirrorTopicsImage.update(mirrorTopic("mirror", mirrorId, "link"))

  @Test
  def testMirrorStateChangeIsSentAndReadBack(): Unit = {
    assertEquals(Some(Mirror("link")), manager.mirrorTopicStatesFromMetadataCache(Set("mirror")).get("mirror"))

    // The function receives the current state and returns the new one. With validateOnly false the
    // change takes effect, as the read-back below shows.
    manager.alterMirrorTopicState("mirror", _ => Some(PausedMirror("link", false, true, MirrorTopicError.NO_ERROR)),
      validateOnly = false)
    // The named arguments show the flags: paused at topic level, not at link level, and with no
    // error.
    val paused = PausedMirror("link", linkLevel = false, topicLevel = true, MirrorTopicError.NO_ERROR)
    assertEquals(Some(paused), manager.mirrorTopicStatesFromMetadataCache(Set("mirror")).get("mirror"))

    // A restore cannot be started by a state change, and a plain topic has no mirror state to change.
    assertThrows(classOf[InvalidRequestException], () =>
      manager.alterMirrorTopicState("mirror", _ => Some(PendingRestoreMirror("link")), validateOnly = false))
    // The refused restore left the paused state in place.
    assertEquals(Some(paused), manager.mirrorTopicStatesFromMetadataCache(Set("mirror")).get("mirror"))
    assertThrows(classOf[InvalidRequestException], () =>
      manager.alterMirrorTopicState("plain", _ => Some(Mirror("link")), validateOnly = false))
  }

  @Test
  def testInterceptorAnswersMetadataAndFindCoordinatorLocally(): Unit = {
    // A proxy GroupCoordinator that answers only partitionFor, always with partition 0. Any other
    // call throws.
    val groupCoordinator = java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[GroupCoordinator]),
      (_, method, _) => if (method.getName == "partitionFor") Int.box(0) else throw new UnsupportedOperationException(method.getName))
      .asInstanceOf[GroupCoordinator]
    val factory = new ClusterLinkAdminRequestInterceptorFactory(null, manager, new ClusterLinkManager(config, manager, java.util.Map.of()),
      groupCoordinator, new ClusterLinkScheduler(0),
      new AdminClientConfig(java.util.Map.of[String, AnyRef]("bootstrap.servers", "127.0.0.1:9092")),
      new LogContext(), new ApiVersions, ListenerName.normalised("PLAINTEXT"), false)
    def intercept(builder: AbstractRequest.Builder[_]) = {
      // The builder function ignores its argument and returns the request to intercept. isReady
      // must hold before createRequest is called.
      val interceptor = factory.createInterceptor(_ => builder)
      assertTrue(interceptor.isReady)
      interceptor.createRequest("1", 1000)
      // createRequest must run first; the answer is then read from interceptedResponse.
      interceptor.interceptedResponse.get
    }

    val metadata = intercept(new MetadataRequest.Builder(java.util.List.of("mirror", "missing"), false)).asInstanceOf[MetadataResponse]
    // Known topics get NONE and unknown ones get UNKNOWN_TOPIC_OR_PARTITION, from the cache.
    assertEquals(Map("mirror" -> Errors.NONE.code, "missing" -> Errors.UNKNOWN_TOPIC_OR_PARTITION.code),
      metadata.data.topics.asScala.map(t => t.name -> t.errorCode).toMap)
    assertEquals(List(1), metadata.brokers.asScala.map(_.id).toList)

    val coordinators = intercept(new FindCoordinatorRequest.Builder(new FindCoordinatorRequestData()
      .setKeyType(CoordinatorType.GROUP.id).setCoordinatorKeys(java.util.List.of("group-1"))))
      .asInstanceOf[FindCoordinatorResponse].data.coordinators.asScala
    // The proxy places group-1 on partition 0, and the coordinator reported for it is node 1 on
    // port 9092.
    assertEquals(List(("group-1", Errors.NONE.code, 1, 9092)), coordinators.map(c => (c.key, c.errorCode, c.nodeId, c.port)).toList)
  }
}
