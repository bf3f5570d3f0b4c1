// Stand-in for the broker's request interceptor plug-in (broker machinery that can't be had here):
// what the Netty listener hands an interceptor of a connection's requests.
package org.apache.kafka.server.interceptor;

import org.apache.kafka.server.multitenant.TenantConfigSource;
import org.apache.kafka.server.quota.ClientRequestQuotaManager;

public interface BrokerInterceptor {

  void setRequestRateQuotaManager(ClientRequestQuotaManager requestQuotaManager);

  void setTenantConfigSource(TenantConfigSource tenantConfigSource);
}
