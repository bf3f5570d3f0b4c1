// Stand-in for the resource manager (RM) client library (an outside service's SDK): orders resource
// versions, which InMemoryRm hands out as increasing positive integers.
package io.confluent.resourcemanager.apimachinery.resourceversion;

public final class ResourceVersion {

  private ResourceVersion() {
  }

  public static int compareResourceVersion(String a, String b) throws InvalidResourceVersionException {
    return Long.compare(parse(a), parse(b));
  }

  private static long parse(String version) throws InvalidResourceVersionException {
    try {
      long parsed = Long.parseLong(version);
      if (parsed > 0) {
        return parsed;
      }
    } catch (NumberFormatException e) {
      // reported below
    }
    throw new InvalidResourceVersionException("not a resource version: '" + version + "'");
  }

  public static class InvalidResourceVersionException extends Exception {
    public InvalidResourceVersionException(String message) {
      super(message);
    }
  }
}
