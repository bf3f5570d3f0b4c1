package kafka.server

import org.apache.kafka.clients.ClientResponse
import org.apache.kafka.common.requests.AbstractRequest

/**
 * A sender that also sends without blocking: the response or failure arrives through a callback
 * while the caller polls the network client.
 */
trait AsyncSend extends BlockingSend {
  def asyncSendRequest(requestBuilder: AbstractRequest.Builder[_ <: AbstractRequest],
                       callback: ClientResponse => Unit,
                       failureCallback: Throwable => Unit): Unit

  def maybeSendPendingRequest(): Unit

  def hasPendingRequest: Boolean
}
