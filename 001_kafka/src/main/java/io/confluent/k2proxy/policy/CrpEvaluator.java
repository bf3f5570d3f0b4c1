package io.confluent.k2proxy.policy;

import com.google.protobuf.Descriptors;

import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Policy;
import io.confluent.resourcemanager.policy.evaluator.Activation;
import io.confluent.resourcemanager.policy.evaluator.PolicyEvaluator;
import io.confluent.rm.kafka.crp.PolicyClasses;
import io.confluent.rm.kafka.crp.v1.ClientVersion;
import io.confluent.rm.kafka.crp.v1.Cluster;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CEL-backed matching of a {@link Policy}'s {@code rules} against a request having
 * the appropriate CRP v1 types (e.g., {@code ClientVersion}).
 */
public class CrpEvaluator {

  private static final Logger LOG = LoggerFactory.getLogger(CrpEvaluator.class);

  private final Map<String, PolicyEvaluator> evaluatorsByType;

  private CrpEvaluator(Map<String, PolicyEvaluator> evaluatorsByType) {
    this.evaluatorsByType = evaluatorsByType;
  }

  /**
   * Holder class defers building the evaluator until the first create() call; JVM class
   * initialization makes that build happen once, and every caller shares the one instance.
   */
  private static final class SingletonHolder {
    private static final CrpEvaluator INSTANCE =
        new CrpEvaluator(Map.of(
            PolicyTypes.VERSION,
            PolicyEvaluator.forPolicyClassWithTypes(
                PolicyClasses.VERSION,
                new Descriptors.FileDescriptor[] {
                    ClientVersion.getDescriptor().getFile(),
                    Cluster.getDescriptor().getFile()})));
  }

  public static CrpEvaluator create() {
    return SingletonHolder.INSTANCE;
  }

  public enum MatchResult {
    /** Request matches the policy's rules. */
    MATCH,
    /** Request does not match the policy's rules. */
    NO_MATCH,
    /** CEL evaluation threw; treat as no-match. */
    EVALUATION_ERROR,
    /** No evaluator registered for the policy's type; treat as no-match. */
    NO_EVALUATOR
  }

  // Keeps only the leading major.minor.patch part of a version string.
  private static final java.util.regex.Pattern SEMVER_PREFIX =
      java.util.regex.Pattern.compile("^(\\d+\\.\\d+\\.\\d+)");

  /**
   * Keeps the leading major.minor.patch, e.g. "3.7.1-ce" gives "3.7.1". "3.7" and "" have no such
   * prefix and are returned unchanged. A null argument is not handled here, so callers pass ""
   * instead.
   */
  static String semverPrefix(String version) {
    Matcher m = SEMVER_PREFIX.matcher(version);
    return m.find() ? m.group(1) : version;
  }

  /**
   * A null clientName throws, but a null clientVersion is evaluated as "". Any exception from CEL
   * evaluation becomes EVALUATION_ERROR rather than propagating.
   */
  public MatchResult matchesVersion(Policy policy, String clientName, String clientVersion) {
    if (clientName == null) {
      throw new IllegalStateException("clientName must not be null");
    }

    PolicyEvaluator evaluator = evaluatorsByType.get(PolicyTypes.VERSION);
    if (evaluator == null) {
      // All supported CRP types are registered at construction; a missing one is treated as no-match.
      LOG.warn("No evaluator for VERSION policy type, defaulting to no-match");
      return MatchResult.NO_EVALUATOR;
    }

    ClientVersion input = ClientVersion.newBuilder()
        .setName(clientName)
        .setVersion(semverPrefix(clientVersion != null ? clientVersion : ""))
        .build();
    try {
      // Rules see the client input under the variable name "version".
      Activation activation = Activation.builder().with("version", input).build();
      return evaluator.evaluateRule(policy, activation) ? MatchResult.MATCH : MatchResult.NO_MATCH;
    } catch (Exception e) {
      LOG.debug("CEL evaluation failed: {}, clientVersion={}, rules={}",
          e.getMessage(), input, policy.getSpec().getRulesList(), e);
      return MatchResult.EVALUATION_ERROR;
    }
  }
}
