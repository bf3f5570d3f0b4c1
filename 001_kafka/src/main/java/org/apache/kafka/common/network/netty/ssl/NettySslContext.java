package org.apache.kafka.common.network.netty.ssl;

import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.network.ConnectionMode;
import org.apache.kafka.common.security.ssl.SslFactory;

/**
 * The TLS side of a Netty listener, built from the Kafka ssl.* settings of the listener through
 * Kafka's {@link SslFactory}, and reconfigurable the same way.
 */
public class NettySslContext implements AutoCloseable {

    private final SslFactory sslFactory;

    private NettySslContext(SslFactory sslFactory) {
        this.sslFactory = sslFactory;
    }

    /** @param clientAuthOverride the ssl.client.auth value that replaces the configured one, or null */
    public static NettySslContext forServer(String clientAuthOverride) {
        return new NettySslContext(new SslFactory(ConnectionMode.SERVER, clientAuthOverride, false));
    }

    public void configure(Map<String, ?> configs) {
        sslFactory.configure(configs);
    }

    public Set<String> reconfigurableConfigs() {
        return sslFactory.reconfigurableConfigs();
    }

    public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
        sslFactory.validateReconfiguration(configs);
    }

    public void reconfigure(Map<String, ?> configs) {
        sslFactory.reconfigure(configs);
    }

    /** A TLS handler for a new connection from the peer; with http2 it offers h2 through ALPN. */
    public SslHandler newHandler(InetSocketAddress peer, boolean http2) {
        SSLEngine engine = sslFactory.createSslEngine(peer.getHostString(), peer.getPort());
        if (http2) {
            SSLParameters parameters = engine.getSSLParameters();
            parameters.setApplicationProtocols(new String[] {"h2"});
            engine.setSSLParameters(parameters);
        }
        return new SslHandler(engine);
    }

    @Override
    public void close() {
        sslFactory.close();
    }
}
