// Stand-in for the resource manager (RM) client library (an outside service's SDK): builds clients
// of one RM and holds what they share.
package io.confluent.rm.api;

public interface RmClientFactory {

  RmClient buildClient() throws Exception;

  /** Releases what the factory holds; its clients are not to be used after this. */
  void close();
}
