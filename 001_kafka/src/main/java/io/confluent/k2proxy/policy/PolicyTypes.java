package io.confluent.k2proxy.policy;

import java.util.Set;

/** CRP type identifiers shared across the cache, binder, and evaluator. */
public final class PolicyTypes {
  /**
   * Values must equal the policy spec type strings, since evaluators are looked up by
   * getSpec().getType().
   */
  public static final String ACKS = "AcksPolicy";
  public static final String COMPRESSION = "CompressionPolicy";
  public static final String NAMING = "NamingPolicy";
  public static final String VERSION = "VersionPolicy";

  /** All CRP policy types that the cache filters and the binder evaluates. */
  public static final Set<String> CRP_POLICY_TYPES = Set.of(
      ACKS, COMPRESSION, NAMING, VERSION);

  /**
   * Constants holder; not instantiable.
   */
  private PolicyTypes() {
  }
}
