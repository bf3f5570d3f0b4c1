package io.confluent.k2proxy.policy;

/**
 * Organization and environment identifiers for an LKC, needed to build the CRN used when
 * matching policy scope conditions.
 */
public record LkcAttrs(String org, String env) {}
