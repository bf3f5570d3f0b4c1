package io.confluent.k2proxy.policy;

import java.util.concurrent.CompletableFuture;

/** Immutable snapshot of CRP policies bound to all LKCs hosted on this proxy instance. */
public interface PolicyCache extends AutoCloseable {

  CompletableFuture<Void> start();

  /** Returns all CRP policies bound to the given LKC, or empty bundle if none match. */
  PolicyBundle get(String lkc);

  /**
   * Redeclared without a throws clause, so callers need not catch Exception.
   */
  @Override
  void close();
}
