/*
 * Chooses which Netty channel builder to build from the listener's security protocol. Each builder
 * gets the broker configuration merged with the listener's own overrides, plus a principal builder
 * made by the common-network factory. Only PLAINTEXT, SSL and the two SASL protocols are served.
 */
package kafka.network.netty;

import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.internals.BrokerSecurityConfigs;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.RequestCallback;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.security.auth.KafkaPrincipalBuilder;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.authenticator.CredentialCache;
import org.apache.kafka.common.security.ssl.SslPrincipalMapper;
import org.apache.kafka.common.security.token.delegation.internals.DelegationTokenCache;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;

/** Makes the channel builder of a Netty listener from the listener's settings. */
final class ChannelBuilders {

    /**
     * Static helpers only; never instantiated.
     */
    private ChannelBuilders() {
    }

    @SuppressWarnings("checkstyle:ParameterNumber")
    static ChannelBuilder serverChannelBuilder(ListenerName listenerName, boolean isInterBrokerListener,
                                               SecurityProtocol securityProtocol, AbstractConfig config,
                                               CredentialCache credentialCache, DelegationTokenCache tokenCache,
                                               Time time, LogContext logContext,
                                               Function<Short, ApiVersionsResponse> apiVersionSupplier,
                                               RequestCallback requestCallback, Metrics metrics) {
        // Every branch sees the merged map, so a listener-scoped key beats the broker-wide one.
        Map<String, Object> configs = channelBuilderConfigs(config, listenerName);
        switch (securityProtocol) {
            case PLAINTEXT:
                return new PlaintextChannelBuilder(listenerName, principalBuilder(configs, null));
            case SSL:
                // Only SSL builds a mapper from the mapping rules, so certificate-derived names
                // are rewritten there; the other protocols pass null.
                return new SslChannelBuilder(listenerName, principalBuilder(configs, SslPrincipalMapper.fromRules(
                        (String) configs.get(BrokerSecurityConfigs.SSL_PRINCIPAL_MAPPING_RULES_CONFIG))));
            case SASL_PLAINTEXT:
            case SASL_SSL:
                // Both SASL variants share one builder class, which receives the protocol itself
                // along with the credential and token caches and the ApiVersions supplier.
                return new NettySaslChannelBuilder(listenerName, securityProtocol, configs, credentialCache, tokenCache,
                        apiVersionSupplier, principalBuilder(configs, null));
            default:
                // Any other protocol fails fast with IllegalArgumentException.
                throw new IllegalArgumentException("The Netty listener " + listenerName
                        + " can't authenticate " + securityProtocol + " streams");
        }
    }

    private static KafkaPrincipalBuilder principalBuilder(Map<String, Object> configs, SslPrincipalMapper sslPrincipalMapper) {
        return org.apache.kafka.common.network.ChannelBuilders.createPrincipalBuilder(configs, null, sslPrincipalMapper);
    }

    /** The broker's settings with the listener's own (listener.name.x.*) ones in their place. */
    static Map<String, Object> channelBuilderConfigs(AbstractConfig config, ListenerName listenerName) {
        // For a listener named INTERNAL the prefix is listener.name.internal., so
        // listener.name.internal.ssl.keystore.location replaces ssl.keystore.location in the
        // result.
        return config.valuesWithPrefixOverride(listenerName.configPrefix());
    }

    /**
     * On a SASL_SSL listener TLS client authentication is off unless the listener sets it itself;
     * other listeners keep their ssl.client.auth (null: no override).
     */
    static String getSslClientAuthOverride(SecurityProtocol securityProtocol, AbstractConfig config,
                                           ListenerName listenerName, Map<String, Object> configs) {
        // Checks originals (what was actually set) for the listener-prefixed key only. A SASL_SSL
        // listener named EXTERNAL without listener.name.external.ssl.client.auth gets none, even
        // if ssl.client.auth is set broker-wide.
        return securityProtocol == SecurityProtocol.SASL_SSL
                && !config.originals().containsKey(listenerName.configPrefix() + BrokerSecurityConfigs.SSL_CLIENT_AUTH_CONFIG)
                ? "none" : null;
    }
}
