// Stand-in for the resource manager (RM) client library (an outside service's SDK): the client calls
// that this project's code and the other RM stand-ins make. InMemoryRm serves them.
package io.confluent.rm.api;

import com.google.protobuf.Message;

import io.confluent.resourcemanager.api.model.identifier.ObjectIdentifier;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface RmClient {

  /** A watch of the resources of one type, set up through the returned builder. */
  <T extends Message> RmWatcher<T> watch(Class<T> type);

  /** The resource with the identifier's type, scope and name, or empty when there is none. */
  <T extends Message> CompletableFuture<Optional<T>> get(ObjectIdentifier<T> id);

  /**
   * Replaces a stored resource (its status or finalizers, say) and completes with the stored copy.
   * The last writer wins: the resource version sent is not checked.
   */
  <T extends Message> CompletableFuture<T> update(T resource);
}
