/*
 * Registers, for one set of listener tags, a sensor of received chunk sizes with average and
 * maximum stats, plus a gauge of the Netty server's tracked channel count. Callers report each
 * chunk through recordReceiveSize. The gauge reads the server's channel set each time metrics are
 * sampled, and close removes both.
 */
package kafka.network.netty;

import java.util.Map;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Avg;
import org.apache.kafka.common.metrics.stats.Max;
import org.apache.kafka.common.network.netty.NettyServer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;

/** Metrics of the Netty server under a listener: the data chunks it receives, the channels it has open. */
class NettyServerMetrics implements AutoCloseable {

    private static final String GROUP = NettyKafkaListener.LISTENER_METRIC_GROUP_PREFIX + "-metrics";

    private final Metrics metrics;
    private final String receiveSizeSensorName;
    private final Sensor receiveSize;
    private final MetricName trackedChannels;

    NettyServerMetrics(Map<String, ?> configs, Metrics metrics, Map<String, String> tags, NettyServer nettyServer,
                       Time time, LogContext logContext) {
        this.metrics = metrics;
        // The sensor name embeds the tag map's string form, so listeners with different tags get
        // separate sensors. The name is kept so close can remove this sensor.
        this.receiveSizeSensorName = "netty-receive-size:" + tags;
        this.receiveSize = metrics.sensor(receiveSizeSensorName);
        receiveSize.add(metrics.metricName("netty-receive-size-avg", GROUP, "Average size of the data chunks received", tags), new Avg());
        receiveSize.add(metrics.metricName("netty-receive-size-max", GROUP, "Largest data chunk received", tags), new Max());
        this.trackedChannels = metrics.metricName("netty-tracked-channel-count", GROUP,
                "Open server, connection and stream channels", tags);
        // The count is taken from the live channel set at read time rather than cached.
        metrics.addMetric(trackedChannels, (Measurable) (config, now) -> nettyServer.trackedChannels().size());
    }

    void recordReceiveSize(int bytes) {
        receiveSize.record(bytes);
    }

    @Override
    public void close() {
        metrics.removeSensor(receiveSizeSensorName);
        metrics.removeMetric(trackedChannels);
    }
}
