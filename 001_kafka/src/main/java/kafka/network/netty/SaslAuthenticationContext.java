package kafka.network.netty;

import java.net.InetAddress;
import java.util.Optional;
import java.util.function.Predicate;

import javax.net.ssl.SSLSession;
import javax.security.sasl.SaslServer;

import org.apache.kafka.common.network.ProxyTlvProvider;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;

/**
 * Kafka's SASL authentication context, made the way the Netty listener makes it. Only what Kafka's
 * principal builders read is kept: the server, protocol, client address, listener and TLS session.
 */
class SaslAuthenticationContext extends org.apache.kafka.common.security.auth.SaslAuthenticationContext {

    @SuppressWarnings("checkstyle:ParameterNumber")
    SaslAuthenticationContext(long reauthenticationLatencyMs, SaslServer server, SecurityProtocol securityProtocol,
                              InetAddress clientAddress, String listenerName, Optional<SSLSession> sslSession,
                              boolean fromProxy, boolean reauthenticating, PathAwareSniHostName sniHostName,
                              ProxyTlvProvider proxyTlvProvider, String proxyProtocolCommand,
                              Predicate<Object> tenantConfigCheck) {
        super(server, securityProtocol, clientAddress, listenerName, sslSession);
    }
}
