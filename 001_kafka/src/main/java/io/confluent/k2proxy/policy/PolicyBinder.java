package io.confluent.k2proxy.policy;

import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Policy;

/** Determines whether a {@link Policy} applies to a logical cluster based on CEL scope conditions. */
public interface PolicyBinder {

  /**
   * @return true if the policy's scope conditions match the given LKC; false on no-match or
   *         CEL evaluation error (fail-closed)
   */
  boolean doesPolicyApplyToLkc(Policy policy, LkcAttrs lkcAttrs, String lkc);
}
