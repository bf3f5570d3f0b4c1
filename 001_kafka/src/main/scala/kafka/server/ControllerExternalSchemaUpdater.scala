/*
 * Adapts the controller to ExternalSchemaUpdater, returning one ApiError per topic name in input
 * order. Validate-only calls complete at once. Otherwise names are resolved to IDs asynchronously,
 * names that fail keep their error, and the resolved IDs go to updateExternalSchema in one batch
 * whose results are merged back by position.
 */
package kafka.server

import io.confluent.kafka.odyssey.ExternalSchemaUpdater
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.ApiError
import org.apache.kafka.controller.ControllerRequestContext

import java.util
import java.util.concurrent.CompletableFuture

class ControllerExternalSchemaUpdater(
  context: ControllerRequestContext,
  controller: Controller,
) extends ExternalSchemaUpdater {
  override def apply(
    topicNames: util.List[String], validateOnly: Boolean
  ): CompletableFuture[util.List[ApiError]] = {
    if (validateOnly) {
      // Nothing is checked here; every topic reports success
      val noop = new util.ArrayList[ApiError](topicNames.size)
      topicNames.forEach(_ => {
        noop.add(ApiError.NONE)
      })
      CompletableFuture.completedFuture(noop)
    } else {
      controller.findTopicIds(context, topicNames).thenCompose(topicNamesToIds => {
        val idsToWrite = new util.ArrayList[Uuid](topicNames.size)
        // Each slot holds a held error or an index into idsToWrite; names [a, b, c] with b
        // unresolved give Right(0), Left(UNKNOWN_TOPIC_ID), Right(1).
        val writeResultOrError: Array[Either[ApiError, Int]] = Array.tabulate(topicNames.size) { i =>
          val topicId = topicNamesToIds.get(topicNames.get(i))
          if (topicId == null) {
            Left(new ApiError(Errors.UNKNOWN_TOPIC_ID))
          } else if (topicId.isError) {
            Left(topicId.error)
          } else {
            val writeIndex = idsToWrite.size
            idsToWrite.add(topicId.result)
            Right(writeIndex)
          }
        }
        // With no resolved IDs the controller is not called, and the result is built from held
        // errors alone.
        val innerResult = if (idsToWrite.isEmpty) {
          CompletableFuture.completedFuture(util.Collections.emptyList[ApiError])
        } else {
          controller.updateExternalSchema(context, idsToWrite)
        }
        innerResult.thenApply(writeResults => {
          val outerResults = new util.ArrayList[ApiError](topicNames.size)
          writeResultOrError.foreach {
            case Left(heldError) => outerResults.add(heldError)
            // Relies on writeResults matching the order of idsToWrite.
            case Right(writeIndex) => outerResults.add(writeResults.get(writeIndex))
          }
          outerResults
        })
      })
    }
  }
}
