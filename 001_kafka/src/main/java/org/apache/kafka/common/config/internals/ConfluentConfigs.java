package org.apache.kafka.common.config.internals;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.AbstractConfig;

/**
 * Config helpers of the broker's internal clients.
 */
public class ConfluentConfigs {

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
}
