// Stand-in for the resource manager's policy evaluator library (outside code): the named values a
// policy's CEL expressions see.
package io.confluent.resourcemanager.policy.evaluator;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Activation {

  private final Map<String, Object> variables;

  private Activation(Map<String, Object> variables) {
    this.variables = variables;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Map<String, Object> variables() {
    return variables;
  }

  public static final class Builder {

    private final Map<String, Object> variables = new LinkedHashMap<>();

    public Builder with(String name, Object value) {
      variables.put(name, value);
      return this;
    }

    public Activation build() {
      return new Activation(Map.copyOf(variables));
    }
  }
}
