/*
 * Tests ControllerExternalSchemaUpdater against a Controller built as a dynamic proxy whose
 * handler answers only findTopicIds and updateExternalSchema. Names are first resolved to ids, and
 * only resolvable names are written. The result must hold one error per input name, in input
 * order, combining lookup errors for unknown or unauthorized names with the per-id errors of the
 * write.
 */
package kafka.server

import java.lang.reflect.{InvocationHandler, Proxy}
import java.util
import java.util.concurrent.{CompletableFuture, TimeUnit}

import org.apache.kafka.common.Uuid
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.ApiError
import org.apache.kafka.controller.ResultOrError
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable
import scala.jdk.CollectionConverters._

class ControllerExternalSchemaUpdaterTest {
  private val idA = Uuid.randomUuid()
  private val idC = Uuid.randomUuid()
  /**
   * Each updateExternalSchema call appends its id list here, so the test can count writes and
   * check their contents.
   */
  private val written = mutable.Buffer[Seq[Uuid]]()

  // The controller's part: a and c resolve, b is not authorized, any other name is unknown; a write of c fails.
  private val handler: InvocationHandler = (_, method, args) => method.getName match {
    case "findTopicIds" =>
      val known = Map("a" -> new ResultOrError(idA), "c" -> new ResultOrError(idC),
        "b" -> new ResultOrError[Uuid](new ApiError(Errors.TOPIC_AUTHORIZATION_FAILED)))
      val names = args(1).asInstanceOf[util.Collection[String]].asScala
      // Names with no entry in known are left out of the returned map. The test expects them to
      // come back as UNKNOWN_TOPIC_ID.
      CompletableFuture.completedFuture(names.flatMap(n => known.get(n).map(n -> _)).toMap.asJava)
    case "updateExternalSchema" =>
      val ids = args(1).asInstanceOf[util.List[Uuid]].asScala.toSeq
      written += ids
      // Each id gets its own ApiError in the order of the request, so the updater must map them
      // back to names by position.
      CompletableFuture.completedFuture(ids.map(id =>
        if (id == idC) new ApiError(Errors.INVALID_TOPIC_EXCEPTION) else ApiError.NONE).asJava)
    case other => throw new UnsupportedOperationException(other)
  }
  private val controller = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Controller]), handler)
    .asInstanceOf[Controller]
  private val updater = new ControllerExternalSchemaUpdater(null, controller)

  private def errors(names: Seq[String], validateOnly: Boolean): Seq[Errors] =
    // Waits up to 10 seconds for the future and keeps only the Errors value of each ApiError.
    updater.apply(names.asJava, validateOnly).get(10, TimeUnit.SECONDS).asScala.map(_.error).toSeq

  @Test
  def answersOneErrorPerNameInInputOrder(): Unit = {
    assertEquals(Seq(Errors.NONE, Errors.TOPIC_AUTHORIZATION_FAILED, Errors.UNKNOWN_TOPIC_ID, Errors.INVALID_TOPIC_EXCEPTION),
      errors(Seq("a", "b", "zzz", "c"), validateOnly = false))
    // Only a and c were sent, in one write and in input order. b was refused at lookup and zzz is
    // unknown.
    assertEquals(Seq(Seq(idA, idC)), written)

    // Validation and a write with no resolvable name leave the controller's state alone.
    assertEquals(Seq(Errors.NONE, Errors.NONE), errors(Seq("a", "zzz"), validateOnly = true))
    assertEquals(Seq(Errors.UNKNOWN_TOPIC_ID), errors(Seq("zzz"), validateOnly = false))
    // There is still only one write, because the validateOnly call and the all-unknown call added
    // nothing to written.
    assertEquals(1, written.size)
  }
}
