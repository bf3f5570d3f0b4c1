// Stand-in for the resource manager's client-request-policy library (an outside service's SDK): the
// policy classes an evaluator is made for, named as the policy spec types.
package io.confluent.rm.kafka.crp;

public final class PolicyClasses {

  public static final String VERSION = "VersionPolicy";
  public static final String ACKS = "AcksPolicy";

  private PolicyClasses() {
  }
}
