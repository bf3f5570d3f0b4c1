/*
 * Keeps one resource-manager watch on switchover pairs for this broker's physical cluster open
 * while the broker is started and is coordinator, and passes each received event to the event
 * handler. Watch callbacks may arrive on any thread, and each callback that passes its state
 * checks hands its work to the executor. Those executor tasks update the subscription reference,
 * retry count, last-event time and continue token. A completed stream, a watch error or a failed
 * subscribe leads to setUpSwitchoverWatch being scheduled again with exponential backoff while
 * still coordinator. The new watch resumes from the last continue token when one is held. Metrics
 * expose event and error counts, the retry count, the event age, the snapshot duration and whether
 * a subscription is held.
 */
package kafka.rm;

import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;

import io.confluent.kafka.multitenant.KafkaLogicalClusterMetadata;
import io.confluent.resourcemanager.api.client.Errors;
import io.confluent.resourcemanager.api.client.WatchEvent;
import io.confluent.rm.api.RmClient;
import io.confluent.rm.api.RmSubscription;
import io.confluent.rm.api.RmWatcher;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.CumulativeCount;
import org.apache.kafka.common.utils.internals.ExponentialBackoff;
import org.apache.kafka.server.multitenant.LogicalClusterMetadata;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchoverWatchSubscription {

    private static final Logger log = LoggerFactory.getLogger(SwitchoverWatchSubscription.class);

    /**
     * Fixed delay used while multi-tenant metadata is not up or no physical cluster id is found
     * yet; these waits do not advance watcherRetryCount.
     */
    private static final long WATCH_SETUP_RETRY_DELAY_SECONDS = 3;

    private final RmClient client;
    private final MultiTenantMetadata multiTenantMetadata;
    private final ScheduledExecutorService ex;
    private final Metrics metrics;
    private final SwitchoverEventHandler eventHandler;
    /**
     * Both suppliers are read again at every step, including inside executor tasks, so a change in
     * coordinator or start state takes effect at the next check without this class being notified.
     */
    private final BooleanSupplier isCoordinator;
    private final BooleanSupplier isStarted;

    // How quickly we should retry closed/errored watches.
    private final ExponentialBackoff exponentialBackoff = new ExponentialBackoff(250, 2, 5000, 0.2);
    /**
     * Holds the single live subscription or null; setUpSwitchoverWatch skips when it is non-null,
     * and tryCloseSubscription swaps it to null before closing so the next setup can go ahead.
     */
    private final AtomicReference<RmSubscription> subscription = new AtomicReference<>();

    /**
     * Resume point for a new watch. Only non-empty tokens from processed events are stored, and
     * stop() leaves it in place, so a later start() continues after the last event seen instead of
     * reloading a full snapshot.
     */
    private volatile String continueToken;

    /**
     * Count of consecutive failed attempts since the last received event; it drives the backoff
     * and is reset to zero by each event and by stop().
     */
    private volatile long watcherRetryCount = 0;
    /**
     * Wall-clock time of the last event, or -1 when none has arrived since construction or the
     * last stop().
     */
    private volatile long lastWatchEventTimeMs = -1;

    final private Sensor watchEventSensor;
    final private Sensor watchEventErrorSensor;
    final private MetricName watcherRetryCountMetricName;
    final private MetricName watchEventAgeMsMetricName;
    final private MetricName lastSnapshotReceiveDurationMsMetricName;
    final private MetricName subscriptionCountMetricName;

    SwitchoverWatchSubscription(
        RmClient client,
        MultiTenantMetadata multiTenantMetadata,
        ScheduledExecutorService ex,
        Metrics metrics,
        SwitchoverEventHandler eventHandler,
        BooleanSupplier isCoordinator,
        BooleanSupplier isStarted
    ) {
        this.client = client;
        this.multiTenantMetadata = multiTenantMetadata;
        this.ex = ex;
        this.metrics = metrics;
        this.eventHandler = eventHandler;
        this.isCoordinator = isCoordinator;
        this.isStarted = isStarted;

        String group = "rm-switchover-metadata-publisher";

        this.watchEventSensor = metrics.sensor("watch-event");
        this.watchEventSensor.add(
            metrics.metricName("watch-event-total", group, "Total number of watch events received"),
            new CumulativeCount()
        );

        this.watchEventErrorSensor = metrics.sensor("watch-event-error");
        this.watchEventErrorSensor.add(
            metrics.metricName("watch-event-error-total", group, "Total number of watch event errors"),
            new CumulativeCount()
        );

        this.watcherRetryCountMetricName = metrics.metricName("watcher-retry-count", group, "Current watcher retry count");
        metrics.addMetric(this.watcherRetryCountMetricName, (config, now) -> watcherRetryCount);

        this.watchEventAgeMsMetricName = metrics.metricName("watch-event-age-ms", group, "Milliseconds since the last watch event was received");
        // Reports now minus the last event time, e.g. an event at 10000 and a read at 10750 gives
        // 750 ms; -1 until an event arrives.
        metrics.addMetric(this.watchEventAgeMsMetricName, (config, now) ->
            lastWatchEventTimeMs == -1 ? -1D : now - lastWatchEventTimeMs);

        this.lastSnapshotReceiveDurationMsMetricName = metrics.metricName("last-snapshot-receive-duration-ms", group,
            "Duration in milliseconds of the last snapshot receive");
        metrics.addMetric(this.lastSnapshotReceiveDurationMsMetricName, (config, now) ->
            (double) eventHandler.lastSnapshotDurationMs());

        this.subscriptionCountMetricName = metrics.metricName("subscription-count", group, "Number of active watch subscriptions");
        // Reads 1 while a subscription reference is held and 0 otherwise, so it drops to 0 during
        // the backoff between a failure and the next setup.
        metrics.addMetric(this.subscriptionCountMetricName, (config, now) ->
            subscription.get() != null ? 1.0 : 0.0);
    }

    /**
     * Schedules setup only when both started and coordinator; otherwise nothing is queued, so
     * start() has to be called again once both conditions hold.
     */
    void start() {
        if (isStarted.getAsBoolean() && isCoordinator.getAsBoolean()) {
            ex.execute(() -> {
                log.info("Starting RM switchover watch as coordinator, continueToken={}",
                    continueToken == null ? "absent" : continueToken.isEmpty() ? "empty" : "present");
                setUpSwitchoverWatch();
            });
        } else {
            log.debug("Not starting watch: started={}, coordinator={}",
                isStarted.getAsBoolean(), isCoordinator.getAsBoolean());
        }
    }

    /**
     * Runs on the executor so teardown comes after any task already queued there; it clears the
     * retry count, event time and handler state but keeps the continue token.
     */
    void stop() {
        ex.execute(() -> {
            log.info("Stopping RM switchover watch");
            tryCloseSubscription();
            watcherRetryCount = 0;
            lastWatchEventTimeMs = -1;
            eventHandler.reset();
        });
    }

    // Must be run on the executor `ex`.
    void setUpSwitchoverWatch() {
        // Checks run in order: started, coordinator, no existing subscription, metadata up,
        // physical cluster id found. The first three end the attempt without rescheduling; the
        // last two retry after the fixed delay.
        if (!isStarted.getAsBoolean()) {
            log.debug("Not started, skipping watch setup");
            return;
        }

        if (!isCoordinator.getAsBoolean()) {
            log.info("No longer coordinator, skipping watch setup");
            return;
        }

        if (subscription.get() != null) {
            log.info("Watch subscription already exists, skipping setup");
            return;
        }

        if (!multiTenantMetadata.isUp()) {
            log.info("MultiTenantMetadata is not up, retrying watch setup after {} seconds",
                WATCH_SETUP_RETRY_DELAY_SECONDS);
            ex.schedule(this::setUpSwitchoverWatch, WATCH_SETUP_RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
            return;
        }

        Optional<String> physicalClusterId = resolvePhysicalClusterId();
        if (physicalClusterId.isEmpty()) {
            log.warn("Physical cluster ID is empty even though MultiTenantMetadata is up, retrying watch setup after {} seconds",
                WATCH_SETUP_RETRY_DELAY_SECONDS);
            ex.schedule(this::setUpSwitchoverWatch, WATCH_SETUP_RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
            return;
        }

        log.info("Setting up Switchover metadata watch");

        // The timestamp keeps the subscription id distinct per subscription.
        String subscriptionId = "internal-switchover-pair-watch-" + System.currentTimeMillis();
        RmWatcher<InternalSwitchoverPair> watcher = client.watch(InternalSwitchoverPair.class)
            .subscriptionId(subscriptionId)
            // Filter on the physical cluster id.
            .labelSelector(Map.of("workload_id", physicalClusterId.get()))
            .eventHandler(this::handleWatchEvent)
            .errorHandler(this::handleWatchError)
            .completionHandler(this::handleWatchCompletion);

        // With a stored token the watch resumes after the last processed event; with none it loads
        // a full snapshot.
        if (continueToken != null && !continueToken.isEmpty()) {
            // If we already have a continue token, try to start at it.
            watcher = watcher.initializationStrategy(
                new RmWatcher.ContinueWithToken(continueToken));
        } else {
            if (continueToken != null && continueToken.isEmpty()) {
                log.info("Empty continue token. Loading full snapshot instead.");
            }

            watcher = watcher.initializationStrategy(new RmWatcher.LoadSnapshot());
        }

        try {
            subscription.set(watcher.subscribe());
        } catch (Exception e) {
            log.error("Failed to subscribe to switchover watch", e);
            watchEventErrorSensor.record();

            // A failed subscribe leaves the reference null. Example: the first failure sets
            // watcherRetryCount to 1 and waits about 500 ms (250 × 2, ±20% jitter); later failures
            // double the wait up to the 5000 ms cap. No retry is scheduled once no longer
            // coordinator.
            if (isCoordinator.getAsBoolean()) {
                watcherRetryCount += 1;
                long backoffTime = exponentialBackoff.backoff(watcherRetryCount);
                log.info("Retrying watch setup after {} ms (attempt {})", backoffTime, watcherRetryCount);
                ex.schedule(this::setUpSwitchoverWatch, backoffTime, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Checks state on the watcher's thread, then moves recording and processing onto the executor;
     * processEvent checks state again because it may change before the task runs.
     */
    public void handleWatchEvent(WatchEvent<InternalSwitchoverPair> event) {
        if (!isStarted.getAsBoolean()) {
            log.debug("Not started, ignoring watch event");
            return;
        }

        if (!isCoordinator.getAsBoolean()) {
            log.debug("Ignoring watch event, no longer coordinator");
            return;
        }

        ex.execute(() -> {
            log.info("Received watch event for switchoverPair: {}", event);
            watchEventSensor.record();
            lastWatchEventTimeMs = System.currentTimeMillis();
            // A delivered event shows the watch is working, so the next failure starts backoff
            // again from the shortest delay.
            watcherRetryCount = 0;
            processEvent(event);
        });
    }

    /**
     * Unlike the other callbacks, this one queues its task even when no longer coordinator, so the
     * subscription is still closed; the coordinator check inside only decides whether to retry.
     */
    public void handleWatchError(Throwable t) {
        if (!isStarted.getAsBoolean()) {
            log.debug("Not started, ignoring watch error");
            return;
        }

        ex.execute(() -> {
            // Errors are classified by their cause when one is present, so a wrapped closed-stream
            // or unavailable error is still recognised.
            Throwable underlying = t.getCause() != null ? t.getCause() : t;
            // A closed stream or an unavailable service is expected — suppress the stack trace.
            if (Errors.isClientClosedRequest(underlying) || Errors.isServiceUnavailable(underlying)) {
                log.info("Switchover watch stream closed by server, reconnecting...");
            } else {
                log.warn("Received watch update error for {} ", InternalSwitchoverPair.class, t);
            }
            watchEventErrorSensor.record();

            // Closing first clears the reference, so the scheduled setUpSwitchoverWatch does not
            // skip it as already subscribed.
            tryCloseSubscription();

            if (!isCoordinator.getAsBoolean()) {
                log.info("No longer coordinator, not retrying watch");
                return;
            }

            watcherRetryCount += 1;
            long backoffTime = exponentialBackoff.backoff(watcherRetryCount);
            log.info("Retrying watch after {} ms (attempt {})", backoffTime, watcherRetryCount);
            ex.schedule(this::setUpSwitchoverWatch, backoffTime, TimeUnit.MILLISECONDS);
        });
    }

    /**
     * The stream ended without an error; the task closes the old subscription and reconnects after
     * backoff, counting the completion as a retry attempt.
     */
    public void handleWatchCompletion() {
        if (!isStarted.getAsBoolean()) {
            log.info("Watch completed for Switchover metadata. Not restarting subscription since we are shutting down.");
            return;
        }

        if (!isCoordinator.getAsBoolean()) {
            log.info("Watch completed for Switchover metadata. Not restarting since no longer coordinator.");
            return;
        }

        ex.execute(() -> {
            watcherRetryCount += 1;
            long backoffTime = exponentialBackoff.backoff(watcherRetryCount);
            log.info("Watch stream closed by RM server. Reconnecting in {} ms (attempt {}).", backoffTime, watcherRetryCount);
            tryCloseSubscription();
            ex.schedule(this::setUpSwitchoverWatch, backoffTime, TimeUnit.MILLISECONDS);
        });
    }

    /**
     * Called from executor tasks. Any failure from the handler is logged and counted, and the
     * handler's pending state is cleared. The continue token is then advanced anyway, so a
     * reconnect skips the failed event rather than replaying it.
     */
    void processEvent(WatchEvent<InternalSwitchoverPair> event) {
        if (!isStarted.getAsBoolean()) {
            log.debug("Not started, skipping event");
            return;
        }

        if (!isCoordinator.getAsBoolean()) {
            log.debug("No longer coordinator, skipping event");
            return;
        }

        try {
            eventHandler.handle(event);
        } catch (ExecutionException | TimeoutException e) {
            // The controller write did not settle; drop this event and keep consuming.
            log.warn("Controller write did not settle for watch event {}; per-operation handlers own retry/reporting", event, e);
            onEventProcessingFailed();
        } catch (InterruptedException e) {
            // Give up on this event and keep the interrupt status.
            Thread.currentThread().interrupt();
            log.warn("Interrupted processing watch event {}", event, e);
            onEventProcessingFailed();
        } catch (Exception e) {
            // Skip an event that fails unexpectedly and keep the watch alive.
            log.error("Unexpected error processing watch event {}; skipping it", event, e);
            onEventProcessingFailed();
        }

        // Always advance the continue token, even when processing failed.
        maybeUpdateContinueToken(event.continueToken());
    }

    /**
     * Shared by every failure path in processEvent: counts the error and has the handler clear its
     * pending state before the next event.
     */
    private void onEventProcessingFailed() {
        watchEventErrorSensor.record();
        eventHandler.clearPending();
    }

    /**
     * Swaps the reference to null before closing, so even if close() throws, the subscription
     * counts as gone and a new one can be set up; errors are logged, not rethrown.
     */
    private void tryCloseSubscription() {
        try {
            RmSubscription sub = subscription.getAndSet(null);
            if (sub != null) {
                sub.close();
            } else {
                log.trace("Not closing subscription because there is no active subscription.");
            }
        } catch (Exception e) {
            log.error("Received unexpected error when closing the subscription.", e);
        }
    }

    /**
     * Null or empty tokens are ignored and the previous token is kept, so an event without a token
     * never forces a full snapshot on the next setup.
     */
    private void maybeUpdateContinueToken(String token) {
        if (token != null && !token.isEmpty()) {
            continueToken = token;
        }
    }

    /**
     * Returns the physical cluster id of the first logical cluster, in the order
     * logicalClusterIds() yields them, whose metadata is Kafka metadata with a non-null id; with
     * no such cluster it returns empty and setup retries after the fixed delay.
     */
    private Optional<String> resolvePhysicalClusterId() {
        for (String logicalClusterId : multiTenantMetadata.logicalClusterIds()) {
            LogicalClusterMetadata metadata = multiTenantMetadata.metadata(logicalClusterId);
            if (metadata instanceof KafkaLogicalClusterMetadata) {
                String physicalClusterId = ((KafkaLogicalClusterMetadata) metadata).physicalClusterId();
                if (physicalClusterId != null) {
                    return Optional.of(physicalClusterId);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Runs on the calling thread, not the executor. Removing the sensors and metrics lets a new
     * instance register the same names on this Metrics object.
     */
    void close() {
        tryCloseSubscription();
        List.of(watchEventSensor.name(), watchEventErrorSensor.name())
            .forEach(metrics::removeSensor);
        List.of(watcherRetryCountMetricName, watchEventAgeMsMetricName,
                lastSnapshotReceiveDurationMsMetricName, subscriptionCountMetricName)
            .forEach(metrics::removeMetric);
    }
}
