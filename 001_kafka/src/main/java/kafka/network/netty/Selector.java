/*
 * Groups the connection metrics of one network processor. SelectorMetrics creates four meter
 * sensors, each with a rate and a total metric, plus a connection-count gauge, all under the
 * processor's tags. Callers record events on the public sensors, the gauge reads its supplier at
 * each sampling, and close removes everything this instance added.
 */
package kafka.network.netty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Meter;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;

/** Holder of the connection metrics that each event loop of the Netty listener keeps. */
public final class Selector {

    private Selector() {
    }

    /**
     * The connection metrics of one network processor, in the group {@code <prefix>-metrics}:
     * creation, close, failure and idle-close rates and totals, and the number of open connections.
     */
    public static class SelectorMetrics implements AutoCloseable {

        public final Sensor connectionCreated;
        public final Sensor connectionClosed;
        public final Sensor failedConnection;
        public final Sensor idleConnectionClosed;

        private final Metrics metrics;
        private final String metricGroup;
        private final Map<String, String> metricTags;
        /**
         * The name of each sensor this instance created, so close removes exactly those.
         */
        private final List<String> sensorNames = new ArrayList<>();
        private final MetricName connectionCount;

        @SuppressWarnings("checkstyle:ParameterNumber")
        public SelectorMetrics(Metrics metrics, String metricGrpPrefix, Map<String, String> metricTags,
                               boolean metricsPerConnection, boolean recordTimePerConnection, Logger log, Time time,
                               Set<String> excludedMetrics, Set<String> securityMechanisms,
                               Supplier<Integer> connectionCountSupplier, Supplier<Integer> mutedConnectionCountSupplier,
                               Supplier<Long> nextExpiryTimeMsSupplier) {
            this.metrics = metrics;
            // The group is the prefix with "-metrics" appended; for example, the prefix
            // "socket-server" gives "socket-server-metrics".
            this.metricGroup = metricGrpPrefix + "-metrics";
            this.metricTags = metricTags;
            this.connectionCreated = sensor("connection-creation", "new connections established");
            this.connectionClosed = sensor("connection-close", "connections closed");
            this.failedConnection = sensor("failed-connection", "connections closed after an error");
            this.idleConnectionClosed = sensor("idle-connection-close", "connections closed for being idle");
            this.connectionCount = metrics.metricName("connection-count", metricGroup,
                    "The current number of active connections.", metricTags);
            // The gauge calls the supplier each time it is sampled, so the count is current
            // without the processor updating it.
            metrics.addMetric(connectionCount, (Measurable) (config, now) -> connectionCountSupplier.get());
        }

        private Sensor sensor(String name, String description) {
            // Sensor names include the tag map's string form, for example
            // "connection-close:{listener=X}", so processors with different tags get distinct
            // sensors.
            String sensorName = name + ":" + metricTags;
            sensorNames.add(sensorName);
            Sensor sensor = metrics.sensor(sensorName);
            // One Meter registers two metrics fed by the same record; for example,
            // "connection-close" yields "connection-close-rate" and "connection-close-total".
            sensor.add(new Meter(
                    metrics.metricName(name + "-rate", metricGroup, "The number of " + description + " per second", metricTags),
                    metrics.metricName(name + "-total", metricGroup, "The total number of " + description, metricTags)));
            return sensor;
        }

        @Override
        public void close() {
            // Removes only this instance's sensors and its gauge.
            sensorNames.forEach(metrics::removeSensor);
            metrics.removeMetric(connectionCount);
        }
    }
}
