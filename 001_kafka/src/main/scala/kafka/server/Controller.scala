package kafka.server

import java.util
import java.util.concurrent.CompletableFuture

import org.apache.kafka.common.Uuid
import org.apache.kafka.common.requests.ApiError
import org.apache.kafka.controller.ControllerRequestContext

/**
 * The KRaft controller as the broker's request path uses it: Apache Kafka's Controller plus the external-schema
 * write, which the served interface lacks.
 */
trait Controller extends org.apache.kafka.controller.Controller {
  /**
   * Marks the given topics as having an external schema; the result holds one error per id, in the order given.
   */
  def updateExternalSchema(context: ControllerRequestContext, topicIds: util.List[Uuid]): CompletableFuture[util.List[ApiError]]
}
