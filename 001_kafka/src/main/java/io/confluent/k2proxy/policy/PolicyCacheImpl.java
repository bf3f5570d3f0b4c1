package io.confluent.k2proxy.policy;

import io.confluent.resourcemanager.api.client.Errors;
import io.confluent.resourcemanager.api.client.WatchEvent;
import io.confluent.resourcemanager.api.configurationcontrol.v1alpha.Policy;
import io.confluent.resourcemanager.api.model.scope.ScopingAttribute;
import io.confluent.resourcemanager.apimachinery.resourceversion.ResourceVersion;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ScopeAttribute;
import io.confluent.rm.api.RmSubscription;
import io.confluent.rm.api.RmWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.ExponentialBackoff;
import org.apache.kafka.server.multitenant.LogicalClusterMetadata;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a {@link PolicyBundle} per LKC for every LKC hosted by this broker,
 * kept up to date by a CRP policy watch against RM.
 *
 * <p>CRP Policies are org-scoped: the organization is read from the policy's metadata scope.
 * The organization of each hosted LKC is obtained from MTM metadata. The
 * org-to-LKC mapping is used to allocate the raw Policy for an org among the
 * LKCs in that org and binding logic is used to match the policy to the
 * LKC; all filtered CRP Policy types are available for each LKC.
 *
 * <p>The tracked LKC set is driven from MTM tenant add/update/deactivate callbacks.
 * When the tracked set changes a reload with a fresh snapshot is requested. A request that
 * arrives while a load is in flight is coalesced and run once that load publishes.
 * {@link #get} reads the published cache with no blocking.
 *
 * <p>A dedicated single-threaded scheduler handles watch restarts so reconnecting a watch backs off
 * instead of busy-polling RM. It is not used to swap PolicyBundles.
 *
 * <p>After a watch terminates, the next watch resumes from its last continue token unless a fresh
 * snapshot is required or the token was reset because it expired or was rejected.
 */
public final class PolicyCacheImpl implements PolicyCache {

    private static final Logger log = LoggerFactory.getLogger(PolicyCacheImpl.class);

    private final MultiTenantMetadata mtm;
    private final Supplier<RmWatcher<Policy>> watcherFactory;
    private final PolicyBinder binder;
    private final Time time;
    private final PolicyCacheMetrics policyCacheMetrics;
    // 0 when loaded; otherwise 1 plus the number of restart requests received during the load.
    final AtomicInteger loadingState = new AtomicInteger(1);

    /** Nanos at which the in-flight reload started, for the staleness metric. Set on each reload of a published cache. */
    private volatile long reloadStartedAtNanos;

    /** Published watch; {@code null} before the first publish and after close. Replaced wholesale on re-watch. */
    final AtomicReference<WatchedCache> watchedCache = new AtomicReference<>();

    // Maps org to its hosted LKCs and their attributes. Updated from MTM callbacks and read on watch callback threads.
    final ConcurrentMap<String, ConcurrentMap<String, LkcAttrs>> orgsToLkcsMap = new ConcurrentHashMap<>();

    /**
     * This completes on the first publish and fails if MTM is down at start or close() comes
     * first.
     */
    private final CompletableFuture<Void> readyFuture = new CompletableFuture<>();
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Base 1 s, doubling per attempt, capped at 30 s, with up to 50% random jitter.
     */
    private final ExponentialBackoff restartBackoff =
            new ExponentialBackoff(1_000L, 2, 30_000L, 0.5);
    /**
     * This counts terminations since the last publish and is reset to 0 by publish(); 0 means the
     * next watch starts without delay.
     */
    private final AtomicInteger watchRetryAttempt = new AtomicInteger(0);

    /**
     * Set by tenant changes, cleared by the next startWatch whether or not that watch could have
     * resumed.
     */
    private final AtomicBoolean freshSnapshotRequired = new AtomicBoolean(false);

    /**
     * Dedicated single-threaded scheduler for restart of CRP policy watches
     * in between a disconnect and reconnect. This is not used in swapping cache entries.
     * It handles the client watch lifecycle.
     */
    private final ScheduledExecutorService restartExecutor;

    public PolicyCacheImpl(final MultiTenantMetadata mtm,
                           final Supplier<RmWatcher<Policy>> watcherFactory,
                           final PolicyBinder binder,
                           final Metrics metrics,
                           final Time time) {
        this(mtm, watcherFactory, binder, metrics, time, defaultRestartExecutor());
    }

    /** Package-private constructor. Use only for tests with an injected restart {@link ScheduledExecutorService}. */
    PolicyCacheImpl(final MultiTenantMetadata mtm,
                    final Supplier<RmWatcher<Policy>> watcherFactory,
                    final PolicyBinder binder,
                    final Metrics metrics,
                    final Time time,
                    final ScheduledExecutorService restartExecutor) {
        this.mtm = mtm;
        this.watcherFactory = watcherFactory;
        this.binder = binder;
        this.time = time;
        // The gauges read watchedCache on demand and report 0 before the first publish and after
        // close.
        this.policyCacheMetrics = new PolicyCacheMetrics(metrics, this::publishedLkcCount,
                this::uniquePolicyCount,
                this::uniquePolicySerializedBytes,
                this::activeSnapshotStalenessMs);
        this.restartExecutor = restartExecutor;
    }

    private static ScheduledExecutorService defaultRestartExecutor() {
        // The thread is a daemon, so a pending reconnect does not keep the JVM running.
        return Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = new Thread(r, "policy-cache-watch-restart");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public CompletableFuture<Void> start() {
        // Failure is reported through the future, not thrown; no callback is registered and no
        // watch is started.
        if (!mtm.isUp()) {
            log.error("PolicyCache: cannot start; MultiTenantMetadata is not up.");
            readyFuture.completeExceptionally(new IllegalStateException("MultiTenantMetadata is not up"));
            return readyFuture;
        }
        log.info("PolicyCache: starting. MTM is up as a pre-req.");

        // Callbacks are registered before the watch starts so hosted LKCs are in orgsToLkcsMap
        // when snapshot events are filtered; events for an org not in the map are skipped.
        registerMtmCallbacks();
        log.info("PolicyCache: MTM registered; {} org(s) hosted at startup.", orgsToLkcsMap.size());

        // Restart requests that tenant callbacks counted before this point are discarded here. The
        // first watch is a fresh load and filters against orgsToLkcsMap as it stands when its
        // events arrive.
        loadingState.set(1);
        startWatch(() -> readyFuture.complete(null), null);
        return readyFuture;
    }

    /**
     * Returns the {@link PolicyBundle} for {@code lkc}, read with no blocking.
     */
    @Override
    public PolicyBundle get(final String lkc) {
        // The field is read once, so the lookup uses a single map even if a newer watch is
        // published concurrently.
        final WatchedCache current = watchedCache.get();
        // The field is null both before the first publish and after close(), so callers must wait
        // for the future from start().
        if (current == null) {
            throw new IllegalStateException("PolicyCache not ready: no snapshot, or closed");
        }
        final PolicyBundle bundle = current.cache().get(lkc);
        // An unknown LKC, or one with no bound policy, gets an empty bundle, never null.
        return bundle == null ? PolicyBundle.empty() : bundle;
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        log.info("PolicyCache: closing.");
        // This has no effect once startup has completed; it only fails a start still pending.
        readyFuture.completeExceptionally(new CancellationException("PolicyCache closed during startup"));
        // closed is already set, so a publish racing with this sees it and retracts itself.
        cancelWatch(watchedCache.getAndSet(null));
        // Stop the retry scheduler so no reconnect runs after close.
        restartExecutor.shutdownNow();
        policyCacheMetrics.close();
    }

    private static void cancelWatch(final WatchedCache watch) {
        if (watch != null && watch.subscription() != null) {
            watch.subscription().close();
        }
    }

    /**
     * Builds a watch and starts it. On first load, when a fresh snapshot is required, or when
     * there is no token to resume from, its snapshot is seeded into a fresh map and swapped in only
     * when complete; on a resume the events overwrite the previous watch's map in place. The
     * snapshot is delivered in the background and resolved in the related event callbacks.
     */
    private void startWatch(final Runnable onSnapshotLoaded,
                            final WatchedCache resumeWatch) {
        if (closed.get()) {
            log.info("PolicyCache: startWatch skipped; cache is closed.");
            return;
        }
        // Consume the fresh-load flag once per started watch.
        final boolean freshRequired = freshSnapshotRequired.getAndSet(false);
        // A resume needs a saved token and a watch that has terminated, because a live
        // subscription still writes into the map a resume would share. In every other case,
        // including a pending fresh-load request, a new snapshot is built in a private map.
        final boolean resume = !freshRequired
                && resumeWatch != null
                && resumeWatch.terminated
                && resumeWatch.continueToken != null;
        // A resumed watch writes into the previous watch's map, which may be the published one, so
        // readers see its events as they are applied rather than at publish.
        new WatchedCache(onSnapshotLoaded, resume ? resumeWatch : null).start();
    }

    /**
     * Starts the watch now, or schedules it after the restart backoff for the current
     * {@link #watchRetryAttempt}. The retry runs on {@link #restartExecutor}.
     */
    private void scheduleWatch(final Runnable onSnapshotLoaded, final WatchedCache resumeWatch) {
        if (closed.get()) {
            log.info("PolicyCache: cache closing, skipping scheduleWatch.");
            return;
        }
        final int attempt = watchRetryAttempt.get();
        // Zero means no termination since the last publish, so the watch starts on the calling
        // thread with no delay. This is the usual case for tenant-driven reloads.
        if (attempt == 0) {
            startWatch(onSnapshotLoaded, resumeWatch);
            return;
        }
        // attempt is at least 1 here, so the delays start at the base. Attempt 1 waits about 1 s,
        // attempt 2 about 2 s and attempt 3 about 4 s, each randomised by up to 50% either way and
        // never above 30 s.
        final long delayMs = restartBackoff.backoff(attempt - 1);
        log.info("PolicyCache: reconnecting watch in {} ms (attempt {}).", delayMs, attempt);
        try {
            restartExecutor.schedule(() -> {
                startWatch(onSnapshotLoaded, resumeWatch);
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException rejected) {
            // After close(), shutdownNow makes schedule throw, and that case is only logged. Any
            // other rejection propagates to the caller, which may be a watch or MTM callback.
            if (!closed.get()) {
                log.error("PolicyCache: reconnect scheduling failed unexpectedly; cache may stop refreshing.", rejected);
                throw rejected;
            }
            log.info("PolicyCache: reconnect skipped, cache closed while scheduling.");
        }
    }

    private static Throwable unwrap(final Throwable t) {
        // The cause of a CompletionException is what shouldResetToken classifies; a bare
        // CompletionException would match neither check.
        if (t instanceof CompletionException && t.getCause() != null) {
            return t.getCause();
        }
        return t;
    }

    /**
     * True when the resume token is stale or rejected and resuming from it would fail. The next
     * watch then loads a fresh snapshot.
     */
    static boolean shouldResetToken(final Throwable cause) {
        if (cause == null) {
            return false;
        }
        // Any other failure keeps the token, and the next attempt resumes.
        return Errors.isResourceExpired(cause)
                || Errors.isContinueTokenInvalid(cause);
    }

    /**
     * Handles one watch lifecycle event. SNAPSHOT, CREATED, UPDATED and DELETED carry a policy and
     * are reconciled into the cache for every LKC in its org; they are skipped for non-CRP types,
     * a non-hosted org or no org scope. Other event types are not reconciled.
     *
     * @param cache the watch's own map, its live cache on resume or its fresh snapshot on load.
     * @param logPrefix watch identifier prefix, passed along to improve log tracing.
     * @param watchEvent entry found in EventHandler, containing policy and the related event type.
     */
    private void applyWatchEvent(final ConcurrentMap<String, PolicyBundle> cache,
                                 final String logPrefix,
                                 final WatchEvent<Policy> watchEvent) {
        if (log.isTraceEnabled()) {
            log.trace("{}received watch event type={}, policy=\n{}", logPrefix, watchEvent.eventType(), watchEvent.object());
        }
        final WatchEvent.EventType type = watchEvent.eventType();
        if (!isDataEvent(type)) {
            return;
        }
        final Policy policy = watchEvent.object();
        if (policy == null) {
            log.warn("{}ignoring {} event with no policy object.", logPrefix, type);
            return;
        }
        final String rv = policy.getMetadata().getResourceVersion();
        if (!PolicyTypes.CRP_POLICY_TYPES.contains(policy.getSpec().getType())) {
            log.debug("{}skipping non-CRP policy {} of type {} (rv={}).",
                    logPrefix, policy.getMetadata().getName(), policy.getSpec().getType(), rv);
            return;
        }
        final String policyOrg = orgFromScope(policy);
        if (policyOrg == null) {
            log.warn("{}ignoring policy {} ({}, rv={}) with no org scope.",
                    logPrefix, policy.getMetadata().getName(), policy.getSpec().getType(), rv);
            return;
        }
        // Policies of an org with no hosted LKC are dropped. If that org becomes hosted, bindLkc
        // forces a fresh snapshot that brings them in.
        final Map<String, LkcAttrs> lkcs = orgsToLkcsMap.get(policyOrg);
        if (lkcs == null) {
            log.debug("{}policy {} (rv={}) is for non-hosted org {}; skipping.",
                    logPrefix, policy.getMetadata().getName(), rv, policyOrg);
            return;
        }
        final String name = policy.getMetadata().getName();
        final String uid = policy.getMetadata().getUid();
        final boolean deleted = type == WatchEvent.EventType.DELETED;
        Policy cached = null;
        for (Map.Entry<String, LkcAttrs> lkcEntry : lkcs.entrySet()) {
            // The first previous version found in any LKC of the org serves as the cached policy.
            // It is null when no LKC held the policy, which skips the ordering check.
            final Policy removed = reconcilePolicyForLkc(cache, lkcEntry.getKey(), lkcEntry.getValue(), policy, name, deleted);
            if (cached == null) {
                cached = removed;
            }
        }
        logOrderingAnomalies(logPrefix, cached, name, uid, rv, type);
        logAppliedEvent(logPrefix, type, policy, policyOrg, lkcs, cache);
    }

    /**
     * Logs the outcome of a reconciled event: the org, policy identity, the number of hosted
     * LKCs in the org and the policy count of each of them.
     * Snapshot replay is not logged, only live changes.
     */
    private void logAppliedEvent(final String logPrefix,
                                 final WatchEvent.EventType type,
                                 final Policy policy,
                                 final String policyOrg,
                                 final Map<String, LkcAttrs> lkcs,
                                 final ConcurrentMap<String, PolicyBundle> cache) {
        if (type == WatchEvent.EventType.SNAPSHOT) {
            return;
        }
        log.info("{}applied {} event; org={} name={} uid={} version={}; {} hosted LKC(s); policies-per-tenant={}.",
                logPrefix, type, policyOrg, policy.getMetadata().getName(), policy.getMetadata().getUid(),
                policy.getMetadata().getResourceVersion(), lkcs.size(),
                policyCountsForLkcs(cache, lkcs));
    }

    private static Map<String, Integer> policyCountsForLkcs(final ConcurrentMap<String, PolicyBundle> cache,
                                                            final Map<String, LkcAttrs> lkcs) {
        final Map<String, Integer> counts = new HashMap<>();
        for (String lkc : lkcs.keySet()) {
            final PolicyBundle bundle = cache.get(lkc);
            int count = 0;
            if (bundle != null) {
                for (List<Policy> bucket : bundle.policies().values()) {
                    count += bucket.size();
                }
            }
            counts.put(lkc, count);
        }
        return counts;
    }

    /** Number of policies on each LKC in {@code cache}, keyed by LKC. Used for the snapshot publish log. */
    private static Map<String, Integer> policyCountsForAllLkcs(final ConcurrentMap<String, PolicyBundle> cache) {
        final Map<String, Integer> counts = new HashMap<>();
        for (Map.Entry<String, PolicyBundle> entry : cache.entrySet()) {
            int count = 0;
            for (List<Policy> bucket : entry.getValue().policies().values()) {
                count += bucket.size();
            }
            counts.put(entry.getKey(), count);
        }
        return counts;
    }

    /**
     * Flags watch-event ordering that RM should never produce: a DELETED for a uid other
     * than the policy's cached uid, or any event whose resource version is older than the
     * cached one. The check is informational only. The event is already applied, so this logs at
     * warn to make a broken RM contract visible instead of failing the stream.
     */
    private static void logOrderingAnomalies(final String logPrefix, final Policy cached, final String name,
                                             final String uid, final String rv, final WatchEvent.EventType type) {
        // With no cached version, for example on a policy's first appearance, there is nothing to
        // compare.
        if (cached == null) {
            return;
        }
        final String cachedUid = cached.getMetadata().getUid();
        final String cachedRv = cached.getMetadata().getResourceVersion();
        if (type == WatchEvent.EventType.DELETED) {
            if (!uid.equals(cachedUid)) {
                log.warn("{}out-of-order DELETE for policy {} uid {}; live uid is {} (rv {}); RM reincarnation ordering broken.",
                        logPrefix, name, uid, cachedUid, cachedRv);
            } else if (isStrictlyOlder(rv, cachedRv)) {
                log.warn("{}DELETE for policy {} uid {} has rv {} older than cached-rv {} (cached-uid {}); RM per-policy ordering broken.",
                        logPrefix, name, uid, rv, cachedRv, cachedUid);
            }
            return;
        }
        if (isStrictlyOlder(rv, cachedRv)) {
            log.warn("{}{} for policy {} uid {} has rv {} older than cached-rv {} (cached-uid {}); RM per-policy ordering broken.",
                    logPrefix, type, name, uid, rv, cachedRv, cachedUid);
        }
    }

    private static boolean isStrictlyOlder(final String rv, final String cachedRv) {
        try {
            return ResourceVersion.compareResourceVersion(rv, cachedRv) < 0;
        } catch (ResourceVersion.InvalidResourceVersionException e) {
            // Log and continue to update cache. This is informational only.
            log.warn("PolicyCache: malformed resource version ({}); cannot compare.", e.getMessage());
            return false;
        }
    }

    /**
     * True for events that carry a policy and are reconciled into the cache, false otherwise.
     */
    private static boolean isDataEvent(final WatchEvent.EventType type) {
        return type == WatchEvent.EventType.SNAPSHOT
                || type == WatchEvent.EventType.CREATED
                || type == WatchEvent.EventType.UPDATED
                || type == WatchEvent.EventType.DELETED;
    }

    /**
     * True for events whose continue token is saved as the resume position. Other events are
     * not consulted for a token.
     */
    private static boolean carriesResumeToken(final WatchEvent.EventType type) {
        // SNAPSHOT is excluded, so a fresh load that fails before END_OF_SNAPSHOT or any live
        // event has no token and loads again from scratch.
        return type == WatchEvent.EventType.CREATED
                || type == WatchEvent.EventType.UPDATED
                || type == WatchEvent.EventType.DELETED
                || type == WatchEvent.EventType.END_OF_SNAPSHOT;
    }

    private static final String[] OTEL_GRPC_SERVER_MDC_KEYS = {"server.address", "server.port"};

    /**
     * Runs {@code body} with the OpenTelemetry gRPC {@code server.*} MDC keys removed from the
     * calling thread's ThreadContext, restoring them on exit, so watch callback logs are not
     * attributed to a server context.
     */
    static void runWithoutGrpcServerMdc(final Runnable body) {
        // Values are saved before removal so the caller's MDC is restored exactly after the body
        // runs.
        final String[] saved = new String[OTEL_GRPC_SERVER_MDC_KEYS.length];
        for (int i = 0; i < OTEL_GRPC_SERVER_MDC_KEYS.length; i++) {
            saved[i] = ThreadContext.get(OTEL_GRPC_SERVER_MDC_KEYS[i]);
            ThreadContext.remove(OTEL_GRPC_SERVER_MDC_KEYS[i]);
        }
        try {
            body.run();
        } finally {
            for (int i = 0; i < OTEL_GRPC_SERVER_MDC_KEYS.length; i++) {
                // A key that was absent before is removed again rather than set to null.
                if (saved[i] != null) {
                    ThreadContext.put(OTEL_GRPC_SERVER_MDC_KEYS[i], saved[i]);
                } else {
                    ThreadContext.remove(OTEL_GRPC_SERVER_MDC_KEYS[i]);
                }
            }
        }
    }

    /**
     * Reconciles one policy event for a single LKC into {@code cache}. Every event fully reconciles
     * by name within the LKC: drop any cached policy with the same name, then add {@code policy}
     * when it binds to the LKC and is not a DELETED event. A DELETED or a non-binding event just
     * removes it, and a binding SNAPSHOT, CREATED or UPDATED replaces it in this LKC. This makes
     * snapshot and live-event application idempotent and keeps one policy per name per LKC, so a
     * definition that no longer binds to an LKC is dropped from it.
     *
     * @return the policy removed from {@code cache} for this LKC, or {@code null} if none; used for
     *         the ordering anomaly check.
     */
    private Policy reconcilePolicyForLkc(final ConcurrentMap<String, PolicyBundle> cache,
                                         final String lkc,
                                         final LkcAttrs attrs,
                                         final Policy policy,
                                         final String name,
                                         final boolean deleted) {
        // A DELETED event short-circuits, so the binder is not called and no bind time is recorded
        // for deletes.
        final boolean policyBindsToLkc = !deleted && bindWithTiming(policy, attrs, lkc);
        final PolicyBundle current = cache.get(lkc);
        // no policy and nothing to bind, so no need to update the cache
        if (current == null && !policyBindsToLkc) {
            return null;
        }
        Policy removed = null;
        PolicyBundle next;
        if (current == null) {
            next = PolicyBundle.empty();
        } else {
            // Removal matches the name in every type bucket, so a policy whose type changed leaves
            // its old bucket before it is added under the new one.
            final BundleEdit edit = removePolicyByName(current, name);
            next = edit.bundle();
            removed = edit.removed();
        }
        if (policyBindsToLkc) {
            next = addPolicyToBundle(next, policy);
        }
        // An LKC left with no policies is removed rather than kept with an empty bundle; get()
        // returns PolicyBundle.empty() for it either way.
        if (next.isEmpty()) {
            cache.remove(lkc);
        } else {
            cache.put(lkc, next);
        }
        return removed;
    }

    private boolean bindWithTiming(final Policy policy, final LkcAttrs attrs, final String lkc) {
        final long start = time.nanoseconds();
        try {
            return binder.doesPolicyApplyToLkc(policy, attrs, lkc);
        } finally {
            policyCacheMetrics.recordPolicyBindTime(time.nanoseconds() - start);
        }
    }

    private static String orgFromScope(final Policy policy) {
        for (final ScopeAttribute attr : policy.getMetadata().getScopeList()) {
            // The first ORG attribute wins. The result is null when there is none, and
            // applyWatchEvent logs and skips such a policy.
            if (attr.getName().equals(ScopingAttribute.ORG.scopeName())) {
                return attr.getValue();
            }
        }
        return null;
    }

    /**
     * Result of removing a policy from an LKC's bundle: the rebuilt bundle and the policy that was
     * removed, or {@code null} if no policy with the name was present.
     */
    record BundleEdit(PolicyBundle bundle, Policy removed) {
    }

    /**
     * Drops the policy named {@code name} from {@code bundle}. Type buckets left empty are dropped.
     * Returns the original bundle unchanged (no copy) when no policy with {@code name} is present.
     */
    static BundleEdit removePolicyByName(final PolicyBundle bundle, final String name) {
        final Map<String, List<Policy>> next = new HashMap<>();
        Policy removed = null;
        for (Map.Entry<String, List<Policy>> entry : bundle.policies().entrySet()) {
            final List<Policy> kept = new ArrayList<>(entry.getValue().size());
            for (Policy p : entry.getValue()) {
                if (p.getMetadata().getName().equals(name)) {
                    // The first match is reported as removed; any further entries with the same
                    // name are dropped as well.
                    if (removed == null) {
                        removed = p;
                    }
                } else {
                    kept.add(p);
                }
            }
            if (!kept.isEmpty()) {
                next.put(entry.getKey(), kept);
            }
        }
        return new BundleEdit(removed == null ? bundle : new PolicyBundle(next), removed);
    }

    /**
     * Returns a new {@link PolicyBundle} with {@code policy} under its type, replacing any policy
     * of that type with the same name or appending it otherwise.
     *
     * @param bundle the bundle to update
     * @param policy the policy to insert
     * @return the updated bundle
     */
    static PolicyBundle addPolicyToBundle(final PolicyBundle bundle, final Policy policy) {
        final String type = policy.getSpec().getType();
        final String name = policy.getMetadata().getName();
        // This is a shallow copy, so unchanged type lists are shared with the old bundle. That
        // relies on a list in a bundle never being modified once stored; this class always builds
        // a new list instead.
        final Map<String, List<Policy>> next = new HashMap<>(bundle.policies());
        final List<Policy> existing = next.get(type);
        final List<Policy> updated;
        if (existing == null) {
            // The single-element list is immutable, in line with that rule.
            updated = List.of(policy);
        } else {
            updated = new ArrayList<>(existing.size() + 1);
            boolean replaced = false;
            for (Policy p : existing) {
                if (p.getMetadata().getName().equals(name)) {
                    updated.add(policy);
                    replaced = true;
                } else {
                    updated.add(p);
                }
            }
            if (!replaced) {
                updated.add(policy);
            }
        }
        next.put(type, updated);
        return new PolicyBundle(next);
    }

    /**
     * Requests a watch reload. If no load is in flight one is scheduled now; otherwise the request
     * is counted and a reload follows when the in-flight load publishes.
     *
     * @param reason why the watch is being re-created, used only for the logs.
     */
    private void maybeRestartWatch(final RestartReason reason) {
        if (closed.get()) {
            log.info("PolicyCache: cache closed, skipping maybeRestartWatch.");
            return;
        }
        // Only the caller that moves loadingState from 0 to 1 starts a load. Every other caller
        // only raises the count, which publish() later turns into one follow-up reload.
        if (loadingState.incrementAndGet() == 1) {
            final WatchedCache published = watchedCache.get();
            if (published != null) {
                // Only reloads of an already published cache are timed. The initial load leaves
                // the start at 0, so staleness reads 0 during it.
                reloadStartedAtNanos = time.nanoseconds();
            }
            log.debug("PolicyCache: {}; scheduling watch reload.", reason.description);
            // Reloads carry no ready callback, because readyFuture is completed only by the first
            // publish. The published watch becomes the resume candidate, used only once terminated
            // with a saved token.
            scheduleWatch(null, published);
        } else {
            log.debug("PolicyCache: {}; coalesced as a follow-up during in-flight load.", reason.description);
        }
    }

    private enum RestartReason {
        HOSTED_LKCS_CHANGED("hosted-LKC set changed"),
        WATCH_FAILED("watch failed, retrying");

        private final String description;
        RestartReason(final String description) {
            this.description = description;
        }
    }

    /**
     * Registers MTM tenant callbacks so changes to the hosted LKCs update the tracked set and
     * reload the watch.
     */
    private void registerMtmCallbacks() {
        mtm.registerTenantCallback(this::onMtmTenantAdd);
        mtm.registerTenantMetadataUpdateCallback(this::onMtmTenantUpdate);
        mtm.registerTenantDeactivatedCallback(this::onMtmTenantDeactivate);
    }

    private Boolean onMtmTenantAdd(final String lkc) {
        bindLkc(lkc);
        return Boolean.TRUE;
    }

    private Boolean onMtmTenantUpdate(final String lkc) {
        bindLkc(lkc);
        return Boolean.TRUE;
    }

    private Boolean onMtmTenantDeactivate(final String lkc) {
        log.info("PolicyCache: MTM tenant deactivated: lkc={}", lkc);
        unbindLkc(lkc);
        // The hosted set changed, so the next watch loads a fresh snapshot.
        freshSnapshotRequired.set(true);
        // This follows the same order as bindLkc: the flag is set before the restart request.
        // unbindLkc does not touch the published map, so only the fresh load drops this LKC's
        // bundle.
        maybeRestartWatch(RestartReason.HOSTED_LKCS_CHANGED);
        return Boolean.TRUE;
    }

    private void bindLkc(final String lkc) {
        // Without metadata the callback is ignored and the tracked set is unchanged.
        final LogicalClusterMetadata md = mtm.metadata(lkc);
        if (md == null) {
            return;
        }
        final LkcAttrs newAttrs = new LkcAttrs(md.organizationId(), md.environmentId());
        final ConcurrentMap<String, LkcAttrs> orgMap = orgsToLkcsMap.get(newAttrs.org());
        final LkcAttrs prior = orgMap != null ? orgMap.get(lkc) : null;
        // A repeated add or update with the same org and environment changes nothing and triggers
        // no reload.
        if (newAttrs.equals(prior)) {
            return;
        }
        // This clears the LKC from whichever org held it, which covers an org change. It also
        // drops the LKC's gauge, registered again below.
        unbindLkc(lkc);
        orgsToLkcsMap.computeIfAbsent(newAttrs.org(), k -> new ConcurrentHashMap<>()).put(lkc, newAttrs);
        log.info("PolicyCache: MTM tenant hosted: lkc={}, org={}.", lkc, newAttrs.org());

        // The hosted set changed, so reload with a fresh snapshot.
        freshSnapshotRequired.set(true);
        // freshSnapshotRequired is set before this call because startWatch, which may run
        // synchronously from it, consumes the flag. Set afterwards, that watch could resume from a
        // token and keep bundles bound under the old hosted set.
        maybeRestartWatch(RestartReason.HOSTED_LKCS_CHANGED);
        policyCacheMetrics.registerTenantPolicyCount(lkc, () -> policyCountForTenant(lkc));
    }

    private void unbindLkc(final String lkc) {
        // Drop the LKC from every org and remove orgs left with no LKCs.
        orgsToLkcsMap.values().forEach(lkcs -> lkcs.remove(lkc));
        orgsToLkcsMap.entrySet().removeIf(e -> e.getValue().isEmpty());
        policyCacheMetrics.removeTenantPolicyCount(lkc);
    }

    /** LKCs currently in the published map, for the metric gauge. */
    int publishedLkcCount() {
        final WatchedCache current = watchedCache.get();
        return current == null ? 0 : current.cache().size();
    }

    /**
     * Milliseconds the active snapshot has been out of date, for the staleness metric. Zero while
     * idle, before the first publish, or on the initial load. Nonzero only during a live reload.
     */
    long activeSnapshotStalenessMs() {
        final long startNanos = reloadStartedAtNanos;
        // reloadStartedAtNanos is never reset after a reload, so the loadingState check is what
        // returns 0 between reloads. A reload started 2,500,000,000 ns ago reports 2500.
        if (watchedCache.get() == null || loadingState.get() == 0 || startNanos == 0L) {
            return 0L;
        }
        return TimeUnit.NANOSECONDS.toMillis(time.nanoseconds() - startNanos);
    }

    /** Policies currently bound to one LKC in the active published map, for the per-LKC gauge. */
    private int policyCountForTenant(final String lkc) {
        final WatchedCache current = watchedCache.get();
        if (current == null) {
            return 0;
        }
        final PolicyBundle bundle = current.cache().get(lkc);
        if (bundle == null) {
            return 0;
        }
        int total = 0;
        for (List<Policy> policies : bundle.policies().values()) {
            total += policies.size();
        }
        return total;
    }

    /**
     * Identity of a policy: its organization and {@code metadata.name}.
     */
    private record PolicyKey(String org, String name) {
    }

    /**
     * Serialized sizes in bytes of the unique policies reachable from the active published map,
     * keyed by {@link PolicyKey}.
     */
    private Map<PolicyKey, Integer> uniquePolicySizes() {
        final WatchedCache current = watchedCache.get();
        if (current == null) {
            return Map.of();
        }
        // Keep the first size seen per key.
        final Map<PolicyKey, Integer> sizes = new HashMap<>();
        for (PolicyBundle bundle : current.cache().values()) {
            for (List<Policy> policies : bundle.policies().values()) {
                for (Policy policy : policies) {
                    // A policy is repeated in every LKC of its org it binds to, and keying by org
                    // and name counts it once. For example, one 400-byte policy bound to three
                    // LKCs adds 1 to the count and 400 to the bytes.
                    sizes.putIfAbsent(
                            new PolicyKey(orgFromScope(policy), policy.getMetadata().getName()),
                            policy.getSerializedSize());
                }
            }
        }
        return sizes;
    }

    /** Count of unique policies held after deduplicating by org and name, for the gauge. */
    int uniquePolicyCount() {
        return uniquePolicySizes().size();
    }

    /** Serialized bytes of the unique policies, counted once each by org and name, for the byte gauge. */
    long uniquePolicySerializedBytes() {
        long total = 0L;
        for (int size : uniquePolicySizes().values()) {
            total += size;
        }
        return total;
    }

    /**
     * Per-watch state: one subscription attempt. On a fresh load the snapshot is seeded into a new
     * {@link #cache} that is swapped in only once complete, so a partial load never reaches readers.
     * A resume keeps the live {@link #cache} and overwrites individual entries. On END_OF_SNAPSHOT
     * (fresh) or STREAM_READY (resume) the cache is published, startup resolves, and any restart
     * requested during the load is run. A failure reconnects, resuming from the saved token when
     * possible.
     *
     * <p>{@code subscriptionClosedByUs} marks a subscription the client closed itself after a newer
     * watch was published. Such a termination, like one after cache close, is not counted or retried.
     */
    private final class WatchedCache {

        enum Mode { FRESH, RESUME }

        /** Whether this watch loads a fresh snapshot or resumes from a continue token. */
        private final Mode mode;

        /** The map this watch publishes into. A resume shares the live cache; a fresh load is private. */
        private final ConcurrentMap<String, PolicyBundle> cache;

        /** RM streaming subscription for this watch. */
        private final AtomicReference<RmSubscription> subscription = new AtomicReference<>(null);

        private final Runnable onSnapshotLoaded;

        /**
         * Logging identifier built from the watch's {@code subscriptionId}. Each attempt
         * gets a fresh id, so a retry log line carries the id of the attempt that failed,
         * which pairs the failure with its backoff and the replacement watch.
         */
        private final String logPrefix;

        /**
         * True until this watch publishes. Gates the publish so it happens at most once. A fresh
         * load publishes on END_OF_SNAPSHOT, a resume on STREAM_READY.
         */
        private volatile boolean awaitingPublish = true;

        /**
         * Set when the client closes this subscription after a newer watch was published. A resulting
         * termination is then expected and is neither counted in termination metrics nor retried.
         */
        private volatile boolean subscriptionClosedByUs = false;

        /** Set when this attempt's RM watch terminates; a later watch may only resume from a terminated one. */
        private volatile boolean terminated = false;

        /** Random UUID identifying this watch, passed to RM and used in the log prefix. */
        private final String subscriptionId;

        /** Null while there is no token. */
        private volatile String continueToken;

        /** Nanos at {@link #start}, for the load-latency metric on publish. */
        private volatile long startedAt;

        /**
         * @param onSnapshotLoaded ready-gate callback, non-null only for the startup.
         * @param resumedFrom the terminated watch to resume from, or null for a fresh load. A guard in
         *                    {@link #startWatch} passes null when {@link #freshSnapshotRequired} is
         *                    set, so a fresh load is used then.
         */
        WatchedCache(final Runnable onSnapshotLoaded, final WatchedCache resumedFrom) {
            this.onSnapshotLoaded = onSnapshotLoaded;
            this.subscriptionId = UUID.randomUUID().toString();
            if (resumedFrom == null) {
                this.mode = Mode.FRESH;
                this.cache = new ConcurrentHashMap<>();
                this.continueToken = null;
            } else {
                this.mode = Mode.RESUME;
                // The map is shared by reference, not copied, so on a resume the published map
                // keeps changing under readers until the stream is ready.
                this.cache = resumedFrom.cache;
                // The token is copied at construction; tokens saved later go only into this watch.
                this.continueToken = resumedFrom.continueToken;
            }
            this.logPrefix = "PolicyCache[" + this.subscriptionId + "] ";
        }

        void start() {
            final RmWatcher<Policy> watcher = watcherFactory.get();
            watcher.subscriptionId(subscriptionId);
            // Resume from the saved token, or load a full snapshot.
            watcher.initializationStrategy(mode == Mode.RESUME
                    ? new RmWatcher.ContinueWithToken(continueToken)
                    : new RmWatcher.LoadSnapshot());
            watcher.eventHandler(this::onEvent);
            watcher.errorHandler(this::onError);
            watcher.completionHandler(this::onCompleted);
            log.debug("{}starting {} watch; hosted orgs/lkcs={}.", logPrefix, mode, orgsToLkcsMap);
            // The time is taken before subscribe(), so the load latency includes the subscribe
            // call.
            startedAt = time.nanoseconds();
            subscription.set(watcher.subscribe());
            policyCacheMetrics.recordWatchStart();
            if (mode == Mode.RESUME) {
                policyCacheMetrics.recordWatchResume();
            }
        }

        ConcurrentMap<String, PolicyBundle> cache() {
            return cache;
        }

        RmSubscription subscription() {
            return subscription.get();
        }

        /** Marks this watch as closed by the client, so its termination is not treated as a failure. */
        void markClosedByUs() {
            subscriptionClosedByUs = true;
        }

        private void onEvent(final WatchEvent<Policy> event) {
            PolicyCacheImpl.this.runWithoutGrpcServerMdc(() -> {
                // The token is saved before the event is applied, so END_OF_SNAPSHOT's token is
                // already stored when publish runs. A later resume then continues after the
                // snapshot.
                saveContinueToken(event);
                PolicyCacheImpl.this.applyWatchEvent(cache, logPrefix, event);
                final WatchEvent.EventType type = event.eventType();
                // STREAM_READY on a fresh watch does not publish; only END_OF_SNAPSHOT shows the
                // private map holds the whole snapshot.
                if (type == WatchEvent.EventType.END_OF_SNAPSHOT) {
                    // Fresh: the snapshot is complete, publish it. Resume: no snapshot is expected,
                    // so the event is ignored.
                    if (mode == Mode.RESUME) {
                        log.warn("{}unexpected END_OF_SNAPSHOT on a resumed watch; ignoring.", logPrefix);
                    } else {
                        publish();
                    }
                } else if (type == WatchEvent.EventType.STREAM_READY && mode == Mode.RESUME) {
                    // A resumed watch has no snapshot; it publishes once the stream is ready.
                    publish();
                }
            });
        }

        private void saveContinueToken(final WatchEvent<Policy> event) {
            if (!carriesResumeToken(event.eventType())) {
                return;
            }
            final String token = event.continueToken();
            // An empty token counts as missing. The previous token is kept, so a later resume
            // replays from the older position, which the per-name reconciliation absorbs.
            if (token != null && !token.isEmpty()) {
                this.continueToken = token;
            } else {
                log.warn("{}{} event carried no continue token; resume position not advanced.",
                        logPrefix, event.eventType());
            }
        }

        /**
         * Swaps this fully built cache and the active Rm Subscription reference into place, runs the load callback for readiness
         * (when startup) and runs any restart requested while this watch was still loading.
         */
        private void publish() {
            // A second END_OF_SNAPSHOT or STREAM_READY on the same watch lands here.
            if (!awaitingPublish) {
                log.warn("{}ignoring duplicate publish; watch already published.", logPrefix);
                return;
            }
            // start() sets the subscription once subscribe() returns; events may arrive earlier, so wait for it.
            while (subscription.get() == null) {
                // Events can be delivered before subscribe() returns in start(), so publish may
                // run before the reference is stored. It spins until start() stores it, because
                // close() and a later publish close this watch through that reference.
                Thread.onSpinWait();
            }
            // Retire the superseded watch: mark and close its subscription.
            final WatchedCache previous = watchedCache.getAndSet(this);
            // The superseded watch is retired only after this one is visible to readers, so get()
            // never finds the field empty between the two.
            if (previous != null) {
                // The watch is marked before its subscription is closed, so the termination this
                // close may raise is ignored in onTerminated instead of being counted and retried.
                previous.markClosedByUs();
                previous.subscription().close();
                log.debug("{}superseded and cancelled the previously published watch.", logPrefix);
            }
            // The check follows the swap. A close() that ran earlier has already emptied
            // watchedCache and could not see this watch. The compareAndSet below retracts only
            // this watch and leaves null or a newer watch in place.
            if (closed.get()) {
                // close() ran before we published it and so could not cancel this watch. Retract it and
                // cancel here so a closed cache never leaves a live subscription reconnecting.
                watchedCache.compareAndSet(this, null);
                subscription.get().close();
                log.info("{}cache closed during publish; retracted and cancelled.", logPrefix);
                return;
            }
            if (mode == Mode.RESUME) {
                log.info("{}watch resumed from continue token {}; {} LKC(s) bound.", logPrefix, continueToken, cache.size());
            } else {
                log.info("{}{} snapshot published; {} LKC(s) bound; policies-per-tenant={}.", logPrefix, onSnapshotLoaded != null ? "initial" : "reload", cache.size(), policyCountsForAllLkcs(cache));
                final long loadMs = TimeUnit.NANOSECONDS.toMillis(time.nanoseconds() - startedAt);
                policyCacheMetrics.recordSnapshotLoad(loadMs);
            }
            if (onSnapshotLoaded != null) {
                onSnapshotLoaded.run();
            }
            // From here on, a termination of this watch reloads through maybeRestartWatch instead
            // of retrying this load with the ready callback.
            this.awaitingPublish = false;
            // A published stream resets the retry backoff so a later outage starts fast again.
            PolicyCacheImpl.this.watchRetryAttempt.set(0);
            // Resolve the restart requests captured during this load.
            final int waiters = PolicyCacheImpl.this.loadingState.getAndSet(0) - 1;
            // loadingState holds 1 plus the requests counted while this load ran, so subtracting 1
            // gives the follow-ups. For example, a value of 3 means two tenant changes arrived,
            // and both are served by the one reload below. The value is set to 0 first so that
            // reload's increment reaches 1 and actually schedules.
            if (waiters > 0) {
                log.debug("{}{} restart request(s) arrived during load; reloading.", logPrefix, waiters);
                maybeRestartWatch(RestartReason.HOSTED_LKCS_CHANGED);
            }
        }

        private void onError(final Throwable error) {
            onTerminated(error);
        }

        private void onCompleted() {
            onTerminated(null);
        }

        /**
         * The watch terminated. Unless the cache is closed or the client closed the subscription, the
         * termination is counted and the watch reconnects with backoff, resuming from the saved token.
         * The token is reset when it expired or was rejected, so the next attempt loads a fresh snapshot.
         */
        private void onTerminated(final Throwable error) {
            PolicyCacheImpl.this.runWithoutGrpcServerMdc(() -> {
                // This is set before the early return, so even an ignored termination leaves this
                // watch usable as a resume source in startWatch.
                this.terminated = true;
                if (PolicyCacheImpl.this.closed.get() || this.subscriptionClosedByUs) {
                    log.info("{}onTerminated return early, cache closed, or client side graceful close.", logPrefix);
                    return;
                }
                final Throwable cause = PolicyCacheImpl.unwrap(error);
                if (cause == null) {
                    log.info("{}watch ended by server; reconnecting.", logPrefix);
                    policyCacheMetrics.recordWatchTermination(true);
                } else {
                    log.warn("{}watch failed; reconnecting.", logPrefix, cause);
                    policyCacheMetrics.recordWatchTermination(false);
                }
                // A null cause, a clean end by the server, never resets the token, so the next
                // attempt resumes.
                if (PolicyCacheImpl.shouldResetToken(cause)) {
                    log.warn("{}subscription expired or continue token rejected; "
                            + "next attempt loads a fresh snapshot.", logPrefix);
                    this.continueToken = null;
                }
                // Count the attempt so the reconnect backs off and RM is not polled at a high rate while unavailable.
                PolicyCacheImpl.this.watchRetryAttempt.getAndIncrement();
                // While unpublished, the same ready callback is handed on, so readyFuture
                // completes only when a retry publishes. loadingState stays non-zero, so requests
                // arriving meanwhile stay coalesced. After publish, maybeRestartWatch passes the
                // published watch, normally this terminated one, to startWatch as the resume
                // candidate.
                if (this.awaitingPublish) {
                    // Not yet published: retry this load directly.
                    PolicyCacheImpl.this.scheduleWatch(onSnapshotLoaded, this);
                } else {
                    // A snapshot is already live: coalesce a reload through maybeRestartWatch.
                    PolicyCacheImpl.this.maybeRestartWatch(RestartReason.WATCH_FAILED);
                }
            });
        }
    }
}
