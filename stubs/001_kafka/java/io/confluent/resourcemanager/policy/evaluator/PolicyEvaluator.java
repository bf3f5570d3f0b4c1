// Stand-in for the resource manager's policy evaluator library (outside code): hands a policy's scope
// conditions and rules, with the activation's values, to the CEL library (dev.cel), which compiles
// and evaluates them. Each activation value is declared as a variable of its protobuf message type;
// the evaluator knows the given files' types and the CRN's. A policy matches when every condition
// (or rule) holds; an expression that does not compile, type-check as a bool or evaluate throws.
package io.confluent.resourcemanager.policy.evaluator;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import dev.cel.bundle.Cel;
import dev.cel.bundle.CelFactory;
import dev.cel.common.CelException;
import dev.cel.common.types.SimpleType;
import dev.cel.common.types.StructTypeReference;

import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Crn;
import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Policy;

import java.util.List;
import java.util.Map;

public final class PolicyEvaluator {

  /** The activation name of the policy target's CRN. */
  public static final String CRN = "crn";

  private final String policyClass;
  private final Cel cel;

  private PolicyEvaluator(String policyClass, Cel cel) {
    this.policyClass = policyClass;
    this.cel = cel;
  }

  public static PolicyEvaluator forPolicyClassWithTypes(String policyClass, Descriptors.FileDescriptor[] types) {
    return new PolicyEvaluator(policyClass, CelFactory.standardCelBuilder()
        .addFileTypes(types)
        .addFileTypes(Crn.getDescriptor().getFile())
        .setResultType(SimpleType.BOOL)
        .build());
  }

  public boolean matchesCondition(Policy policy, Activation activation) throws CelException {
    return allHold(policy, policy.getSpec().getScope().getConditionsList(), activation);
  }

  public boolean evaluateRule(Policy policy, Activation activation) throws CelException {
    return allHold(policy, policy.getSpec().getRulesList(), activation);
  }

  private boolean allHold(Policy policy, List<String> expressions, Activation activation) throws CelException {
    if (!policy.getSpec().getType().equals(policyClass)) {
      throw new IllegalArgumentException("a " + policyClass + " evaluator got a " + policy.getSpec().getType());
    }
    var builder = cel.toCelBuilder();
    for (Map.Entry<String, Object> variable : activation.variables().entrySet()) {
      builder.addVar(variable.getKey(), variable.getValue() instanceof Message message
          ? StructTypeReference.create(message.getDescriptorForType().getFullName()) : SimpleType.DYN);
    }
    Cel withVariables = builder.build();
    for (String expression : expressions) {
      if (!(Boolean) withVariables.createProgram(withVariables.compile(expression).getAst()).eval(activation.variables())) {
        return false;
      }
    }
    return true;
  }
}
