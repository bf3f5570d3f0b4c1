// Stand-in for the resource manager (RM) client library (an outside service's SDK): the names of the
// scope attributes in a resource's metadata.
package io.confluent.resourcemanager.api.model.scope;

public enum ScopingAttribute {
  ORG("organization"),
  ENVIRONMENT("environment");

  private final String scopeName;

  ScopingAttribute(String scopeName) {
    this.scopeName = scopeName;
  }

  public String scopeName() {
    return scopeName;
  }
}
