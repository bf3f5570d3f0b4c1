// Stand-in for the resource manager (RM) client library (an outside service's SDK): where a resource
// lives. InMemoryRm has one location, the default.
package io.confluent.resourcemanager.api.model.location;

public final class Location {

  private static final Location DEFAULT = new Location();

  private Location() {
  }

  public static Location Default() {
    return DEFAULT;
  }
}
