package kafka.network.netty;

import io.confluent.cloud.protobuf.traffic.networkcontext.v1.ConnectionContext;
import io.confluent.cloud.protobuf.traffic.networkcontext.v1.NetworkContext;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSession;

import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.utils.internals.LogContext;
import org.slf4j.Logger;

/**
 * Validates that the SPIFFE SVID's traffic-site type agrees with the NetworkContext
 * TLV's connection-context type (see {@link NetworkContextValidationMode} for what happens when
 * the TLV or SVID is missing, malformed, or has an unrecognized site-ID prefix).
 *
 * <p>It derives two independent per-connection signals — the TLV-advertised connection type and the
 * SPIFFE SVID-derived type — and compares them.</p>
 *
 * <p>Stateless apart from metric counters; it performs no blocking I/O.</p>
 */
class NetworkTypeValidator {

    /**
     * Site-ID prefixes are matched case-sensitively with startsWith against the segment before
     * "koraedge". "ptc-" maps to PUBLIC, while "plattg-" and "pnitc-" map to PRIVATE. No two of
     * these prefixes overlap, so the order of the checks does not change the result.
     */
    static final String SPIFFE_PTC_PREFIX = "ptc-";
    static final String SPIFFE_PLATTG_PREFIX = "plattg-";
    static final String SPIFFE_PNITC_PREFIX = "pnitc-";
    static final String SPIFFE_KORAEDGE_SEGMENT = "koraedge";

    private final Logger log;
    private final NetworkContextValidationMode mode;
    /**
     * The metric gauges read these counters through lambdas without locking, so they are atomic
     * rather than plain fields.
     */
    private final AtomicLong rejected = new AtomicLong(0);
    private final AtomicLong passed = new AtomicLong(0);
    private final AtomicLong unknownSiteType = new AtomicLong(0);
    private final AtomicLong indeterminate = new AtomicLong(0);

    NetworkTypeValidator(NetworkContextValidationMode mode, Metrics metrics,
                         java.util.Map<String, String> metricTags, LogContext logContext) {
        this.mode = mode;
        this.log = logContext.logger(NetworkTypeValidator.class);
        metrics.addMetric(
                metrics.metricName("spiffe-network-context-validation-rejected",
                        "socket-server-metrics",
                        "Streams rejected due to SPIFFE SVID / TLV network type mismatch",
                        metricTags),
                (Measurable) (config, now) -> rejected.get());
        metrics.addMetric(
                metrics.metricName("spiffe-network-context-validation-passed",
                        "socket-server-metrics",
                        "Streams that passed SPIFFE SVID / TLV network type validation",
                        metricTags),
                (Measurable) (config, now) -> passed.get());
        // An unrecognized site-ID prefix is a subset of "couldn't determine", but is also
        // counted on its own so it is visible separately.
        metrics.addMetric(
                metrics.metricName("spiffe-network-context-validation-unknown-site-type",
                        "socket-server-metrics",
                        "SPIFFE URIs whose traffic-site type could not be determined (an "
                            + "unrecognized site-ID prefix). A subset of the -indeterminate metric, "
                            + "which these streams also count towards.",
                        metricTags),
                (Measurable) (config, now) -> unknownSiteType.get());
        metrics.addMetric(
                metrics.metricName("spiffe-network-context-validation-indeterminate",
                        "socket-server-metrics",
                        "Streams where the network type could not be determined on both sides "
                            + "so no SVID/TLV comparison was possible (allowed through in lenient "
                            + "mode, rejected in strict mode)",
                        metricTags),
                (Measurable) (config, now) -> indeterminate.get());
    }

    /** Derives the network type from the SPIFFE SVID and the TLV and determines if they match.
     *
     *  @throws IllegalStateException if the derived network types are inconsistent
     */
    void validate(NetworkContext networkContext, NettyStream stream) {
        // OFF returns before any counter changes, so none of the four metrics counts streams while
        // validation is off.
        if (mode == NetworkContextValidationMode.OFF) {
            return;
        }
        // The TLV is checked first. When it is NOT_SET, the TLS session and certificate are never
        // inspected, so unknownSiteType is not counted for that stream.
        SaslInternalConfigs.NetworkType tlvNetworkType = deriveNetworkTypeFromTlv(networkContext);
        if (tlvNetworkType == SaslInternalConfigs.NetworkType.NOT_SET) {
            handleIndeterminateNetworkType("NetworkContext TLV connection type is not set");
            return;
        }
        Optional<SSLSession> sslSessionOpt = stream.sslSession();
        if (sslSessionOpt.isEmpty()) {
            handleIndeterminateNetworkType("no TLS session on the stream");
            return;
        }
        // An undetermined type on either side is handed to the mode. Only a comparison of two
        // determined types can end in a mismatch.
        DerivedNetworkType svid = deriveNetworkTypeFromSpiffeSvid(sslSessionOpt.get());
        if (svid.type() == SaslInternalConfigs.NetworkType.NOT_SET) {
            handleIndeterminateNetworkType(svid.reason());
            return;
        }
        SaslInternalConfigs.NetworkType svidNetworkType = svid.type();
        // A mismatch throws in every mode except OFF, including lenient mode, which only forgives
        // indeterminate results.
        if (svidNetworkType != tlvNetworkType) {
            rejected.incrementAndGet();
            log.warn("SPIFFE SVID / TLV network type mismatch: SVID indicates {} but TLV "
                    + "connection type is {}. Rejecting stream.", svidNetworkType, tlvNetworkType);
            throw new IllegalStateException(
                    "SPIFFE SVID / TLV network type mismatch: SVID=" + svidNetworkType
                        + " TLV=" + tlvNetworkType);
        }
        passed.incrementAndGet();
        log.debug("SPIFFE SVID / TLV network type match: both are {}", tlvNetworkType);
    }

    /**
     * Maps the TLV {@link ConnectionContext} connection type to a {@link
     * SaslInternalConfigs.NetworkType}.
     *
     * <ul>
     *   <li>{@code PUBLIC} -&gt; {@code PUBLIC}</li>
     *   <li>{@code PRIVATE_LINK} / {@code TRANSIT_GATEWAY} / {@code VPC_PEERING} /
     *       {@code PRIVATE_NETWORK_INTERFACE} -&gt; {@code PRIVATE}</li>
     *   <li>no context or connection type not set -&gt; {@code NOT_SET}</li>
     * </ul>
     */
    static SaslInternalConfigs.NetworkType deriveNetworkTypeFromTlv(
            NetworkContext networkContext) {
        // A null context is treated as NOT_SET instead of failing with a NullPointerException.
        if (networkContext == null || !networkContext.hasConnectionContext()) {
            return SaslInternalConfigs.NetworkType.NOT_SET;
        }
        return switch (networkContext.getConnectionContext().getConnectionTypeCase()) {
            case PUBLIC -> SaslInternalConfigs.NetworkType.PUBLIC;
            case PRIVATE_LINK, TRANSIT_GATEWAY, VPC_PEERING, PRIVATE_NETWORK_INTERFACE ->
                    SaslInternalConfigs.NetworkType.PRIVATE;
            // This covers the unset case and any other connection-type case not listed above.
            default -> SaslInternalConfigs.NetworkType.NOT_SET;
        };
    }

    /** Extracts the SVID URI SAN from the peer certificate and derives the network type from it. */
    DerivedNetworkType deriveNetworkTypeFromSpiffeSvid(SSLSession sslSession) {
        // getPeerCertificates throws when the peer is unauthenticated, and SAN parsing can throw.
        // Every exception becomes NOT_SET, so strict mode still rejects the stream and lenient
        // mode allows it.
        try {
            Certificate[] peerCerts = sslSession.getPeerCertificates();
            // Only the leaf certificate at index 0 is inspected. The rest of the chain is ignored.
            if (peerCerts == null || peerCerts.length == 0
                    || !(peerCerts[0] instanceof X509Certificate x509)) {
                return DerivedNetworkType.notSet(
                        "no X.509 peer certificate present on the mTLS session");
            }
            Collection<java.util.List<?>> sans = x509.getSubjectAlternativeNames();
            if (sans == null) {
                return DerivedNetworkType.notSet("peer certificate "
                        + x509.getSubjectX500Principal() + " has no Subject Alternative Names");
            }
            for (java.util.List<?> san : sans) {
                if (san.size() >= 2 && Integer.valueOf(6).equals(san.get(0))) {
                    String uri = san.get(1).toString();
                    if (uri.startsWith("spiffe://")) {
                        return deriveNetworkTypeFromSpiffeUri(uri);
                    }
                }
            }
            return DerivedNetworkType.notSet("no spiffe:// URI SAN in peer certificate "
                    + x509.getSubjectX500Principal() + "; SANs present: " + sans);
        } catch (Exception e) {
            log.debug("Error extracting SPIFFE SVID from peer certificate", e);
            return DerivedNetworkType.notSet("error extracting SPIFFE SVID from peer certificate: "
                    + e);
        }
    }

    /**
     * Derives the network type from a SPIFFE URI.
     * <p>
     * Reads the traffic-site-id out of the URI; the site-id occupies the segment immediately
     * preceding the {@code koraedge} segment.</p>
     *
     * <ul>
     *   <li>site-id prefixed {@code ptc-} -&gt; {@code PUBLIC}</li>
     *   <li>site-id prefixed {@code plattg-} or {@code pnitc-} -&gt; {@code PRIVATE}</li>
     * </ul>
     */
    DerivedNetworkType deriveNetworkTypeFromSpiffeUri(String spiffeUri) {
        String trafficSiteId = trafficSiteIdFromSpiffeUri(spiffeUri);
        if (trafficSiteId == null) {
            return DerivedNetworkType.notSet("SPIFFE URI has no .../<traffic-site-id>/koraedge/... "
                    + "segment: " + spiffeUri);
        }
        if (trafficSiteId.startsWith(SPIFFE_PTC_PREFIX)) {
            return DerivedNetworkType.of(SaslInternalConfigs.NetworkType.PUBLIC);
        }
        if (trafficSiteId.startsWith(SPIFFE_PLATTG_PREFIX)
                || trafficSiteId.startsWith(SPIFFE_PNITC_PREFIX)) {
            return DerivedNetworkType.of(SaslInternalConfigs.NetworkType.PRIVATE);
        }
        // A known-shape URI (we found a koraedge segment) with a site-ID prefix we don't recognize.
        // The SVID alone can't classify it, so treat it as indeterminate and let mode
        // (lenient-allow / strict-reject) decide.
        unknownSiteType.incrementAndGet();
        // This NOT_SET also reaches handleIndeterminateNetworkType in validate, so one stream
        // counts in both the unknown-site-type and indeterminate metrics.
        return DerivedNetworkType.notSet("unrecognized traffic-site prefix '" + trafficSiteId
                + "' in SPIFFE URI: " + spiffeUri);
    }

    /**
     * Counts an indeterminate network type and resolves it according to the validation mode: the
     * stream is allowed (with a warning) unless the mode is {@code STRICT}, in which case it is
     * rejected.
     */
    private void handleIndeterminateNetworkType(String reason) {
        // The counter is incremented before the mode check, so indeterminate covers both allowed
        // and rejected streams.
        indeterminate.incrementAndGet();
        // Any mode other than STRICT allows the stream. OFF never gets here because validate
        // returns first.
        if (mode != NetworkContextValidationMode.STRICT) {
            log.warn("SPIFFE SVID / TLV network type could not be validated ({}); allowing "
                    + "stream (lenient mode).", reason);
            return;
        }
        log.warn("SPIFFE SVID / TLV network type could not be validated ({}); rejecting stream "
                + "(strict mode).", reason);
        throw new IllegalStateException(
                "SPIFFE SVID / TLV network type could not be validated: " + reason);
    }

    private static String trafficSiteIdFromSpiffeUri(String spiffeUri) {
        if (spiffeUri == null) {
            return null;
        }
        int authoritySep = spiffeUri.indexOf("://");
        if (authoritySep < 0) {
            return null;
        }
        int pathStart = spiffeUri.indexOf('/', authoritySep + 3);
        if (pathStart < 0) {
            return null;
        }
        // split drops trailing empty strings but keeps inner ones. For "a//koraedge", the site-id
        // is "", which matches no prefix and counts as an unknown site type.
        String[] segments = spiffeUri.substring(pathStart + 1).split("/");
        // The site-id is the segment immediately before "koraedge" (not necessarily segments[0]).
        // A URI with no "koraedge" segment yields null.
        for (int i = 1; i < segments.length; i++) {
            if (SPIFFE_KORAEDGE_SEGMENT.equals(segments[i])) {
                return segments[i - 1];
            }
        }
        return null;
    }

    /**
     * Outcome of deriving a network type from the SPIFFE SVID. {@code type} is the derived type, or
     * {@link SaslInternalConfigs.NetworkType#NOT_SET} when it could not be determined;
     * {@code reason} explains a {@code NOT_SET} outcome and is {@code null} otherwise.
     */
    record DerivedNetworkType(SaslInternalConfigs.NetworkType type, String reason) {
        /**
         * reason is null here. validate reads reason only when the type is NOT_SET.
         */
        static DerivedNetworkType of(SaslInternalConfigs.NetworkType type) {
            return new DerivedNetworkType(type, null);
        }

        static DerivedNetworkType notSet(String reason) {
            return new DerivedNetworkType(SaslInternalConfigs.NetworkType.NOT_SET, reason);
        }
    }
}
