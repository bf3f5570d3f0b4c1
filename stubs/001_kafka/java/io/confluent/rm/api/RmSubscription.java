// Stand-in for the resource manager (RM) client library (an outside service's SDK): a running watch.
package io.confluent.rm.api;

public interface RmSubscription {

  /** Stops the watch; no handler is called after this returns. */
  void close();
}
