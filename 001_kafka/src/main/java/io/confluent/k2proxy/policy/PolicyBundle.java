package io.confluent.k2proxy.policy;

import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Policy;

import java.util.List;
import java.util.Map;

/** The CRP policies bound to one LKC, by policy type. */
public record PolicyBundle(Map<String, List<Policy>> policies) {

  private static final PolicyBundle EMPTY = new PolicyBundle(Map.of());

  public static PolicyBundle empty() {
    return EMPTY;
  }

  /** True when no type holds a policy. */
  public boolean isEmpty() {
    return policies.values().stream().allMatch(List::isEmpty);
  }
}
