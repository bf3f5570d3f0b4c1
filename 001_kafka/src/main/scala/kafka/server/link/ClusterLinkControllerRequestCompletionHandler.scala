/*
 * Turns the controller channel's two callbacks into two hooks: a usable response body, or a
 * Throwable that describes why there is none. Subclasses implement only handleResponse and
 * onFailure.
 */
package kafka.server.link

import org.apache.kafka.clients.ClientResponse
import org.apache.kafka.common.errors.TimeoutException
import org.apache.kafka.common.requests.AbstractResponse
import org.apache.kafka.server.common.ControllerRequestCompletionHandler

/**
 * Hands a controller response body to handleResponse; a disconnect, an authentication or version
 * error, or a timeout goes to onFailure.
 */
abstract class ClusterLinkControllerRequestCompletionHandler extends ControllerRequestCompletionHandler {
  def handleResponse(response: AbstractResponse): Unit

  def onFailure(ex: Throwable): Unit

  /**
   * The checks run in a fixed order: authentication, then version mismatch, then disconnect. Only
   * the first problem found is reported, and the response body is read only when none applies.
   */
  override def onComplete(response: ClientResponse): Unit = {
    if (response.authenticationException != null)
      onFailure(response.authenticationException)
    else if (response.versionMismatch != null)
      onFailure(response.versionMismatch)
    else if (response.wasDisconnected)
      onFailure(new java.io.IOException(s"Disconnected from ${response.destination} before the controller answered"))
    else
      handleResponse(response.responseBody)
  }

  override def onTimeout(): Unit = onFailure(new TimeoutException("Controller request timed out"))
}
