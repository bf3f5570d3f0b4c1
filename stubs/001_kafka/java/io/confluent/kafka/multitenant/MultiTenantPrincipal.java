// Stand-in for the broker's multi-tenant machinery (which can't be had here): the principal of a
// client of a tenant's logical cluster, with the tenant it belongs to.
package io.confluent.kafka.multitenant;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class MultiTenantPrincipal extends KafkaPrincipal {

  private final TenantMetadata tenantMetadata;

  public MultiTenantPrincipal(String name, TenantMetadata tenantMetadata) {
    super(KafkaPrincipal.USER_TYPE, name);
    this.tenantMetadata = tenantMetadata;
  }

  public TenantMetadata tenantMetadata() {
    return tenantMetadata;
  }
}
