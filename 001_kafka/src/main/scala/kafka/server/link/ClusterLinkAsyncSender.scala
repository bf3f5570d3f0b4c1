/*
 * Sends requests to one source broker, holding at most one queued request at a time.
 * asyncSendRequest builds a ClientRequest and parks it in pendingRequest. maybeSendPendingRequest,
 * called repeatedly from a polling loop, sends it once the connection is ready, or fails it on an
 * authentication error, a connection failure or a passed connect deadline. onRequestComplete turns
 * error responses into failures; otherwise it clears the slot and runs the success callback.
 * sendRequest builds a blocking call on top by polling until a callback fires, the client goes
 * inactive or the request timeout passes.
 */
package kafka.server.link

import java.io.IOException
import java.net.SocketTimeoutException

import kafka.server.{AsyncSend, ClusterLinkBlockingSender, ClusterLinkRequestQuota, FetcherPool, KafkaConfig, LinkRequestQuotaUsageType}
import org.apache.kafka.clients.{ClientRequest, ClientResponse, KafkaClient, RequestCompletionHandler}
import org.apache.kafka.common.errors.{NetworkException, TimeoutException}
import org.apache.kafka.common.requests.AbstractRequest
import org.apache.kafka.common.utils.Time
import org.apache.kafka.server.network.BrokerEndPoint

import scala.math.BigDecimal.long2bigDecimal

class ClusterLinkAsyncSender(sourceBroker: BrokerEndPoint,
                             brokerConfig: KafkaConfig,
                             socketTimeoutMs: Int,
                             requestTimeoutMs: Int,
                             time: Time,
                             quota: ClusterLinkRequestQuota,
                             fetcherId: Int,
                             fetcherPool: FetcherPool,
                             client: KafkaClient
                            ) extends ClusterLinkBlockingSender(
  sourceBroker,
  brokerConfig,
  socketTimeoutMs,
  time,
  fetcherId,
  client,
  None
) with AsyncSend {

  /**
   * requestToSend is mutable so it can be nulled once sent, while the entry stays queued until its
   * response or failure arrives; deadlineMs only limits how long to wait for a connection.
   */
  case class PendingRequest(var requestToSend: ClientRequest, callback: ClientResponse => Unit,
                            failureCallback: Throwable => Unit, deadlineMs: Long)

  /**
   * Occupied from asyncSendRequest until onRequestComplete or onRequestFailure clears it; queueing
   * into an occupied slot throws.
   */
  private var pendingRequest: Option[PendingRequest] = None
  @volatile private var isActive = true
  /**
   * Volatile so a flag set by initiateClose on another thread is seen by the thread running the
   * polling loop.
   */
  @volatile var shutdownInitiated = false

  /**
   * send request to the remote server replica and block on the response until response is received
   */
  override def sendRequest(requestBuilder: AbstractRequest.Builder[_ <: AbstractRequest]): ClientResponse = {
    ensureActive()
    val start = time.nanoseconds
    // For example, with requestTimeoutMs 30000 at time 1000 the deadline is 31000, and the first
    // poll may block for up to 30000 ms.
    val deadlineMs = time.milliseconds() + requestTimeoutMs
    var getClientResponse: Option[ClientResponse] = None
    var getException: Option[Throwable] = None
    // Both callbacks only store into these locals; they run on this thread from inside
    // client.poll.
    asyncSendRequest(requestBuilder,
      clientResponse => getClientResponse = Some(clientResponse),
      exception => getException = Some(exception)
    )

    try {
      var now = time.milliseconds()
      // We may exit polling loop if pending request was completed
      while (getException.isEmpty && getClientResponse.isEmpty && client.active && now < deadlineMs) {
        maybeSendPendingRequest()
        // This may execute the response callbacks before returning
        client.poll(deadlineMs - now, now)
        now = time.milliseconds()
      }

      // A recorded failure takes precedence over any response.
      getException.foreach(throw _)

      getClientResponse match {
        case Some(response) => response
        case None =>
          if (!client.active)
            throw new IOException("Client was shutdown before response was read")
          else
            throw new TimeoutException(s"${requestBuilder.apiKey} to node ${sourceNode.id} timed out.")
      }
    } catch {
      case t: Throwable =>
        // Frees the slot and closes the connection, so a request still queued after a timeout does
        // not block the next send.
        onRequestFailure(t)
        throw t
    } finally {
      val timeSpent = time.nanoseconds - start
      // Records the blocked time, negated, against the Fetcher usage type, whether the call
      // succeeded or threw.
      quota.record(-timeSpent, LinkRequestQuotaUsageType.Fetcher);
    }
  }

  /**
   * send request to the remote server replica asynchronously
   */
  override def asyncSendRequest(requestBuilder: AbstractRequest.Builder[_ <: AbstractRequest],
                                callback: ClientResponse => Unit,
                                failureCallback: Throwable => Unit): Unit = {
    ensureActive()
    val now = time.milliseconds()
    // The readiness result is ignored here; it is checked again before sending in
    // maybeSendPendingRequest.
    networkClient.ready(sourceNode, now)
    val clientRequest = networkClient.newClientRequest(sourceBroker.id.toString,
      requestBuilder,
      now,
      true,
      requestTimeoutMs,
      new RequestCompletionHandler {
        def onComplete(response: ClientResponse): Unit = {
          onRequestComplete(response)
        }
      })

    // The check runs after the request is built, and on a duplicate the queued request is left in
    // place.
    pendingRequest.foreach { pendingRequest =>
      throw new IllegalStateException(s"Cannot send request to node ${sourceNode.id}" +
        s" since a request with apikey ${pendingRequest.requestToSend.apiKey} is already queued for sending.")
    }

    // Connect deadline: with now 5000 and socketTimeoutMs 10000, the request fails if the node is
    // still not ready after 15000.
    pendingRequest = Some(PendingRequest(clientRequest, callback, failureCallback, now + socketTimeoutMs))
  }

  override def maybeSendPendingRequest(): Unit = {
    if (!isActive) return
    // After initiateClose, the next call closes the connection and fails any queued request; this
    // is how a blocked sendRequest loop ends.
    if (shutdownInitiated) {
      networkClient.close(sourceNode.idString())
      if (pendingRequest.nonEmpty) {
        onRequestFailure(new NetworkException(s"Request sender to node ${sourceNode} is being closed"))
      }
      return
    }

    // A null requestToSend means it was already sent and is awaiting its response.
    if (pendingRequest.isEmpty || pendingRequest.get.requestToSend == null) {
      // nothing waiting to be sent
      return
    }

    val now = time.milliseconds()

    val request = pendingRequest.get

    if (!networkClient.ready(sourceNode, now)) {
      if (networkClient.authenticationException(sourceNode) != null) {
        onRequestFailure(networkClient.authenticationException(sourceNode))
        return
      }
      if (networkClient.connectionFailed(sourceNode)) {
        onRequestFailure(new IOException(s"Connection to node ${sourceNode} failed before " +
          s"${request.requestToSend.apiKey} request was processed"))
        return
      }
      if (request.deadlineMs < now) {
        onRequestFailure(new SocketTimeoutException(s"Failed to connect to node ${sourceNode} " +
          s"within ${socketTimeoutMs} ms"))
        return
      }
      // Still connecting and no failure condition yet, so the request stays queued and the next
      // call retries.
      return
    }

    try {
      // networkClient is ready, send the request
      networkClient.send(request.requestToSend, now)
      // Marks the request as sent but keeps the entry, so the completion handler can find its
      // callbacks.
      request.requestToSend = null
    } catch {
      case t: Throwable => onRequestFailure(t)
    }
  }

  override def hasPendingRequest: Boolean = pendingRequest.nonEmpty

  override def initiateClose(): Unit = {
    shutdownInitiated = true
    // wakeup the thread if blocking in client.poll
    client.wakeup()
  }

  override def close(): Unit = {
    // Only flips the flag; after this maybeSendPendingRequest does nothing and new sends throw.
    isActive = false
  }

  override def toString(): String = {
    s"ClusterLinkAsyncSender(sourceBroker=$sourceBroker, fetcherId=$fetcherId fetcherPool=${fetcherPool.name})"
  }

  private def onRequestComplete(response: ClientResponse): Unit = {

    // Each error kind is routed to onRequestFailure, which reports the first match and ignores the
    // rest.
    if (response.authenticationException() != null) {
      onRequestFailure(response.authenticationException())
      return
    }
    if (response.versionMismatch() != null) {
      onRequestFailure(response.versionMismatch())
      return
    }
    if (response.wasTimedOut()) {
      onRequestFailure(new TimeoutException(s"${response.requestHeader().apiKey()} request timed out"))
      return;
    }
    if (response.wasDisconnected()) {
      onRequestFailure(new IOException(s"Connection to ${response.destination} was disconnected before " +
        s"${response.requestHeader().apiKey()} response was read"))
      return
    }
    if (!response.hasResponse) {
      onRequestFailure(new IllegalStateException(
        s"No response provided for ${response.requestHeader().apiKey()} request"))
      return
    }

    // The slot is cleared before the callback runs, so the callback can queue a follow-up request
    // without hitting the duplicate check.
    val pending = pendingRequest
    pendingRequest = None
    pending.foreach { request =>
      request.callback(response)
    }
  }

  private def onRequestFailure(t: Throwable): Unit = {
    // close the connection to reset the current state
    networkClient.close(sourceNode.idString())
    val pending = pendingRequest
    pendingRequest = None
    pending.foreach { request =>
      request.failureCallback(t)
    }
  }

  private def ensureActive(): Unit = {
    if (!isActive || shutdownInitiated) {
      throw new NetworkException(s"Sender to node ${sourceNode} is no longer active")
    }
  }

}
