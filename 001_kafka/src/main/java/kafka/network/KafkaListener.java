package kafka.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.network.ReverseChannel;
import org.apache.kafka.server.multitenant.TenantConfigSource;

/**
 * A listener of the broker: accepts the connections of one endpoint and hands their requests to
 * the broker. {@link #startedFuture} completes once it accepts connections.
 */
public abstract class KafkaListener implements Reconfigurable, AutoCloseable {

    protected final Endpoint endpoint;
    protected final CompletableFuture<Void> startedFuture = new CompletableFuture<>();

    protected KafkaListener(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public abstract void start();

    /** Starts shutting down without waiting for it to finish. */
    public abstract void beginShutdown();

    @Override
    public abstract void close();

    public abstract ListenerName listenerName();

    /** Closes the connections that authenticated with the credential. */
    public abstract void closeConnectionsWithCredential(PublicCredential credential);

    public abstract void setTenantConfigSource(TenantConfigSource source);

    /** The port the listener is bound to. */
    protected abstract int localPort();

    /** Takes over a connection reversed by a peer broker. */
    protected abstract void reverseAndAdd(ReverseChannel reverseChannel);

    protected abstract List<ProcessorMetrics> processorMetrics();

    /** What a network processor of the listener reports. */
    public interface ProcessorMetrics {

        Map<String, String> metricTags();

        int delayedThrottledNewConnectionCount();
    }
}
