/*
 * Measures each netty worker event loop thread on that same thread at a fixed delay. CPU-time and
 * wall-time deltas become an idle ratio sent to BrokerLoad and a stall latency recorded in a
 * per-thread histogram. startTracking checks that thread CPU time can be measured, then schedules
 * one IdleRatioSampler per single-threaded executor and registers one sensor per thread. stop
 * cancels the futures and removes the sensors that startTracking collected. Each sampler keeps its
 * own previous readings, so its first run only sets a baseline.
 */
package kafka.network.netty;

import io.confluent.kafka.replication.push.metrics.KafkaMetricHistogram;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.SingleThreadEventExecutor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kafka.metrics.BrokerLoad;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;

/**
 * Tracks idle ratio and stall latency for netty worker event loop threads.
 *
 * At every sample interval, each event loop thread is sampled using
 * {@link ThreadMXBean#getThreadCpuTime(long)} and {@link Time#nanoseconds()} to compute how much
 * of the elapsed wall-clock time the thread was not using CPU.
 *
 * The idle ratio is reported to {@link BrokerLoad}; the delay of each sample beyond the
 * configured interval is recorded as stall latency in a per-thread histogram.
 */
public class EventLoopIdleTracker {
    static final String STALL_LATENCY = "event-loop-stall-latency";
    static final String METRIC_TAG_NAME_KEY = "name";
    /**
     * Upper bound in milliseconds for each stall latency histogram; 300000 ms is five minutes.
     */
    static final long STALL_LATENCY_MAX_MS = 300_000L;
    private static final String SOCKET_SERVER_METRICS_GROUP = "socket-server-metrics";

    private final BrokerLoad brokerLoad;
    private final String listenerName;
    private final Time time;
    /**
     * Held in nanoseconds because it is both the scheduling delay and the baseline subtracted from
     * each wall delta to get the stall.
     */
    private final long sampleIntervalNanos;
    private final ThreadMXBean threadMXBean;
    private final Metrics metrics;
    private final Map<String, String> metricTags;
    /**
     * Filled by startTracking and emptied by stop, so stop cancels exactly the tasks that were
     * scheduled.
     */
    private final List<ScheduledFuture<?>> scheduledFutures = new ArrayList<>();
    /**
     * Names of the sensors registered per thread, kept so stop can remove them from the shared
     * Metrics.
     */
    private final List<String> sensorNames = new ArrayList<>();

    public EventLoopIdleTracker(
        BrokerLoad brokerLoad,
        String listenerName,
        Time time,
        long sampleIntervalMs,
        Metrics metrics,
        Map<String, String> metricTags
    ) {
        this(brokerLoad, listenerName, time, sampleIntervalMs, metrics, metricTags,
            ManagementFactory.getThreadMXBean());
    }

    /**
     * Takes the ThreadMXBean as a parameter; the public constructor passes the platform bean from
     * ManagementFactory.
     */
    EventLoopIdleTracker(
        BrokerLoad brokerLoad,
        String listenerName,
        Time time,
        long sampleIntervalMs,
        Metrics metrics,
        Map<String, String> metricTags,
        ThreadMXBean threadMXBean
    ) {
        this.brokerLoad = brokerLoad;
        this.listenerName = listenerName;
        this.time = time;
        this.sampleIntervalNanos = TimeUnit.MILLISECONDS.toNanos(sampleIntervalMs);
        this.metrics = metrics;
        this.metricTags = metricTags;
        this.threadMXBean = threadMXBean;
    }

    /**
     * Starts tracking for all event loops in the given worker group. Each event loop will
     * have a scheduled task that samples idle time at the configured interval.
     *
     * EventExecutors that are not {@link SingleThreadEventExecutor} instances are skipped with a
     * warning, since idle ratio is computed per-thread.
     */
    public void startTracking(EventExecutorGroup workerGroup, Logger log) {
        if (!threadMXBean.isThreadCpuTimeSupported()) {
            log.warn("ThreadMXBean does not support CPU time measurement; event loop idle ratio tracking is disabled");
            return;
        }
        // getThreadCpuTime returns -1 while CPU time measurement is disabled, so it is switched on
        // before any sampler runs.
        if (!threadMXBean.isThreadCpuTimeEnabled()) {
            threadMXBean.setThreadCpuTimeEnabled(true);
        }

        for (EventExecutor executor : workerGroup) {
            if (executor instanceof SingleThreadEventExecutor) {
                SingleThreadEventExecutor eventLoop = (SingleThreadEventExecutor) executor;
                String threadName = eventLoop.threadProperties().name();
                IdleRatioSampler sampler = new IdleRatioSampler(
                    stallLatencyHistogram(threadName)
                );
                // Scheduling on the event loop itself makes Thread.currentThread() in the sampler
                // the thread being measured. With a fixed delay, a busy loop runs the next sample
                // late, and that lateness is what gets recorded as stall.
                ScheduledFuture<?> future = eventLoop.scheduleWithFixedDelay(
                    sampler, sampleIntervalNanos, sampleIntervalNanos, TimeUnit.NANOSECONDS
                );
                scheduledFutures.add(future);
                log.debug("Started idle ratio tracking on event loop {} with interval {}ms",
                    threadName, TimeUnit.NANOSECONDS.toMillis(sampleIntervalNanos));
            } else {
                log.warn("Skipping idle ratio tracking for executor {}: expected SingleThreadEventExecutor, "
                    + "got {}. Idle ratio is computed per-thread and requires a single-threaded executor.",
                    executor, executor.getClass().getName());
            }
        }
    }

    private KafkaMetricHistogram stallLatencyHistogram(String threadName) {
        // Copied so the per-thread tags are not written into the shared metricTags map.
        Map<String, String> stallTags = new HashMap<>(metricTags);
        stallTags.put("networkProcessor", threadName);
        stallTags.put(METRIC_TAG_NAME_KEY, STALL_LATENCY);

        KafkaMetricHistogram histogram = KafkaMetricHistogram.newLatencyHistogram(
            suffix -> metrics.metricName(
                suffix,
                SOCKET_SERVER_METRICS_GROUP,
                "Histogram of the netty worker event loop stall latency in milliseconds",
                stallTags
            ),
            STALL_LATENCY_MAX_MS
        );
        // One sensor per thread name; stop removes sensors by this name.
        String sensorName = STALL_LATENCY + "-" + threadName;
        metrics.sensor(sensorName).add(histogram);
        sensorNames.add(sensorName);
        return histogram;
    }

    public void stop() {
        for (ScheduledFuture<?> future : scheduledFutures) {
            // false lets a sample already running finish instead of interrupting the event loop
            // thread.
            future.cancel(false);
        }
        scheduledFutures.clear();
        sensorNames.forEach(metrics::removeSensor);
        sensorNames.clear();
    }

    private class IdleRatioSampler implements Runnable {
        private final KafkaMetricHistogram stallLatencyHistogram;
        /**
         * -1 means no previous sample yet; the first run only stores the baseline and records
         * nothing.
         */
        private long lastCpuTimeNanos = -1;
        private long lastWallTimeNanos = -1;

        private IdleRatioSampler(KafkaMetricHistogram stallLatencyHistogram) {
            this.stallLatencyHistogram = stallLatencyHistogram;
        }

        @Override
        public void run() {
            long cpuTime = threadMXBean.getThreadCpuTime(Thread.currentThread().getId());
            long wallTime = time.nanoseconds();

            // Example with a 1000 ms interval: wall delta 1200 ms and CPU delta 300 ms give busy
            // 0.25, idle 0.75 and a stall of 200 ms.
            if (lastCpuTimeNanos >= 0) {
                long cpuDelta = cpuTime - lastCpuTimeNanos;
                long wallDelta = wallTime - lastWallTimeNanos;
                if (wallDelta > 0) {
                    // The cap at 1.0 keeps the idle ratio from going below zero when the CPU delta
                    // is larger than the wall delta.
                    double busyRatio = Math.min((double) cpuDelta / wallDelta, 1.0);
                    double idleRatio = 1.0 - busyRatio;
                    brokerLoad.notifyOnThreadUsage(listenerName, idleRatio, time.milliseconds());
                }

                // A run that arrives early or on time gives 0; integer division then drops partial
                // milliseconds, so 999999 ns records 0 ms.
                long stallDelta = Math.max(0, wallDelta - sampleIntervalNanos);
                long stallLatencyMs = stallDelta / 1_000_000L;
                stallLatencyHistogram.record(metrics.config(), stallLatencyMs, time.milliseconds());
            }

            // Updated on every run, including the first and runs where the wall delta was not
            // positive, so the next delta always starts from this sample.
            lastCpuTimeNanos = cpuTime;
            lastWallTimeNanos = wallTime;
        }
    }
}
