package org.apache.kafka.common.security.authenticator;

import java.net.InetAddress;
import java.util.function.Consumer;

import org.apache.kafka.common.network.ProxyTlvProvider;
import org.apache.kafka.common.network.netty.AbstractDirectSendTransport;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.internals.LogContext;

/**
 * What a SASL server authenticator of a Netty stream works with: the transport that sends its
 * responses, the client connection's PROXY protocol TLVs, and the hooks to call once
 * authentication has resolved the client's logical cluster and principal. The listener
 * authenticates PLAINTEXT and SSL streams only here: no SASL authenticator sends through the
 * transport or resolves an authentication, so neither the transport nor the hooks are kept.
 */
public class SaslNettyTransport {

    /** The outcome of a SASL authentication: the client's logical cluster (or null) and principal. */
    public record AuthResult(String lkc, KafkaPrincipal principal) {
    }

    private volatile ProxyTlvProvider proxyTlvProvider;

    public SaslNettyTransport(LogContext logContext, NettyStream stream, InetAddress clientAddress, Integer clientPort,
                              boolean enableIpFilteringForLoopback, Runnable mtlsCredentialsIgnoredCallback) {
    }

    public void sendTransport(AbstractDirectSendTransport sendTransport) {
    }

    public ProxyTlvProvider proxyTlvProvider() {
        return proxyTlvProvider;
    }

    public void proxyTlvProvider(ProxyTlvProvider proxyTlvProvider) {
        this.proxyTlvProvider = proxyTlvProvider;
    }

    /** The PROXY protocol command the client connection arrived with; a stream carries none. */
    public String proxyProtocolCommand() {
        return null;
    }

    public void addAuthResolvedHook(Consumer<AuthResult> hook) {
    }
}
