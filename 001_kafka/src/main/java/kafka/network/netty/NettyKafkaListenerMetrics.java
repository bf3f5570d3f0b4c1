/*
 * Registers a fixed set of listener-wide metrics when constructed and removes exactly those on
 * close. Gauges read atomic counters that callers move up and down as connections pipeline
 * requests and as produce requests and bytes come and go. Counters are sensors that add one per
 * recorded event. Every metric carries the same tags, and each created name is remembered so close
 * can undo it.
 */
package kafka.network.netty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.CumulativeSum;
import org.apache.kafka.common.utils.internals.LogContext;
import org.slf4j.Logger;

/** The listener-wide metrics of a Netty listener, in the group socket-server-metrics. */
class NettyKafkaListenerMetrics implements AutoCloseable {

    /**
     * Resolves to the listener prefix followed by -metrics, shared by every metric here.
     */
    private static final String GROUP = NettyKafkaListener.LISTENER_METRIC_GROUP_PREFIX + "-metrics";

    private final Metrics metrics;
    private final Map<String, String> tags;
    private final Logger log;
    /**
     * Filled as metrics are created, including the scheduled-operation gauge added later, so close
     * covers them too.
     */
    private final List<MetricName> metricNames = new ArrayList<>();
    private final List<String> sensorNames = new ArrayList<>();
    /**
     * Atomic so callers on different threads can adjust them; the gauges read them only when
     * measured.
     */
    private final AtomicLong connectionsWithRequestPipelined = new AtomicLong();
    private final AtomicLong produceInflightRequests = new AtomicLong();
    private final AtomicLong produceInflightBytes = new AtomicLong();
    private final Sensor requestPipelined;
    private final Sensor mtlsCredentialsIgnored;
    private final Sensor responseOnDisconnectedClient;

    NettyKafkaListenerMetrics(Metrics metrics, Map<String, String> tags, LogContext logContext) {
        this.metrics = metrics;
        this.tags = tags;
        this.log = logContext.logger(NettyKafkaListenerMetrics.class);
        gauge("connections-with-request-pipelined-count", "Connections with more than one request in flight",
                connectionsWithRequestPipelined::get);
        gauge("produce-inflight-requests", "Requests in the pipelines of the connections", produceInflightRequests::get);
        gauge("produce-inflight-bytes", "Bytes of produce requests in flight", produceInflightBytes::get);
        this.requestPipelined = counter("request-pipelined-total", "Requests read while another was in flight");
        this.mtlsCredentialsIgnored = counter("mtls-credentials-ignored-no-s2s-mtls-total",
                "Client certificates ignored because the edge connection is not mutually authenticated");
        this.responseOnDisconnectedClient = counter("response-on-disconnected-client-total",
                "Responses dropped because their client had disconnected");
    }

    private void gauge(String name, String description, LongSupplier value) {
        MetricName metricName = metrics.metricName(name, GROUP, description, tags);
        // The cast picks the Measurable overload of addMetric, so the lambda's value is produced
        // on each read rather than stored.
        metrics.addMetric(metricName, (Measurable) (config, now) -> value.getAsLong());
        metricNames.add(metricName);
    }

    private Sensor counter(String name, String description) {
        // Tags are part of the sensor name, so listeners with different tags get separate sensors
        // instead of sharing one.
        String sensorName = name + ":" + tags;
        sensorNames.add(sensorName);
        Sensor sensor = metrics.sensor(sensorName);
        // record() with no value adds 1, so the cumulative sum counts events.
        sensor.add(metrics.metricName(name, GROUP, description, tags), new CumulativeSum());
        return sensor;
    }

    /**
     * Added after construction; the supplier is polled on each read, and the metric is removed on
     * close like the rest.
     */
    void registerScheduledOperationCountMetric(IntSupplier scheduledOperationCount) {
        gauge("scheduled-operation-count", "Stream operations waiting for their delay", scheduledOperationCount::getAsInt);
    }

    void recordMtlsCredentialsIgnoredDueToNoS2sMtls() {
        mtlsCredentialsIgnored.record();
    }

    void increaseConnectionsWithRequestPipelinedCount() {
        connectionsWithRequestPipelined.incrementAndGet();
    }

    void decreaseConnectionsWithRequestPipelinedCount() {
        connectionsWithRequestPipelined.decrementAndGet();
    }

    void increaseRequestPipelinedCount() {
        requestPipelined.record();
    }

    void increaseProduceInflightRequests() {
        produceInflightRequests.incrementAndGet();
    }

    void decreaseProduceInflightRequests() {
        decreaseProduceInflightRequests(1);
    }

    /**
     * Subtracts count in one step; for example, dropping three requests moves 5 to 2.
     */
    void decreaseProduceInflightRequests(int count) {
        produceInflightRequests.addAndGet(-count);
    }

    void increaseProduceInflightBytes(long bytes) {
        produceInflightBytes.addAndGet(bytes);
    }

    void decreaseProduceInflightBytes(long bytes) {
        produceInflightBytes.addAndGet(-bytes);
    }

    void recordResponseOnDisconnectedClient() {
        responseOnDisconnectedClient.record();
    }

    @Override
    public void close() {
        // Removes only the names recorded above, leaving other metrics in the shared registry.
        metricNames.forEach(metrics::removeMetric);
        sensorNames.forEach(metrics::removeSensor);
        log.debug("Removed the listener metrics");
    }
}
