package io.confluent.k2proxy.policy;

import static org.junit.Assert.assertEquals;

import io.confluent.k2proxy.policy.CrpEvaluator.MatchResult;
import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Policy;
import org.junit.Test;

/** A VERSION policy's rules against client names and versions, through CEL. */
public class CrpEvaluatorTest {

  @Test
  public void matchNoMatchAndEvaluationError() {
    Policy policy = PolicyCacheImplTest.policy("v1", "true");
    CrpEvaluator evaluator = CrpEvaluator.create();
    // The version is cut to its major.minor.patch before the rule sees it.
    assertEquals(MatchResult.MATCH, evaluator.matchesVersion(policy, "librdkafka", "2.3.0-RC1"));
    assertEquals(MatchResult.NO_MATCH, evaluator.matchesVersion(policy, "librdkafka", "2.2.0"));
    Policy unparsable = policy.toBuilder().setSpec(policy.getSpec().toBuilder().clearRules().addRules("version.name ==")).build();
    assertEquals(MatchResult.EVALUATION_ERROR, evaluator.matchesVersion(unparsable, "librdkafka", "2.3.0"));
  }
}
