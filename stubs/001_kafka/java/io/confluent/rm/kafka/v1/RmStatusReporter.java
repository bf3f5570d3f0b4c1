// Stand-in for the resource manager (RM) client library (an outside service's SDK): writes the
// status and finalizers of resources that this broker acts on.
package io.confluent.rm.kafka.v1;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.Condition;

import java.util.concurrent.CompletableFuture;

public interface RmStatusReporter<T> {

  /** A local copy whose status observes the resource's spec generation. */
  T setObservedGeneration(T resource);

  /**
   * Writes the resource's observed generation and the condition, which replaces the condition of
   * the same type, onto the stored resource; completes with the stored copy.
   */
  CompletableFuture<T> reportStatus(T resource, Condition condition);

  /** The stored copy of the resource. */
  CompletableFuture<T> getLatest(T resource);

  CompletableFuture<T> addFinalizer(T resource, String finalizer);

  /** Completes with the resource as given when it is gone already. */
  CompletableFuture<T> deleteFinalizer(T resource, String finalizer);
}
