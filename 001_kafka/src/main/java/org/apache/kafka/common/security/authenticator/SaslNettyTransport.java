package org.apache.kafka.common.security.authenticator;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kafka.network.netty.RequestChannel;

import org.apache.kafka.common.network.ProxyTlvProvider;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.internals.LogContext;

/**
 * What a SASL server authenticator of a Netty stream works with: the stream and its client, the
 * transport that sends its responses, the client connection's PROXY protocol TLVs, and the hooks to
 * call once authentication has resolved the client's logical cluster and principal.
 */
public class SaslNettyTransport {

    /** The outcome of a SASL authentication: the client's logical cluster (or null) and principal. */
    public record AuthResult(String lkc, KafkaPrincipal principal) {
    }

    /** The public part of a SASL credential: the mechanism and the user a stream authenticated as. */
    public record SaslCredential(String mechanism, String user) implements PublicCredential {

        @Override
        public boolean matches(PublicCredential other) {
            return equals(other);
        }
    }

    private final NettyStream stream;
    private final InetAddress clientAddress;
    private final List<Consumer<AuthResult>> authResolvedHooks = new CopyOnWriteArrayList<>();
    private volatile RequestChannel.ProxyChannel sendTransport;
    private volatile ProxyTlvProvider proxyTlvProvider;

    public SaslNettyTransport(LogContext logContext, NettyStream stream, InetAddress clientAddress, Integer clientPort,
                              boolean enableIpFilteringForLoopback, Runnable mtlsCredentialsIgnoredCallback) {
        this.stream = stream;
        this.clientAddress = clientAddress;
    }

    public NettyStream stream() {
        return stream;
    }

    public InetAddress clientAddress() {
        return clientAddress;
    }

    public void sendTransport(RequestChannel.ProxyChannel sendTransport) {
        this.sendTransport = sendTransport;
    }

    /**
     * Hands a response of the authentication exchange to the send transport on the stream's event
     * loop, behind what the loop has queued: the stream finishes taking the request in first.
     */
    public void sendResponse(RequestChannel.Response response) {
        stream.runOnEventLoop(() -> sendTransport.receiveResponseFromKafka(response), false);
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
        authResolvedHooks.add(hook);
    }

    /** Runs the hooks, in the order they were added, once authentication has resolved the client. */
    public void authResolved(AuthResult result) {
        authResolvedHooks.forEach(hook -> hook.accept(result));
    }
}
