// Stand-in for the resource manager (RM) client library (an outside service's SDK): names one
// resource by location, scope, name and type.
package io.confluent.resourcemanager.api.model.identifier;

import io.confluent.resourcemanager.api.model.location.Location;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ScopeAttribute;

import java.util.List;

public final class ObjectIdentifier<T> {

  private final Location location;
  private final List<ScopeAttribute> scope;
  private final String name;
  private final Class<T> type;

  public ObjectIdentifier(Location location, List<ScopeAttribute> scope, String name, Class<T> type) {
    this.location = location;
    this.scope = scope;
    this.name = name;
    this.type = type;
  }

  public Location getLocation() {
    return location;
  }

  public List<ScopeAttribute> getScope() {
    return scope;
  }

  public String getName() {
    return name;
  }

  public Class<T> getType() {
    return type;
  }
}
