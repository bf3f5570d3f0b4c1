package kafka.network;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-request audit logger for internal (non-EXTERNAL) listener accesses.
 *
 * {@link #maybeLog(RequestContext, Time)} emits at most one record per
 * {@code (listener, clientId, remoteHost, principal)} tuple per hour. The guard holds only while
 * DEBUG is enabled on {@value #LOGGER_NAME}; once DEBUG is disabled the dedup map is flushed so that a
 * later DEBUG enable re-emits current state.
 *
 * Checks (applied in this order):
 * <ol>
 *   <li>{@code !LOG.isDebugEnabled()} → clear-if-non-empty + return.</li>
 *   <li>{@code context} or {@code context.listenerName} null → return.</li>
 *   <li>EXTERNAL-prefixed listeners → return without touching state.</li>
 *   <li>Hour-dedup probe via {@link ConcurrentHashMap#get}.</li>
 * </ol>
 *
 * Ordered {@code get} + {@code put} on {@link ConcurrentHashMap} is not atomic as a whole;
 * under contention the same record may be emitted by more than one thread.
 */
public final class InternalListenerAccessLogger {

    public static final String LOGGER_NAME = "kafka.audit.InternalListenerAccess";
    private static final Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);

    private static final String EXTERNAL_LISTENER_NAME_PREFIX = "EXTERNAL";
    private static final long RELOG_INTERVAL_NANOS = TimeUnit.HOURS.toNanos(1);

    /**
     * Capacity of the dedup map. On overflow the map is fully cleared.
     */
    static final int MAX_ENTRIES = 16_384;

    /** Composite dedup key: one entry per unique (listener, clientId, remoteHost, principal) tuple. */
    private record AccessKey(String listener, String clientId, String remoteHost, String principal) { }

    private static final ConcurrentHashMap<AccessKey, Long> LAST_LOGGED_NANOS = new ConcurrentHashMap<>();

    private InternalListenerAccessLogger() { }

    public static void maybeLog(RequestContext context, Time time) {
        // While DEBUG is off, every call empties the map. Re-enabling DEBUG then logs each tuple
        // again instead of staying silent for up to an hour.
        if (!LOG.isDebugEnabled()) {
            clearIfNonEmpty();
            return;
        }
        if (context == null) {
            return;
        }
        if (context.listenerName == null) {
            return;
        }
        String listenerName = context.listenerName.value();
        // Case-insensitive prefix match, so "external_sasl" and "EXTERNAL2" are both skipped. A
        // name shorter than the prefix never matches.
        if (matchesExternalPrefix(listenerName)) {
            return;
        }

        AccessKey key = buildKey(listenerName, context);
        long now = time.nanoseconds();
        // A plain read first means requests within the hour cost no write.
        Long prior = LAST_LOGGED_NANOS.get(key);
        if (insideTtl(prior, now)) {
            return;
        }
        // Clear only when a new key would be added. Refreshing an expired key does not grow the
        // map. After a clear, every tuple may log again.
        maybeClearOnOverflow(prior);

        // Emission is decided on the value that put replaced. Of two threads racing on one new
        // key, only the one whose put saw no earlier timestamp logs, unless a clear lands between
        // them.
        Long priorAtomic = LAST_LOGGED_NANOS.put(key, now);
        if (shouldEmit(priorAtomic, now)) {
            LOG.debug("listener={} clientId={} remoteHost={} principal={}",
                key.listener(), key.clientId(), key.remoteHost(), key.principal());
        }
    }

    private static void clearIfNonEmpty() {
        if (!LAST_LOGGED_NANOS.isEmpty()) {
            LAST_LOGGED_NANOS.clear();
        }
    }

    private static boolean matchesExternalPrefix(String listenerName) {
        return listenerName.regionMatches(true, 0, EXTERNAL_LISTENER_NAME_PREFIX, 0,
            EXTERNAL_LISTENER_NAME_PREFIX.length());
    }

    private static AccessKey buildKey(String listenerName, RequestContext context) {
        return new AccessKey(
            listenerName,
            sanitize(clientIdOf(context)),
            remoteHostOf(context),
            sanitize(principalOf(context)));
    }

    private static String clientIdOf(RequestContext context) {
        if (context.header == null) {
            return "";
        }
        String id = context.header.clientId();
        return id == null ? "" : id;
    }

    private static String remoteHostOf(RequestContext context) {
        if (context.clientAddress == null) {
            // The host address skips sanitize; getHostAddress yields a numeric address literal.
            return "unknown";
        }
        return context.clientAddress.getHostAddress();
    }

    private static String principalOf(RequestContext context) {
        if (context.principal == null) {
            return "";
        }
        // Guard against a principal whose toString() returns null.
        String s = context.principal.toString();
        return s == null ? "" : s;
    }

    private static boolean insideTtl(Long prior, long now) {
        // The difference is used rather than comparing absolute times, so nanosecond clock
        // wrap-around is tolerated. Example: prior 0, now 3,599 s in nanoseconds, gives true and
        // the record is suppressed.
        return prior != null && (now - prior) < RELOG_INTERVAL_NANOS;
    }

    private static void maybeClearOnOverflow(Long prior) {
        if (prior == null && LAST_LOGGED_NANOS.size() >= MAX_ENTRIES) {
            LAST_LOGGED_NANOS.clear();
        }
    }

    private static boolean shouldEmit(Long priorAtomic, long now) {
        return priorAtomic == null || (now - priorAtomic) >= RELOG_INTERVAL_NANOS;
    }

    /**
     * Replaces C0 control characters (0x00-0x1f) and DEL (0x7f) with '?' so they cannot split or
     * corrupt a single-line log record.
     */
    private static String sanitize(String s) {
        // Inputs are never null here, because clientIdOf and principalOf return "" instead.
        // Example: "a\nb" becomes "a?b". Characters at or above 0x80 pass unchanged.
        if (s.isEmpty()) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7f) {
                out.append('?');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Test hook: flushes the dedup map. */
    static void resetForTest() {
        LAST_LOGGED_NANOS.clear();
    }
}
