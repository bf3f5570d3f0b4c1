package kafka.coordinator

import scala.collection.mutable
import scala.concurrent.{Future, Promise}

import kafka.utils.Logging

/**
 * This class is used to execute a single synchronized operation without blocking request handler threads. The first
 * caller to `synchronize` will be the leader and will execute its operation. Any others are enqueued and executed
 * by the leader once it has completed its own operation.
 * If an operation is already in progress for a key, `synchronize` returns a future that is completed by the time
 * the operation completes.
 *
 * This class locks the map of operation queues only while enqueuing or dequeuing, and is intended to work with
 * short operations.
 */
class NonBlockingSynchronizer[K] extends Logging {
  case class Op(fun: () => Unit, promise: Promise[Unit])

  private val queueMap = mutable.HashMap[K, mutable.Queue[Op]]()

  /**
   * Executes `fun` only if there is no pending operation for `key`. The first caller is the leader, and invokes
   * the function on behalf of itself and any callers for the same key that happen to come before the leader is done.
   * Exceptions thrown by `fun` are never thrown to callers; they fail the operation's future and the leader
   * continues to process queued operations.
   *
   * @param key The key to synchronize on
   * @param fun The operation to execute
   * @return A future that completes with the value of the promise when the operation is complete
   */
  def synchronize(key: K, fun: () => Unit): Future[Unit] = {
    var op = new Op(fun, Promise[Unit]())
    val future = op.promise.future

    var canExecute = true
    // Non-null only for the leader. The queue stored under the key marks the key busy until the
    // leader removes it.
    var delayedOpsQueue: mutable.Queue[Op] = null

    queueMap.synchronized {
      queueMap.get(key).foreach { queue =>
        canExecute = false
        queue += op
      }
      if (canExecute) {
        delayedOpsQueue = mutable.Queue[Op]()
        queueMap.put(key, delayedOpsQueue)
      }
    }

    if (canExecute) {
      var done = false
      while (!done) {
        try {
          // Runs outside the lock, so other callers hold the lock only long enough to enqueue.
          op.promise.success(op.fun())
        } catch {
          // Catching every Throwable keeps the leader draining. Otherwise queued promises would
          // never complete and the key would stay busy.
          case t: Throwable => op.promise.failure(t)
        }

        queueMap.synchronized {
          // `queueMap` contains the current key with the delayed ops queue
          assert(queueMap.get(key).contains(delayedOpsQueue))
          if (delayedOpsQueue.nonEmpty) {
            op = delayedOpsQueue.dequeue()
          } else {
            // Removing under the same lock as the emptiness check stops a caller from enqueuing
            // onto a queue nobody drains.
            queueMap.remove(key)
            done = true
          }
        }
      }
    }
    future
  }
}
