/*
 * Builds one authenticator per TLS stream and hands the principal builder the stream's SSL
 * session, client address and listener name. It offers no SASL mechanisms and closes an
 * AutoCloseable principal builder on close.
 */
package kafka.network.netty;

import java.net.InetAddress;
import java.util.Set;

import org.apache.kafka.common.network.Authenticator;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.security.auth.KafkaPrincipalBuilder;
import org.apache.kafka.common.security.auth.SslAuthenticationContext;
import org.apache.kafka.common.utils.Utils;

/** The channel builder of an SSL Netty listener: principals come from the TLS session. */
class SslChannelBuilder implements ChannelBuilder {

    private final ListenerName listenerName;
    private final KafkaPrincipalBuilder principalBuilder;

    SslChannelBuilder(ListenerName listenerName, KafkaPrincipalBuilder principalBuilder) {
        this.listenerName = listenerName;
        this.principalBuilder = principalBuilder;
    }

    Authenticator buildNettyAuthenticator(NettyStream stream, InetAddress clientAddress) {
        return new NettyAuthenticator(principalBuilder,
                new SslAuthenticationContext(stream.sslSession().orElseThrow(), clientAddress, listenerName.value()));
    }

    @Override
    public Set<String> securityMechanisms() {
        return Set.of();
    }

    @Override
    public void close() {
        if (principalBuilder instanceof AutoCloseable closeable) {
            Utils.closeQuietly(closeable, "principal builder");
        }
    }
}
