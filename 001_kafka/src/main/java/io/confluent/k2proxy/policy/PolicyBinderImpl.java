/*
 * Decides whether a policy's scope conditions select one logical cluster by picking a CEL
 * evaluator for the policy's spec type, building Cluster and CRN inputs from the cluster id and
 * its org/env, and asking the evaluator to match the conditions. The evaluator map is built once
 * per instance and holds only the VERSION and ACKS types, so COMPRESSION and NAMING policies take
 * the no-evaluator path. Each failure path (unknown type, missing org or env, evaluation
 * exception) logs a warning and returns false.
 */
package io.confluent.k2proxy.policy;

import com.google.protobuf.Descriptors;

import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Crn;
import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Policy;
import io.confluent.resourcemanager.policy.evaluator.Activation;
import io.confluent.resourcemanager.policy.evaluator.PolicyEvaluator;
import io.confluent.rm.kafka.crp.PolicyClasses;
import io.confluent.rm.kafka.crp.v1.Acks;
import io.confluent.rm.kafka.crp.v1.ClientVersion;
import io.confluent.rm.kafka.crp.v1.Cluster;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CEL-backed policy binding using {@link PolicyEvaluator#matchesCondition(Policy, Activation)}.
 * Evaluators are indexed internally by policy type and constructed with full CRP descriptor sets.
 */
public class PolicyBinderImpl implements PolicyBinder {

  private static final Logger LOG = LoggerFactory.getLogger(PolicyBinderImpl.class);



  // Evaluators keyed by policy type name.
  private final Map<String, PolicyEvaluator> evaluatorsByType = Map.of(
      PolicyTypes.VERSION,
      PolicyEvaluator.forPolicyClassWithTypes(
          PolicyClasses.VERSION,
          new Descriptors.FileDescriptor[] {
              ClientVersion.getDescriptor().getFile(),
              Cluster.getDescriptor().getFile()}),
      PolicyTypes.ACKS,
      PolicyEvaluator.forPolicyClassWithTypes(
          PolicyClasses.ACKS,
          new Descriptors.FileDescriptor[] {
              Acks.getDescriptor().getFile(),
              Cluster.getDescriptor().getFile()}));

  @Override
  public boolean doesPolicyApplyToLkc(Policy policy, LkcAttrs lkcAttrs, String lkc) {
    // Exact string lookup on the spec type; for example, "CompressionPolicy" has no entry here and
    // yields null.
    PolicyEvaluator evaluator = evaluatorsByType.get(policy.getSpec().getType());
    if (evaluator == null) {
      LOG.warn("No evaluator for policy type {}, defaulting to no-match",
          policy.getSpec().getType());
      return false;
    }

    // Checked before any builder runs, because protobuf setters reject null, and that exception
    // would escape, since the builders sit outside the try below.
    if (lkcAttrs.org() == null || lkcAttrs.env() == null) {
      LOG.warn("Cannot bind policy {} for LKC {}: missing org/env attributes (org={}, env={})",
          policy.getMetadata().getName(), lkc, lkcAttrs.org(), lkcAttrs.env());
      return false;
    }

    // Cluster and CRN inputs for the CEL scope conditions.
    var cluster = Cluster.newBuilder().setId(lkc).build();

    // The cluster id fills both the cloud-cluster and kafka segments of the CRN.
    var crn = Crn.newBuilder()
        .setOrganization(lkcAttrs.org())
        .setEnvironment(lkcAttrs.env())
        .setCloudCluster(lkc)
        .setKafka(lkc)
        .build();

    // Only activation building and evaluation are guarded; an exception here becomes a false
    // result rather than failing the caller.
    try {
      var activation = Activation.builder()
          .with(PolicyEvaluator.CRN, crn)
          .with("cluster", cluster)
          .build();
      // The CEL conditions can refer to both the CRN binding and the "cluster" binding built
      // above.
      return evaluator.matchesCondition(policy, activation);
    } catch (Exception e) {
      LOG.warn("CEL condition evaluation failed for policy {} on lkc {}; treating as no-match; "
          + "conditions={}",
          policy.getMetadata().getName(), lkc, policy.getSpec().getScope().getConditionsList(), e);
      return false;
    }
  }
}
