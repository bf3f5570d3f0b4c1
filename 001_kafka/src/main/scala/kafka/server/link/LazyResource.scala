package kafka.server.link

import org.apache.kafka.common.utils.Time
import kafka.utils.{CoreUtils, Logging}

/**
  * Utility class to lazily create/recreate a resource protected by internal lock.
  * The resource may be closed manually or closed when it has been idle for the
  * configured period of time.
  */
class LazyResource[T](
                       createResourceInstance: () => T,
                       closeResourceInstance: T => Unit,
                       time: Time,
                       maxIdleMs: () => Long) extends Logging {

  @volatile private var currentValue: Option[T] = None
  /**
   * Long.MaxValue means the idle timer is not running; closeIdleResource and startIdle both test
   * for it.
   */
  @volatile private var idleStartMs: Long = Long.MaxValue
  /**
   * Read and written only while holding the lock, so it needs no volatile.
   */
  private var isActive = true

  /**
    * Gets or creates the resource. Unless `autoStartIdle` is true, `startIdle` must
    * be invoked to start the idle timer.
    *
    * @throws IllegalStateException if `shutdown` has been invoked.
    */
  def getOrCreate(autoStartIdle: Boolean): T = {
    this.synchronized {
      if (!isActive)
        throw new IllegalStateException("This instance is no longer active, no more resources can be created")

      if (autoStartIdle)
        idleStartMs = time.milliseconds
      else
        // A caller that does not auto-start idling cancels any running timer, so the resource is
        // not closed while in use.
        idleStartMs = Long.MaxValue
      currentValue match {
        case Some(resource) => resource
        case None =>
          val resource =
            try {
              createResourceInstance()
            } catch {
              case t: Throwable =>
                error("Failed to create resource", t)
                // Rethrown after logging; currentValue stays None, so the next call retries
                // creation.
                throw t
            }
          currentValue = Some(resource)
          debug(s"Created new resource $resource")
          resource
      }
    }
  }

  /**
    * Returns the current instance if one exists without creating a new one.
    * This method does not update idle time of the resource.
    */
  def value: Option[T] = currentValue

  /**
    * Permanently shut downs this resource. After shutdown, `getOrCreate` will throw an exception.
    */
  def shutdown(): Unit = {
    this.synchronized {
      closeResource()
      isActive = false
    }
  }

  /**
    * Closes the resource but this instance may continue to be used. A new
    * resource instance will be created lazily if required when
    * `getOrCreate` is invoked.
    */
  def closeResource(): Unit = {
    this.synchronized {
      idleStartMs = Long.MaxValue
      currentValue.foreach { value =>
        debug(s"Shutting down resource $value")
        // Close failures are swallowed so the value is still cleared and shutdown still
        // deactivates.
        CoreUtils.swallow(closeResourceInstance(value), this)
      }
      currentValue = None
    }
  }

  /**
    * Closes the resource if it has been idle for more than `maxIdleMs` milliseconds.
    * idle start time is updated by `startIdle`.
    */
  def closeIdleResource(): Unit = {
    // Strictly greater: with maxIdleMs 30000 and idle started at 1000, closing happens only after
    // 31000.
    this.synchronized {
      if (idleStartMs != Long.MaxValue && time.milliseconds - idleStartMs > maxIdleMs())
        closeResource()
    }
  }

  /**
    * Starts idle timer for this resource, making it eligible to be shutdown if the resource
    * is not used for `maxIdleMs`. Once the timer is started, the resource will be closed
    * only if `closeIdleResource` is invoked and the idle period has elapsed. If `getOrCreate`
    * is invoked before that, the timer will be cancelled and the resource will be used until
    * the timer is started again with `startIdle`.
    */
  def startIdle(): Unit = {
    // A running timer is left alone, so repeated calls do not push back its start.
    if (idleStartMs == Long.MaxValue) {
      currentValue match {
        case Some(value) =>
          debug(s"Starting idle time for resource $value")
          idleStartMs = time.milliseconds
        case None =>
      }
    }
  }
}
