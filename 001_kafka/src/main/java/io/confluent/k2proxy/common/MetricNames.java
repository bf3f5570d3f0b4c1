/*
 * String constants from which the proxy's metrics are built: meter scope names, metric names each
 * paired with a description constant, tag keys, and some fixed tag values. Scopes name the meter,
 * as in the meterScope argument of HistogramPoint.registerMetrics; names and descriptions go to
 * instrument builders; tag keys and values become attribute keys and values on recorded points.
 * Exported series are identified by these exact strings, so changing one renames the exported
 * series or tag. The class is final with a private constructor and holds no state.
 */
package io.confluent.k2proxy.common;

/**
 * Shared metric names and constants.
 */
public final class MetricNames {
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Scopes
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String ADS_CLIENT_SCOPE = "io.confluent.k2proxy.ads.client";
    /**
     * The scope strings share the prefix of ADS_CLIENT_SCOPE and differ only in their last
     * segments; a scope names the meter, so the same metric name under two scopes gives two
     * separate instruments.
     */
    public static final String CERT_SERVICE_CLIENT_SCOPE = "io.confluent.k2proxy.cert.service.client";
    public static final String TRUST_BUNDLE_SERVICE_CLIENT_SCOPE = "io.confluent.k2proxy.trust.bundle.service.client";
    public static final String HEALTHCHECK_SCOPE = "io.confluent.k2proxy.healthcheck";
    public static final String NETTY_SCOPE = "io.confluent.k2proxy.netty";
    public static final String SERVER_SCOPE = "io.confluent.k2proxy.server";

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Metric names
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String ADS_RESPONSES = "k2proxy_ads_responses";
    /**
     * Each *_DESCRIPTION constant is the help text for the name declared just above it; nothing
     * but position and naming ties the two together.
     */
    public static final String ADS_RESPONSES_DESCRIPTION = "Count of responses received by ADS client";

    public static final String ADS_STREAMS_CREATED = "k2proxy_ads_streams_created";
    public static final String ADS_STREAMS_CREATED_DESCRIPTION = "Count of streams created by ADS client";

    public static final String CERT_SERVICE_RESPONSES = "k2proxy_cert_service_responses";
    public static final String CERT_SERVICE_RESPONSES_DESCRIPTION = "Count of responses received by Cert Service client";

    public static final String CERT_SERVICE_STREAMS_CREATED = "k2proxy_cert_service_streams_created";
    public static final String CERT_SERVICE_STREAMS_CREATED_DESCRIPTION = "Count of streams created by Cert Service client";

    public static final String TRUST_BUNDLE_SERVICE_RESPONSES = "k2proxy_trust_bundle_service_responses";
    public static final String TRUST_BUNDLE_SERVICE_RESPONSES_DESCRIPTION = "Count of responses received by Trust Bundle Service client";

    public static final String TRUST_BUNDLE_SERVICE_STREAMS_CREATED = "k2proxy_trust_bundle_service_streams_created";
    public static final String TRUST_BUNDLE_SERVICE_STREAMS_CREATED_DESCRIPTION = "Count of streams created by Trust Bundle Service client";

    public static final String HEALTHCHECK_REQUESTS = "k2proxy_healthcheck_requests";
    public static final String HEALTHCHECK_REQUESTS_DESCRIPTION = "Total number of health check requests received";

    public static final String PENDING_TASKS = "k2proxy_event_loop_pending_tasks";
    public static final String PENDING_TASKS_DESCRIPTION = "The current number of pending tasks in event loop thread";

    /**
     * If registered through HistogramPoint.registerMetrics with default percentiles, the exported
     * series are k2proxy_data_forwarding_time_ms_sum, _count, _p90 and _p99 rather than this bare
     * name.
     */
    public static final String DATA_FORWARDING_TIME_MS = "k2proxy_data_forwarding_time_ms";
    /**
     * The description constant for DATA_FORWARDING_TIME_MS; its constant name drops the _MS
     * suffix.
     */
    public static final String DATA_FORWARDING_TIME_DESCRIPTION = "The time taken to forward data from client to server or server to client, in milliseconds";

    /**
     * Unlike SENT_BYTES, the unit (bytes) appears only in the description, not in the name string.
     */
    public static final String RECEIVED_SIZE = "k2proxy_received_size";
    public static final String RECEIVED_SIZE_DESCRIPTION = "Metric to record histogram of the size in bytes of data received from Envoy/Kafka server.";

    /**
     * Described as a running total, whereas RECEIVED_SIZE is described as a histogram of sizes, so
     * the two are not the same kind of measure for the two directions.
     */
    public static final String SENT_BYTES = "k2proxy_sent_bytes";
    public static final String SENT_BYTES_DESCRIPTION = "Total number of bytes sent to client/broker";

    /**
     * Values are on a 0 to 100 scale, so a half-used window is reported as 50, not 0.5.
     */
    public static final String WINDOW_UTILIZATION = "k2proxy_window_utilization";
    public static final String WINDOW_UTILIZATION_DESCRIPTION = "HTTP/2 flow control window utilization percentage (0-100) when receiveMore is called";

    /**
     * Carries HANDLING_MODE in addition to API_KEY and DIRECTION, so it has more series per API
     * key than the byte and error metrics, whose descriptions list only API key and direction.
     */
    public static final String PROTOCOL_MESSAGES = "k2proxy_protocol_messages";
    public static final String PROTOCOL_MESSAGES_DESCRIPTION =
            "Count of Kafka protocol messages processed, tagged by API key, direction (request/response), "
                    + "and the handling mode the proxy chose for each message";

    public static final String PROTOCOL_MESSAGE_HANDLING_ERRORS = "k2proxy_protocol_message_handling_errors";
    /**
     * The description for PROTOCOL_MESSAGE_HANDLING_ERRORS; its constant name lacks the word
     * HANDLING.
     */
    public static final String PROTOCOL_MESSAGE_ERRORS_DESCRIPTION =
            "Count of errors encountered while handling Kafka protocol messages, tagged by API key and direction (request/response)";

    /**
     * Measures one fully buffered message in one direction; the request round trip is covered by
     * the TOTAL, REMOTE and LOCAL time metrics below, which are tagged by API key only.
     */
    public static final String PROTOCOL_MESSAGE_HANDLING_TIME_MS = "k2proxy_protocol_message_handling_time_ms";
    public static final String PROTOCOL_MESSAGE_HANDLING_TIME_DESCRIPTION =
            "Time taken to handle a fully-buffered Kafka protocol message in the ApiHandler, in milliseconds, "
                    + "tagged by API key and direction (request/response)";

    /**
     * Tagged like PROTOCOL_MESSAGES but without HANDLING_MODE.
     */
    public static final String PROTOCOL_MESSAGE_BYTES = "k2proxy_protocol_message_bytes";
    public static final String PROTOCOL_MESSAGE_BYTES_DESCRIPTION =
            "Size in bytes of Kafka protocol messages processed, tagged by API key and direction (request/response)";

    /**
     * Counts Kafka protocol framing failures, as opposed to {@link #PROTOCOL_MESSAGE_HANDLING_ERRORS}, which
     * counts errors while handling messages.
     *
     * <p>The tags on this counter are {@link #PKC} and {@link #DIRECTION} only, with no {@link #API_KEY}:
     * when framing breaks down there is no API key that can be trusted.</p>
     */
    public static final String PROTOCOL_PARSING_FAILURES = "k2proxy_protocol_parsing_failures";
    /**
     * Four failure kinds share one counter and no tag separates them, so a rise cannot be traced
     * to one kind from this metric alone.
     */
    public static final String PROTOCOL_PARSING_FAILURES_DESCRIPTION =
            "Count of Kafka protocol framing failures: a correlation ID that does not match the request it "
                    + "was paired with, a message whose size prefix cannot hold its own header, an oversized "
                    + "or otherwise invalid size prefix, or request and response streams falling out of "
                    + "sync. Tagged by pkc and direction only — when framing breaks down there is no api "
                    + "key we can trust";

    /**
     * Incremented once per connection that negotiated a v0 SASL handshake with a mechanism needing multiple
     * raw token exchanges, after which the connection falls back to blind forwarding. Protocol inspection
     * (including CRP enforcement) is unavailable for such a connection.
     */
    public static final String MULTI_STEP_SASL_BLIND_FORWARDING = "k2proxy_multi_step_sasl_blind_forwarding";
    /**
     * Because it counts connections, a value of 3 means three connections switched to blind
     * forwarding, however much data each then carried.
     */
    public static final String MULTI_STEP_SASL_BLIND_FORWARDING_DESCRIPTION =
            "Count of connections that fell back to blind forwarding because the client negotiated a v0 "
                    + "SASL handshake with a mechanism needing multiple raw token exchanges, which the "
                    + "proxy cannot track. Recorded once per connection; protocol inspection (including "
                    + "CRP enforcement) is unavailable for these connections";

    /**
     * Counts messages at the transport level, before payload parsing; CONTROL_MESSAGE_PAYLOADS
     * gives the per-payload breakdown.
     */
    public static final String CONTROL_MESSAGES = "k2proxy_control_messages";
    public static final String CONTROL_MESSAGES_DESCRIPTION = "Count of broker-to-edge control messages received";

    /**
     * Byte sizes of the same messages CONTROL_MESSAGES counts.
     */
    public static final String CONTROL_MESSAGE_BYTES = "k2proxy_control_message_bytes";
    public static final String CONTROL_MESSAGE_BYTES_DESCRIPTION =
            "Size in bytes of broker-to-edge control messages received";

    /**
     * Spans from first request byte in to last response byte out, so it contains the REMOTE time
     * below as one part.
     */
    public static final String PROTOCOL_MESSAGE_HANDLING_TOTAL_TIME_MS =
            "k2proxy_protocol_message_handling_total_time_ms";
    public static final String PROTOCOL_MESSAGE_HANDLING_TOTAL_TIME_DESCRIPTION =
            "Round-trip time through the proxy for a Kafka request, from the first request byte received "
                    + "from the client to the last response byte sent to the client, in milliseconds, "
                    + "tagged by API key";

    public static final String PROTOCOL_MESSAGE_HANDLING_REMOTE_TIME_MS =
            "k2proxy_protocol_message_handling_remote_time_ms";
    /**
     * Starts only after the last request byte has gone to the broker, so time the proxy spends
     * receiving or forwarding the request is excluded.
     */
    public static final String PROTOCOL_MESSAGE_HANDLING_REMOTE_TIME_DESCRIPTION =
            "Time spent at the broker as seen by the proxy, from the last request byte sent to the "
                    + "broker to the first response byte received from the broker, in milliseconds, "
                    + "tagged by API key";

    /**
     * Derived rather than measured: a request with 12 ms total and 9 ms remote time reports 3 ms
     * local time.
     */
    public static final String PROTOCOL_MESSAGE_HANDLING_LOCAL_TIME_MS =
            "k2proxy_protocol_message_handling_local_time_ms";
    public static final String PROTOCOL_MESSAGE_HANDLING_LOCAL_TIME_DESCRIPTION =
            "Time the proxy itself spends moving a request and its response (total minus remote time), "
                    + "in milliseconds, tagged by API key";

    /**
     * Current values per event loop thread, unlike the created and closed counters below, which
     * only grow.
     */
    public static final String NUM_STREAMS = "k2proxy_event_loop_num_streams";
    public static final String NUM_STREAMS_DESCRIPTION = "Total number of streams in event loop thread";

    public static final String NUM_CONNECTIONS = "k2proxy_event_loop_num_connections";
    public static final String NUM_CONNECTIONS_DESCRIPTION = "Total number of physical HTTP/2 connections in event loop thread";

    /**
     * Created minus closed over a period gives the net change in broker connections; 40 created
     * and 35 closed means 5 more open at the end.
     */
    public static final String CONNECTIONS_CREATED = "k2proxy_connections_created";
    public static final String CONNECTIONS_CREATED_DESCRIPTION = "Count of physical HTTP/2 connections created to Kafka brokers";

    public static final String CONNECTIONS_CLOSED = "k2proxy_connections_closed";
    public static final String CONNECTIONS_CLOSED_DESCRIPTION = "Count of physical HTTP/2 connections closed to Kafka brokers";

    /**
     * Streams pair the same way: created minus closed is the net change in open broker streams.
     */
    public static final String BROKER_STREAMS_CREATED = "k2proxy_broker_streams_created";
    public static final String BROKER_STREAMS_CREATED_DESCRIPTION = "Count of streams created to Kafka brokers";

    public static final String BROKER_STREAMS_CLOSED = "k2proxy_broker_streams_closed";
    public static final String BROKER_STREAMS_CLOSED_DESCRIPTION = "Count of streams closed to Kafka brokers";

    /**
     * The description names reason and physical cluster tags; the reason key is
     * UNKNOWN_BROKER_REASON below.
     */
    public static final String UNKNOWN_BROKER = "k2proxy_unknown_broker";
    public static final String UNKNOWN_BROKER_DESCRIPTION = "Count of times K2proxy can't find the requested broker, tagged by reason and physical cluster";
    /**
     * Same string as AUDIT_FAILURE_REASON and CONTROL_MESSAGE_REASON; they are separate constants,
     * so editing one leaves the others unchanged.
     */
    public static final String UNKNOWN_BROKER_REASON = "reason";
    /**
     * A tag value, not a key, and the same string as BROKER_HOST_TAG_UNKNOWN and API_KEY_UNKNOWN;
     * series are told apart by the tag key, not by this value.
     */
    public static final String UNKNOWN_PKC_METRIC_TAG = "unknown";

    /*
     * The hostname of the broker config to which the Kafka client wants to connect to.
     * */
    public static final String BROKER_HOST_TAG = "broker_host_tag";
    /**
     * Value for BROKER_HOST_TAG when no broker host is known.
     */
    public static final String BROKER_HOST_TAG_UNKNOWN = "unknown";

    /* Tracks failures to create a stream to the requested broker. */
    public static final String STREAM_CREATION_FAILED = "k2proxy_stream_creation_failed";
    /**
     * Differs from UNKNOWN_BROKER: that counts brokers that could not be found, this counts
     * streams that could not be created to a broker.
     */
    public static final String STREAM_CREATION_FAILED_DESCRIPTION = "Count of times K2proxy can't create a stream to the requested broker";

    /**
     * Unlike most names here it has no k2proxy_ prefix, and it sits under no scope of its own in
     * this class.
     */
    public static final String NETTY_EXCEPTIONS = "netty_exceptions";
    public static final String NETTY_EXCEPTIONS_DESCRIPTION = "Total count of relevant exceptions in Netty and K2P components";

    /**
     * Counts events, while UPSTREAM_HC_FLAGGED_BROKERS reports a current number per HEALTH_FLAG
     * value, so a broker carrying two flags appears in two of its series.
     */
    public static final String UPSTREAM_HC_INSUFFICIENT_HEALTHY = "k2proxy_upstream_hc_insufficient_healthy_brokers";
    public static final String UPSTREAM_HC_INSUFFICIENT_HEALTHY_DESCRIPTION = "Number of times bootstrap used all brokers (instead of only the healthy ones) because too few brokers were healthy";

    public static final String UPSTREAM_HC_FLAGGED_BROKERS = "k2proxy_upstream_hc_flagged_brokers";
    public static final String UPSTREAM_HC_FLAGGED_BROKERS_DESCRIPTION = "Number of upstream brokers currently carrying each health failure flag";

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Metric tags
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static final String NETWORK_PROCESSOR = "network_processor";
    public static final String FORWARDER_TYPE = "forwarder_type";
    /**
     * The exported key is "physical_cluster", not "pkc"; queries must use the string, not the
     * constant name.
     */
    public static final String PKC = "physical_cluster";
    public static final String BROKER_ID = "broker_id";
    /**
     * BROKER_ID and BROKER_ADDRESS are separate keys, so a broker can be identified by either one.
     */
    public static final String BROKER_ADDRESS = "broker_address";
    public static final String HEALTH_FLAG = "health_flag";
    /**
     * A tag value rather than a key, unlike the other entries in this block.
     */
    public static final String ALL_BROKER_METRIC_TAG = "all";

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CRP metrics
    //
    // Aggregate metrics carry no per-tenant tag; per-tenant metrics also carry the lkc tag.
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String CRP_SCOPE = "io.confluent.k2proxy.crp";

    /**
     * Aggregate counter keyed by CRP_DECISION; its per-tenant counterpart is
     * CRP_POLICY_OUTCOMES_BY_TENANT.
     */
    public static final String CRP_POLICY_DECISIONS = "k2proxy_crp_policy_decisions";
    public static final String CRP_POLICY_DECISIONS_DESCRIPTION =
            "Count of CRP policy decisions by decision outcome (aggregate, not per tenant).";

    /**
     * Cardinality multiplies: 100 lkc values, 5 policies and 4 outcomes give up to 2000 series,
     * which is why it is kept apart from the aggregate metric.
     */
    public static final String CRP_POLICY_OUTCOMES_BY_TENANT = "k2proxy_crp_policy_outcomes_by_tenant";
    public static final String CRP_POLICY_OUTCOMES_BY_TENANT_DESCRIPTION =
            "Per-tenant count of CRP evaluation outcomes (decision values plus evaluation_error / no_evaluator). "
            + "High cardinality (one series per lkc x policy x outcome) — may be omitted from downstream allow-lists "
            + "independently of the aggregate metrics.";

    /**
     * Aggregate only: with no LKC tag, per-tenant latency cannot be read from this metric.
     */
    public static final String CRP_POLICY_EVALUATION_LATENCY = "k2proxy_crp_policy_evaluation_latency_ms";
    public static final String CRP_POLICY_EVALUATION_LATENCY_DESCRIPTION =
            "Latency of a single CRP policy evaluation, in milliseconds (aggregate).";

    public static final String CRP_ENFORCEMENT_FAIL_OPEN = "k2proxy_crp_enforcement_fail_open";
    public static final String CRP_ENFORCEMENT_FAIL_OPEN_DESCRIPTION =
            "Count of times CRP enforcement threw and failed open (a bug — enforcement did not run for that connection).";

    /**
     * Counted per entry, so one bundle with three bad entries adds 3.
     */
    public static final String CRP_POLICY_PARSE_FAILURES = "k2proxy_crp_policy_parse_failures";
    public static final String CRP_POLICY_PARSE_FAILURES_DESCRIPTION =
            "Count of policy entries that failed to parse from a received TenantPolicyBundle.";

    /**
     * These failures are counted here in aggregate and also appear as the evaluation_error outcome
     * in CRP_POLICY_OUTCOMES_BY_TENANT.
     */
    public static final String CRP_POLICY_EVALUATION_ERRORS = "k2proxy_crp_policy_evaluation_errors";
    public static final String CRP_POLICY_EVALUATION_ERRORS_DESCRIPTION =
            "Count of CRP policy evaluations that failed (e.g. a policy uses CEL features this Edge build cannot "
            + "evaluate yet). Treated as a non-match. Per-tenant breakdown is in policy_outcomes_by_tenant.";

    /**
     * Mirrors the no_evaluator outcome in CRP_POLICY_OUTCOMES_BY_TENANT, summed over tenants.
     */
    public static final String CRP_EVALUATOR_MISSING = "k2proxy_crp_evaluator_missing";
    public static final String CRP_EVALUATOR_MISSING_DESCRIPTION =
            "Count of evaluations skipped because no policy evaluator was wired for the policy type.";

    /**
     * A 0/1 value rather than a count, so summing it across processes gives the number of
     * processes with crp.enabled true.
     */
    public static final String CRP_ENABLED = "k2proxy_crp_enabled";
    public static final String CRP_ENABLED_DESCRIPTION =
            "1 when crp.enabled is true on this Edge process; 0 otherwise.";

    /**
     * 1 when the audit log provider failed to initialize, 0 otherwise.
     */
    public static final String AUDIT_INIT_FAILED = "k2proxy_audit_init_failed";
    public static final String AUDIT_INIT_FAILED_DESCRIPTION =
            "1 if the audit log provider failed to initialize, 0 otherwise";

    /** Tag key for the audit failure reason. */
    public static final String AUDIT_FAILURE_REASON = "reason";

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Control message metrics
    //
    // Aggregate-only metrics (no per-tenant tag) in CONTROL_MESSAGE_SCOPE.
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static final String CONTROL_MESSAGE_SCOPE = "io.confluent.k2proxy.controlmessage";

    /**
     * Each point carries a CONTROL_MESSAGE_REASON tag with one of the two reason values below.
     */
    public static final String CONTROL_MESSAGE_UNHANDLED_PAYLOADS = "k2proxy_control_message_unhandled_payloads";
    public static final String CONTROL_MESSAGE_UNHANDLED_PAYLOADS_DESCRIPTION =
            "Count of broker to edge control messages whose payload could not be interpreted. This includes "
            + "the new-broker to old-edge case (unknown payload tag) and a broker sending no payload at all "
            + "(a broker bug).";

    public static final String CONTROL_MESSAGE_PAYLOADS = "k2proxy_control_message_payloads";
    public static final String CONTROL_MESSAGE_PAYLOADS_DESCRIPTION =
            "Count of broker to edge control messages received, by which payload they carried (one series "
            + "per protobuf tag in the BrokerToEdgeControlMessage oneof). Complements "
            + "k2proxy_control_messages, which counts control messages at the transport level before the "
            + "payload is parsed, so the two agree only when every payload is recognised.";
    /** Tag key on {@link #CONTROL_MESSAGE_UNHANDLED_PAYLOADS}. */
    public static final String CONTROL_MESSAGE_REASON = "reason";
    /**
     * Values for the CONTROL_MESSAGE_REASON key; CONTROL_MESSAGE_PAYLOAD uses its own value set
     * below.
     */
    public static final String CONTROL_MESSAGE_REASON_UNKNOWN_TAG = "unknown_tag";
    public static final String CONTROL_MESSAGE_REASON_NO_PAYLOAD = "no_payload";

    /**
     * Tag key on CONTROL_MESSAGE_PAYLOADS; the three values below each name one payload kind and
     * give one series each.
     */
    public static final String CONTROL_MESSAGE_PAYLOAD = "payload";
    public static final String CONTROL_MESSAGE_PAYLOAD_TENANT_POLICY_BUNDLE = "tenant_policy_bundle";
    public static final String CONTROL_MESSAGE_PAYLOAD_TENANT_CONTEXT = "tenant_context";
    public static final String CONTROL_MESSAGE_PAYLOAD_SCHEMA_VALIDATION_TENANT_CONTEXT = "schema_validation_tenant_context";

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Per-tenant (per-lkc) metric tag — one series per logical cluster seen.
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String LKC = "lkc";

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CRP-specific tag keys
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String CRP_DECISION = "decision";
    /**
     * CRP_DECISION tags the aggregate counter, while CRP_OUTCOME and CRP_POLICY tag the per-tenant
     * one.
     */
    public static final String CRP_OUTCOME = "outcome";
    public static final String CRP_POLICY = "policy";

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Protocol message metric tag keys and values
    //
    // These are used by PROTOCOL_MESSAGES, PROTOCOL_MESSAGE_HANDLING_ERRORS, and PROTOCOL_MESSAGE_BYTES.
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String API_KEY = "api_key";
    /**
     * Takes DIRECTION_REQUEST or DIRECTION_RESPONSE as its value.
     */
    public static final String DIRECTION = "direction";
    /**
     * Of the protocol metrics, only PROTOCOL_MESSAGES is described as tagged with the handling
     * mode.
     */
    public static final String HANDLING_MODE = "handling_mode";

    /** {@link #DIRECTION} tag value for client requests forwarded to a broker. */
    public static final String DIRECTION_REQUEST = "request";
    /** {@link #DIRECTION} tag value for broker responses returned to the client. */
    public static final String DIRECTION_RESPONSE = "response";

    /** {@link #API_KEY} tag value for broker-to-edge control messages; used because control messages have no Kafka API key. */
    public static final String API_KEY_CONTROL = "control";

    /** {@link #API_KEY} tag value for messages that could not be assigned a Kafka API key. */
    public static final String API_KEY_UNKNOWN = "unknown";

    /**
     * Blocks instantiation; with the class final, only the static fields are usable.
     */
    private MetricNames() {}
}
