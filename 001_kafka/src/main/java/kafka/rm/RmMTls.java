package kafka.rm;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

/**
 * The TLS client settings with which the broker reaches the resource manager (mutual TLS): the
 * broker's own SSL settings, its keystore as its identity and its truststore for the RM's.
 */
final class RmMTls {

    private RmMTls() {
    }

    static Map<String, ?> getSslClientConfig(KafkaConfig config) {
        return new ConfigDef().withClientSslSupport().parse(config.originals());
    }
}
