package org.apache.kafka.common.config.internals;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.network.ConnectionMode;
import org.apache.kafka.common.network.ProxyProtocol;
import org.apache.kafka.server.interceptor.BrokerInterceptor;

/**
 * Defaults of the broker's own settings, readers of settings given as text or as values, and config
 * helpers of the broker's internal clients.
 */
public class ConfluentConfigs {

    /** Connections are never closed for their age. */
    public static final long CONNECTIONS_MAX_AGE_MS_DEFAULT = Long.MAX_VALUE;
    public static final long CONNECTIONS_MIN_EXPIRE_INTERVAL_DEFAULT = 1000L;
    public static final String PROXY_PROTOCOL_VERSION_DEFAULT = ProxyProtocol.NONE.toString();
    public static final String SUBDOMAIN_PREFIX_DEFAULT = "";
    public static final int HTTP2_STREAM_GRACEFUL_CLOSE_TIMEOUT_MS_DEFAULT = 30000;

    /**
     * Client configs that connect to the given listener endpoint of this broker, with the client
     * settings the broker config gives for that listener.
     */
    public static Map<String, Object> clientConfigsForEndpoint(AbstractConfig config, Endpoint endpoint) {
        Map<String, Object> configs = new HashMap<>(
            config.originalsWithPrefix("listener.name." + endpoint.listener().toLowerCase() + "."));
        configs.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, endpoint.host() + ":" + endpoint.port());
        configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, endpoint.securityProtocol().name);
        return configs;
    }

    public static long getLongValueOrDefault(Map<String, ?> configs, String name, long defaultValue) {
        Object value = configs.get(name);
        return value == null ? defaultValue : value instanceof Number n ? n.longValue() : Long.parseLong(value.toString().trim());
    }

    public static int getIntValueOrDefault(Map<String, ?> configs, String name, int defaultValue) {
        Object value = configs.get(name);
        return value == null ? defaultValue : value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString().trim());
    }

    public static boolean getBooleanValueOrDefault(Map<String, ?> configs, String name, boolean defaultValue) {
        Object value = configs.get(name);
        return value == null ? defaultValue : value instanceof Boolean b ? b : Boolean.parseBoolean(value.toString().trim());
    }

    public static String getStringValueOrDefault(Map<String, ?> configs, String name, String defaultValue) {
        Object value = configs.get(name);
        return value == null ? defaultValue : value.toString();
    }

    /** The interceptor of a new connection's requests: none is configured here, so null. */
    public static BrokerInterceptor buildBrokerInterceptor(ConnectionMode mode, Map<String, ?> configs) {
        return null;
    }
}
