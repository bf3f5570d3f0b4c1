package kafka.network.netty;

import java.util.Optional;

import org.apache.kafka.common.network.Authenticator;
import org.apache.kafka.common.security.auth.AuthenticationContext;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipalBuilder;
import org.apache.kafka.common.security.auth.KafkaPrincipalSerde;

/**
 * The authenticator of a PLAINTEXT or SSL stream: nothing to exchange, the principal comes from the
 * listener's principal builder and what the connection tells (its TLS session, if any).
 */
class NettyAuthenticator implements Authenticator {

    private final KafkaPrincipalBuilder principalBuilder;
    private final AuthenticationContext context;

    NettyAuthenticator(KafkaPrincipalBuilder principalBuilder, AuthenticationContext context) {
        this.principalBuilder = principalBuilder;
        this.context = context;
    }

    KafkaPrincipalBuilder principalBuilder() {
        return principalBuilder;
    }

    AuthenticationContext context() {
        return context;
    }

    @Override
    public void authenticate() {
    }

    @Override
    public KafkaPrincipal principal() {
        return principalBuilder.build(context);
    }

    @Override
    public Optional<KafkaPrincipalSerde> principalSerde() {
        return Optional.of(principalBuilder);
    }

    @Override
    public boolean complete() {
        return true;
    }

    @Override
    public void close() {
    }
}
