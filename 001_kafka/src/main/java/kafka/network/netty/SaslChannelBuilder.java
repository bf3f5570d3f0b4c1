/*
 * Adds the SASL-specific steps to a channel builder: receiving a tenant config source, and
 * building one server authenticator per connection that replies over the given transport.
 */
package kafka.network.netty;

import org.apache.kafka.common.network.Authenticator;
import org.apache.kafka.common.network.ChannelMetadataRegistry;
import org.apache.kafka.common.security.authenticator.SaslNettyTransport;
import org.apache.kafka.server.multitenant.TenantConfigSource;

/** The channel builder of a SASL Netty listener; {@link NettySaslChannelBuilder} implements it. */
interface SaslChannelBuilder extends ChannelBuilder {

    void setTenantConfigSource(TenantConfigSource tenantConfigSource);

    Authenticator buildServerAuthenticator(String connectionId, ChannelMetadataRegistry metadataRegistry,
                                           SaslNettyTransport transport);
}
