package kafka.network.netty;

import java.util.Set;

/** Builds the authenticators of a Netty listener's streams. */
interface ChannelBuilder extends AutoCloseable {

    /** The SASL mechanisms its streams authenticate with; none for PLAINTEXT and SSL. */
    Set<String> securityMechanisms();

    @Override
    void close();
}
