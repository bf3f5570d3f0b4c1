/*
 * Splits a delete-topics request into topics that may be deleted and pre-built error results,
 * using an optional deletion guard. Without a guard every topic is allowed and the blocked list is
 * empty. With a guard, its asynchronous filter decides, and if the filter fails every requested
 * topic is blocked with an error derived from the failure. Both paths return a future, so callers
 * handle them the same way.
 */
package kafka.server

import java.util
import java.util.concurrent.CompletableFuture
import java.util.function.Function

import org.apache.kafka.common.Uuid
import org.apache.kafka.common.message.DeleteTopicsResponseData.DeletableTopicResult
import org.apache.kafka.common.requests.ApiError
import org.apache.kafka.common.security.auth.KafkaPrincipal

import scala.jdk.CollectionConverters._
import kafka.rm.TopicViewDeletionGuard

/**
 * The subset of delete topics requests allowed when a {@link TopicViewDeletionGuard} is configured.
 *
 * @param allowed                   the map of topic IDs to topic names allowed through the guard
 * @param blockedResponses  the {@code DeletableTopicResult} entries for topics blocked by the guard
 */
case class GuardedDeleteTopics(
  allowed: util.Map[Uuid, String],
  blockedResponses: util.List[DeletableTopicResult]
)

object GuardedDeleteTopics {
  def resolve(
    guardOpt: Option[TopicViewDeletionGuard],
    principal: KafkaPrincipal,
    idToName: util.Map[Uuid, String],
    topicConfigLookup: Function[String, String],
    logError: (String, Throwable) => Unit
  ): CompletableFuture[GuardedDeleteTopics] = {
    guardOpt match {
      // The caller's `idToName` map is returned as the allowed set as-is.
      case None => CompletableFuture.completedFuture(GuardedDeleteTopics(idToName, new util.ArrayList[DeletableTopicResult]()))
      case Some(guard) =>
        // handle runs on both success and failure, so a guard failure is turned into blocked
        // results instead of failing the returned future.
        guard.filterBlockedTopics(principal, idToName, topicConfigLookup).handle[GuardedDeleteTopics] {
          (result, throwable) =>
            if (throwable == null) {
              GuardedDeleteTopics(result.allowed(), result.blockedResponses())
            } else {
              logError("Topic View deletion guard failed while processing DeleteTopicsRequest", throwable)
              // The failure case blocks everything: every topic gets the same error and the
              // allowed map is empty, so nothing is deleted.
              val apiError = ApiError.fromThrowable(throwable)
              val blockedResponses = idToName.asScala.map {
                case (id, name) => deletableTopicResult(name, id, apiError)
              }.toList.asJava
              GuardedDeleteTopics(new util.HashMap[Uuid, String](), blockedResponses)
            }
        }
    }
  }

  private def deletableTopicResult(name: String, id: Uuid, apiError: ApiError): DeletableTopicResult = {
    // Each entry carries the topic's name, id, error code and message.
    new DeletableTopicResult().setName(name).setTopicId(id).setErrorCode(apiError.error.code).setErrorMessage(apiError.message)
  }
}
