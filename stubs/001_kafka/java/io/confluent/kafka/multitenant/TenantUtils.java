// Stand-in for the broker's multi-tenant machinery (which can't be had here): a tenant's resource
// names carry the tenant prefix ("<logical cluster id>_").
package io.confluent.kafka.multitenant;

public final class TenantUtils {

  private TenantUtils() {
  }

  /** The name without the prefix; a name that doesn't start with it is returned as it is. */
  public static String removeTenantPrefix(String prefix, String name) {
    return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
  }
}
