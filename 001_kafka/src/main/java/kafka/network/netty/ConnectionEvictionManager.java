package kafka.network.netty;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.kafka.common.utils.Time;

/**
 * Closes a listener's connections gracefully, at most one per expire interval, oldest first: a
 * connection older than the maximum age, or the oldest one while the listener has reached its
 * maximum number of connections. Tracking runs on the manager's own thread.
 */
class ConnectionEvictionManager implements AutoCloseable {

    private record TrackedConnection(String connectionId, long createdMs, Runnable closeGracefully) {
    }

    private final Time time;
    private final BooleanSupplier maxConnectionsReached;
    private final ScheduledExecutorService executor;
    /** By sequence id, oldest first; used on the executor's thread only. */
    private final Map<Long, TrackedConnection> connections = new LinkedHashMap<>();
    private volatile long connectionMaxAgeMs;

    ConnectionEvictionManager(NettyKafkaListenerMetrics listenerMetrics, Time time, long connectionMaxAgeMs,
                              long connectionMinExpireIntervalMs, BooleanSupplier maxConnectionsReached) {
        this.time = time;
        this.connectionMaxAgeMs = connectionMaxAgeMs;
        this.maxConnectionsReached = maxConnectionsReached;
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "netty-connection-eviction");
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleWithFixedDelay(this::evictOne, connectionMinExpireIntervalMs, connectionMinExpireIntervalMs,
                TimeUnit.MILLISECONDS);
    }

    void setConnectionMaxAgeTime(long connectionMaxAgeMs) {
        this.connectionMaxAgeMs = connectionMaxAgeMs;
    }

    void trackConnectionAsync(String connectionId, long createdMs, long seqId, Runnable closeGracefully) {
        executor.execute(() -> connections.put(seqId, new TrackedConnection(connectionId, createdMs, closeGracefully)));
    }

    void untrackConnectionAsync(String connectionId, long createdMs, long seqId) {
        executor.execute(() -> connections.remove(seqId));
    }

    private void evictOne() {
        Iterator<TrackedConnection> oldest = connections.values().iterator();
        if (!oldest.hasNext()) {
            return;
        }
        TrackedConnection connection = oldest.next();
        if (time.milliseconds() - connection.createdMs() >= connectionMaxAgeMs || maxConnectionsReached.getAsBoolean()) {
            oldest.remove();
            try {
                connection.closeGracefully().run();
            } catch (RuntimeException e) {
                // The stream's event loop has stopped: the connection is closing anyway.
            }
        }
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
