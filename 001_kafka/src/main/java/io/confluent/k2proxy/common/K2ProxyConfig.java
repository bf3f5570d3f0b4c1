/*
 * Defines, parses and checks every k2proxy setting on top of Kafka's AbstractConfig, and gives the
 * rest of the proxy typed getters for them. A single static ConfigDef lists each key with its
 * type, default, importance and optional validator. Each constructor passes a Properties object to
 * the superclass, which parses and checks it against that ConfigDef before any getter can run; the
 * Properties come either straight from the caller or from a file. Four values are not properties:
 * the zone, an ADS host override and two file paths come from constructor arguments. Socket
 * addresses, the broker TLS mode and the traffic cell type are parsed again on each getter call,
 * so bad values for them show up there rather than at construction.
 */
package io.confluent.k2proxy.common;

import io.netty.channel.epoll.Epoll;
import io.netty.channel.unix.DomainSocketAddress;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnixDomainSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.network.netty.NettyClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The superclass holds the parsed property values. This class adds five final fields, set only in
 * the constructors, and has no setters, so nothing changes once construction finishes.
 */
public class K2ProxyConfig extends AbstractConfig {

    /**
     * Used only by getPropsFromFile, to record a file load failure before it is rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(K2ProxyConfig.class);
    /**
     * Supplied by the caller rather than read from properties; getZone returns it unchanged, so it
     * is null only if a caller passed null.
     */
    private final String zone;
    /**
     * Takes priority over the ads.server.host property in getAdsServerHost whenever it is non-null
     * and not blank; the two-argument constructor always leaves it null.
     */
    private final String adsHostnameOverride;
    /**
     * Both file paths are stored and returned exactly as given. Neither is opened or checked here,
     * and both stay null when the two-argument constructor is used.
     */
    private final String clusterInfoFile;
    private final String certInfoFile;
    /**
     * Built once in each constructor, after the superclass has parsed the properties, from the
     * three outbound keepalive settings. getOutboundTcpKeepAliveOptions returns this same object
     * on every call instead of building a new one.
     */
    private final NettyClient.TcpKeepAliveOptions outboundTcpKeepAliveOptions;

    /**
     * The meaning of the value depends on its shape: getInboundServiceType treats any value
     * containing a slash as a Unix domain socket path and anything else as a TCP port. The default
     * below therefore selects UDS. No validator is attached, so a malformed value only fails when
     * a getter parses it.
     */
    public static final String ENVOY_SOCKET_ADDRESS = "envoy.socket.address";
    public static final String ENVOY_SOCKET_ADDRESS_DOC = "Either the k2proxy UDS path to start the NettyServer on in format like '/var/run/k2proxy/9092.sock' or the TCP port to start the NettyServer on in format like '9099'. Set the port to 0 for a random port.";
    public static final String ENVOY_SOCKET_ADDRESS_DEFAULT = "/var/run/k2proxy/kafka.sock";
    /**
     * Interpreted by the same slash-or-port rule as envoy.socket.address, but separately, so the
     * data listener and the health check listener may use different transports.
     */
    public static final String ENVOY_HEALTH_CHECK_SOCKET_ADDRESS = "envoy.health.check.socket.address";
    public static final String ENVOY_HEALTH_CHECK_SOCKET_ADDRESS_DOC = "Either the k2proxy UDS path to start the health check server on in format like '/var/run/k2proxy/9093.sock' or the TCP port to start the NettyServer on in format like '9099'. Set the port to 0 for a random port.";
    public static final String ENVOY_HEALTH_CHECK_SOCKET_ADDRESS_DEFAULT = "/var/run/k2proxy/healthcheck.sock";
    /**
     * Only stored here and returned through isUdsHandoverEnabled. Nothing in this class checks
     * that the server addresses are UDS paths when the flag is on.
     */
    public static final String UDS_HANDOVER_ENABLED = "uds.handover.enabled";
    public static final String UDS_HANDOVER_ENABLED_DOC = "When true and the server uses UDS, each k2proxy instance binds its own per-pod "
            + "data and healthcheck sockets fronted by canonical symlinks. On startup it publishes a canonical "
            + "only when no live predecessor owns it; on a rolling restart the outgoing instance hands each "
            + "canonical to a successor at shutdown, and a background watcher re-asserts a canonical that "
            + "resolves to a dead listener (e.g. after an ungraceful predecessor death). Combined with a "
            + "make-before-break (maxSurge) rollout this removes the Envoy->k2proxy connection gap during "
            + "restarts.";
    public static final boolean UDS_HANDOVER_ENABLED_DEFAULT = false;
    public static final String UDS_HANDOVER_REASSERT_INTERVAL_MS = "uds.handover.reassert.interval.ms";
    public static final String UDS_HANDOVER_REASSERT_INTERVAL_MS_DOC = "How often (milliseconds) the UDS handover watcher checks each managed canonical socket and "
            + "re-asserts it if it resolves to a dead listener. Keep it well under Envoy's k2proxy "
            + "health-check unhealthy-detection time (unhealthyThreshold x interval, ~4s by default) so the "
            + "brief enablement-roll gap never trips the cell-health check. Only used when "
            + "uds.handover.enabled is true.";
    /**
     * Paired with a Range.atLeast(1) check in the ConfigDef, so a zero or negative interval is
     * rejected at construction. The 100 ms default applies only when the key is absent.
     */
    public static final long UDS_HANDOVER_REASSERT_INTERVAL_MS_DEFAULT = 100L;
    /**
     * The NonEmptyString validator attached in the ConfigDef makes an empty path fail at
     * construction with a ConfigException.
     */
    public static final String HEALTHCHECK_HTTP_PATH = "healthcheck.http.path";
    public static final String HEALTHCHECK_HTTP_PATH_DOC = "The HTTP path that the health check server responds to with a 200 OK.";
    public static final String HEALTHCHECK_HTTP_PATH_DEFAULT = "/health-check";
    /**
     * Unlike the data and health check addresses, this address accepts only a UDS path:
     * getAdminServerSocketAddress rejects a value without a slash. isAdminServerEnabled treats an
     * empty or all-whitespace value as switched off.
     */
    public static final String ADMIN_SOCKET_ADDRESS = "admin.socket.address";
    public static final String ADMIN_SOCKET_ADDRESS_DOC = "The k2proxy UDS path to start the admin server on in format like '/var/run/k2proxy/admin.sock'. "
            + "Set the value to an empty string to disable the admin server.";
    public static final String ADMIN_SOCKET_ADDRESS_DEFAULT = "/var/run/k2proxy/admin.sock";
    /**
     * The four backoff settings that follow are stored independently and carry no validators.
     * Nothing here checks that the initial interval is below the maximum, or that the jitter lies
     * between zero and one.
     */
    public static final String ADS_CLIENT_INITIAL_INTERVAL = "ads.client.backoff.initial.interval";
    public static final String ADS_CLIENT_INITIAL_INTERVAL_DOC = "The initial interval (in milliseconds) for the exponential backoff for the ADS client. This is used by both the traffic control and "
            + "traffic agent clients";
    public static final long ADS_CLIENT_INITIAL_INTERVAL_DEFAULT = 10L;

    public static final String ADS_CLIENT_MULTIPLIER = "ads.client.backoff.multiplier";
    public static final String ADS_CLIENT_MULTIPLIER_DOC = "The multiplier for the exponential backoff for the ADS client. This is used by both the traffic control and "
            + "traffic agent clients";
    public static final int ADS_CLIENT_MULTIPLIER_DEFAULT = 2;
    public static final String ADS_CLIENT_MAX_INTERVAL = "ads.client.backoff.max.interval";
    public static final String ADS_CLIENT_MAX_INTERVAL_DOC = "The maximum interval for the exponential backoff for the ADS client, in milliseconds. This is used by both the traffic control and "
            + "traffic agent clients";
    public static final long ADS_CLIENT_MAX_INTERVAL_DEFAULT = 5000;
    public static final String ADS_CLIENT_JITTER = "ads.client.backoff.jitter";
    public static final String ADS_CLIENT_JITTER_DOC = "The jitter for the exponential backoff for the ADS client.  This is used by both the traffic control and "
            + "traffic agent clients";
    public static final double ADS_CLIENT_JITTER_DEFAULT = 0.2;

    /**
     * Both gRPC keepalive values are plain longs in seconds, with no range check. The default time
     * is 300 and the default timeout is 150, half of it.
     */
    public static final String GRPC_CLIENT_KEEPALIVE_TIME_SECONDS = "grpc.client.keepalive.time.seconds";
    public static final String GRPC_CLIENT_KEEPALIVE_TIME_SECONDS_DOC = "The keepalive time in seconds for the gRPC client. This is the time after which a ping is sent to the server to check "
            + "if the connection is alive. This value should be at least as long as the server's PERMIT_KEEPALIVE_TIME configuration. "
            + "This config is only used by the traffic control client, it is not applicable to the UDS sockets used by traffic agent.";
    public static final long GRPC_CLIENT_KEEPALIVE_TIME_SECONDS_DEFAULT = 300L; // 5 minutes

    public static final String GRPC_CLIENT_KEEPALIVE_TIMEOUT_SECONDS = "grpc.client.keepalive.timeout.seconds";
    public static final String GRPC_CLIENT_KEEPALIVE_TIMEOUT_SECONDS_DOC = "The keepalive timeout in seconds for the gRPC client. If an HTTP/2 PING is not acknowledged "
            + "within this timeout, the connection will be closed. "
            + "This config is only used by the traffic control client, it is not applicable to the UDS sockets used by traffic agent.";;
    public static final long GRPC_CLIENT_KEEPALIVE_TIMEOUT_SECONDS_DEFAULT = 150L;
    public static final String ADS_SERVER_HOST = "ads.server.host";
    public static final String ADS_SERVER_HOST_DOC = "ADS server name to connect to";
    public static final String ADS_SERVER_HOST_DEFAULT = "localhost";
    /**
     * The port is range-checked against Constants.MIN_PORT and Constants.MAX_PORT at construction.
     * The host above is a free string that getAdsServerHost can replace with the constructor's
     * override.
     */
    public static final String ADS_SERVER_PORT = "ads.server.port";
    public static final String ADS_SERVER_PORT_DOC = "ADS server port to connect to";
    public static final int ADS_SERVER_PORT_DEFAULT = 8081;
    public static final String TRAFFIC_AGENT_SOCKET_ADDRESS = "traffic.agent.socket.address";
    public static final String TRAFFIC_AGENT_SOCKET_ADDRESS_DOC = "The UDS address used to request a certificate from traffic agent.";
    public static final String TRAFFIC_AGENT_SOCKET_ADDRESS_DEFAULT = "/var/run/trafagent/k2proxy/sds.sock";

    public static final String TRAFFIC_AGENT_RESOURCE_NAME = "traffic.agent.resource.name";
    public static final String TRAFFIC_AGENT_RESOURCE_NAME_DOC = "The resource name to include in the initial discovery request to traffic agent. "
            + "This is sent as the resource_names field in the xDS DiscoveryRequest.  Note that the default value has changed, it was "
            + "previously k2p-workload";
    public static final String TRAFFIC_AGENT_RESOURCE_NAME_DEFAULT = "k2p_client_cert";

    /**
     * Read through isTrustBundleServiceEnabled. The resource name and truststore path below are
     * separate keys with their own defaults, and their getters return them whether or not this
     * switch is on.
     */
    public static final String TRUST_BUNDLE_SERVICE_ENABLED = "trust.bundle.service.enabled";
    public static final String TRUST_BUNDLE_SERVICE_ENABLED_DOC = "Master switch for the SDS trust bundle subscription. When false, no gRPC stream "
            + "is opened and the SslContext falls back to the JVM default truststore (or ssl.truststore.location).";
    public static final boolean TRUST_BUNDLE_SERVICE_ENABLED_DEFAULT = false;

    public static final String TRUST_BUNDLE_RESOURCE_NAME = "trust.bundle.resource.name";
    public static final String TRUST_BUNDLE_RESOURCE_NAME_DOC = "xDS resource_name for the trust bundle subscription. Distinct from "
            + "traffic.agent.resource.name (workload TLS cert).";
    public static final String TRUST_BUNDLE_RESOURCE_NAME_DEFAULT = "k2p_client_cert_spire_ca";

    public static final String TRUST_BUNDLE_TRUSTSTORE_PATH = "trust.bundle.truststore.path";
    public static final String TRUST_BUNDLE_TRUSTSTORE_PATH_DOC = "Path where the merged PEM truststore is written. Must be writable.";
    public static final String TRUST_BUNDLE_TRUSTSTORE_PATH_DEFAULT = "/tmp/k2proxyTrustBundle.pem";

    /**
     * Zero is a valid value and getServerWorkerThreadCount returns it unchanged. No range check is
     * attached, so a negative count also passes construction.
     */
    public static final String NETTY_SERVER_WORKER_THREAD_COUNT = "netty.server.worker.thread.count";
    public static final String NETTY_SERVER_WORKER_THREAD_COUNT_DOC = "Number of worker threads to use for the Netty server. "
            + "A value of 0 means to set the default number of threads to twice the number of available processors.";
    public static final int NETTY_SERVER_WORKER_THREAD_COUNT_DEFAULT = 0;

    public static final String NETTY_SERVER_BOSS_THREAD_COUNT = "netty.server.boss.thread.count";
    public static final String NETTY_SERVER_BOSS_THREAD_COUNT_DOC = "Number of boss threads to use for the Netty client";
    public static final int NETTY_SERVER_BOSS_THREAD_COUNT_DEFAULT = 1;

    /**
     * No validator is attached, so any string passes construction and getSslProtocol returns it as
     * is. The constant below is what applies when the key is absent.
     */
    public static final String SSL_PROTOCOL_CONFIG = "ssl.protocol";
    public static final String SSL_PROTOCOL_DOC = "The SSL protocol used to generate the SSLContext. The default is 'TLSv1.3', which should be fine for most use cases. A typical alternative to the default is 'TLSv1.2'. Allowed values for this config are dependent on the JVM. Clients using the defaults for this config and 'ssl.enabled.protocols' will downgrade to 'TLSv1.2' if the server does not support 'TLSv1.3'. If this config is set to 'TLSv1.2', however, clients will not use 'TLSv1.3' even if it is one of the values in <code>ssl.enabled.protocols</code> and the server only supports 'TLSv1.3'.";
    public static final String SSL_PROTOCOL_DEFAULT = "TLSv1.2";

    public static final String SSL_TRUSTSTORE_TYPE_CONFIG = "ssl.truststore.type";
    public static final String SSL_TRUSTSTORE_TYPE_DOC = "The file format of the trust store file. The values currently supported by the default <code>ssl.engine.factory.class</code> are [JKS, PKCS12, PEM].";
    public static final String SSL_TRUSTSTORE_TYPE_DEFAULT = "JKS";

    /**
     * This key has no default constant. It is defined with a null default, which makes it
     * optional, so getSslTruststoreLocation returns null when the property is not set.
     */
    public static final String SSL_TRUSTSTORE_LOCATION_CONFIG = "ssl.truststore.location";
    public static final String SSL_TRUSTSTORE_LOCATION_DOC = "The location of the trust store file.";

    /**
     * Defined as Type.PASSWORD, so the value is wrapped in Kafka's Password class, which masks it
     * when printed. Like the location, it defaults to null, and the getter returns null when it is
     * unset.
     */
    public static final String SSL_TRUSTSTORE_PASSWORD_CONFIG = "ssl.truststore.password";
    public static final String SSL_TRUSTSTORE_PASSWORD_DOC = "The password for the trust store file. If a password is not set, trust store file configured will still be used, but integrity checking is disabled. Trust store password is not supported for PEM format.";

    /**
     * Matched case-insensitively against the TlsBrokerConnection enum, but only when
     * isSslToBrokerEnabled or isMtlsToBrokerEnabled is called. There is no validator, so a value
     * other than none, tls or mtls passes construction and throws IllegalArgumentException from
     * valueOf on the first such call.
     */
    public static final String SSL_TO_BROKER_TYPE = "ssl.to.broker.type";
    public static final String SSL_TO_BROKER_TYPE_DOC = "Whether to use SSL to connect to the broker. Options are the case insensitive string values "
            + "'none', 'tls' or 'mtls', where none is no SSL, tls is server certificate only SSL, and mtls is mutual TLS where the client certificate is presented "
            + "to the server for authentication.  If mtls is set, then the location of the mTLS keystore is read from the mtls.file.path config.";
    public static final String SSL_TO_BROKER_TYPE_DEFAULT = "tls";

    /**
     * getMtlsConfigs passes this path as ssl.keystore.location with keystore type PEM, so the file
     * must hold the certificate chain and private key in PEM form.
     */
    public static final String OUTBOUND_MTLS_FILE_PATH = "outbound.mtls.file.path";
    public static final String OUTBOUND_MTLS_FILE_PATH_DOC = "The path to the file containing the client's full certificate chain and private key for "
            + "mutual TLS. The content of the file is read from Traffic Agent by the Certificate Service.  The path set in this config is where "
            + "the certificate from traffic agent is written to disk, and must be writable by the user running k2proxy.  The contents of the "
            + "generated file will be in PEM format.";
    public static final String OUTBOUND_MTLS_FILE_PATH_DEFAULT = "/tmp/k2proxyMtls";

    public static final String INBOUND_FLOW_CONTROL = "inbound.flow.control.enabled";
    public static final String INBOUND_FLOW_CONTROL_DOC = "The flag to enable flow control for inbound TCP connections between the client and k2proxy.";
    public static final boolean INBOUND_FLOW_CONTROL_DEFAULT = true;

    public static final String OUTBOUND_HTTP2_CONNECTION_WINDOW_SIZE = "outbound.http2.connection.window.size";
    public static final String OUTBOUND_HTTP2_CONNECTION_WINDOW_SIZE_DOC = "The connection window size for HTTP/2 connections.";
    /**
     * Integer.MAX_VALUE, 2^31 - 1, is also the largest flow-control window the HTTP/2 standard
     * allows.
     */
    public static final int OUTBOUND_HTTP2_CONNECTION_WINDOW_SIZE_DEFAULT = Integer.MAX_VALUE;

    public static final String OUTBOUND_HTTP2_INITIAL_WINDOW_SIZE = "outbound.http2.initial.window.size";
    public static final String OUTBOUND_HTTP2_INITIAL_WINDOW_SIZE_DOC = "The initial window size for HTTP/2 connections.";
    public static final int OUTBOUND_HTTP2_INITIAL_WINDOW_SIZE_DEFAULT = 460_800;

    public static final String OUTBOUND_HTTP2_MAX_FRAME_SIZE = "outbound.http2.max.frame.size";
    public static final String OUTBOUND_HTTP2_MAX_FRAME_SIZE_DOC = "The maximum frame size for HTTP/2 connections.";
    /**
     * 16,384 bytes is the HTTP/2 default and also the smallest permitted SETTINGS_MAX_FRAME_SIZE.
     */
    public static final int OUTBOUND_HTTP2_MAX_FRAME_SIZE_DEFAULT = 16_384;

    public static final String OUTBOUND_HTTP2_MAX_CONCURRENT_STREAMS = "outbound.http2.max.concurrent.streams";
    public static final String OUTBOUND_HTTP2_MAX_CONCURRENT_STREAMS_DOC = "The maximum number of concurrent streams for HTTP/2 connections.";
    /**
     * Declared long and defined as Type.LONG even though the default is Integer.MAX_VALUE;
     * getOutboundHttp2MaxConcurrentStreams returns it as a long.
     */
    public static final long OUTBOUND_HTTP2_MAX_CONCURRENT_STREAMS_DEFAULT = Integer.MAX_VALUE;

    public static final String OUTBOUND_HTTP2_FLOW_CONTROL = "outbound.http2.flow.control.enabled";
    public static final String OUTBOUND_HTTP2_FLOW_CONTROL_DOC = "The flag to enable flow control for outbound HTTP/2 connections. "
            + "This controls the rate that data can arrive from the broker to k2proxy";
    public static final boolean OUTBOUND_HTTP2_FLOW_CONTROL_DEFAULT = true;

    public static final String OUTBOUND_MAX_CONNECTIONS = "outbound.max.connections";
    public static final String OUTBOUND_MAX_CONNECTIONS_DOC = "The maximum number of outbound tcp connections to the broker.";
    /**
     * A plain int with no range check; the default of 4 applies when the key is absent.
     */
    public static final int OUTBOUND_MAX_CONNECTIONS_DEFAULT = 4;

    /**
     * The three keepalive values below are each range-checked to be zero or more, and each
     * constructor combines them into one NettyClient.TcpKeepAliveOptions. Under the usual TCP
     * keepalive rules, the defaults mean: after 31 s of silence a probe is sent, probes follow 11
     * s apart, and after 2 unanswered probes the connection is dropped. That is about 31 + 2 × 11
     * = 53 s after the last traffic.
     */
    public static final String OUTBOUND_TCP_KEEPALIVE_IDLE_SECONDS = "outbound.tcp.keepalive.idle.seconds";
    public static final String OUTBOUND_TCP_KEEPALIVE_IDLE_SECONDS_DOC =
            "Seconds of idle time on an outbound broker connection before the first TCP keepalive "
                    + "probe is sent (TCP_KEEPIDLE). Set to 0 to leave this value at the OS default.";
    public static final int OUTBOUND_TCP_KEEPALIVE_IDLE_SECONDS_DEFAULT = 31;

    public static final String OUTBOUND_TCP_KEEPALIVE_INTERVAL_SECONDS = "outbound.tcp.keepalive.interval.seconds";
    public static final String OUTBOUND_TCP_KEEPALIVE_INTERVAL_SECONDS_DOC =
            "Seconds between successive unanswered TCP keepalive probes on outbound broker "
                    + "connections (TCP_KEEPINTVL/TCP_KEEPINTERVAL). Set to 0 to leave this value at the OS default.";
    public static final int OUTBOUND_TCP_KEEPALIVE_INTERVAL_SECONDS_DEFAULT = 11;

    public static final String OUTBOUND_TCP_KEEPALIVE_COUNT = "outbound.tcp.keepalive.count";
    public static final String OUTBOUND_TCP_KEEPALIVE_COUNT_DOC =
            "Number of unanswered TCP keepalive probes after which an outbound broker connection is "
                    + "considered dead (TCP_KEEPCNT/TCP_KEEPCOUNT). Set to 0 to leave this value at the OS default.";
    public static final int OUTBOUND_TCP_KEEPALIVE_COUNT_DEFAULT = 2;

    public static final String METRICS_BROKER_TAG_ENABLED = "metrics.broker.tag.enabled";
    public static final String METRICS_BROKER_TAG_ENABLED_DOC = "Whether to add a 'broker' tag to the metrics emitted by k2proxy.";
    public static final boolean METRICS_BROKER_TAG_ENABLED_DEFAULT = false;

    public static final String DATA_FORWARDER_METRICS_ENABLED = "data.forwarder.metrics.enabled";
    public static final String DATA_FORWARDER_METRICS_ENABLED_DOC = "Whether to report data forwarder related metrics.";
    public static final boolean DATA_FORWARDER_METRICS_ENABLED_DEFAULT = true;

    /**
     * crp.enabled and data.forwarder.parse.all.messages are separate booleans. This class returns
     * each one on its own and leaves combining them to the code that reads them.
     */
    public static final String CRP_ENABLED = "crp.enabled";
    public static final String CRP_ENABLED_DOC = "Whether Client Request Policy (CRP) enforcement is enabled. "
            + "Enabling CRP also implicitly enables protocol parsing, since the "
            + "API_VERSIONS requests must be parsed in order to apply "
            + "client version and ID policies.";
    public static final boolean CRP_ENABLED_DEFAULT = false;

    public static final String DATA_FORWARDER_PARSE_ALL_MESSAGES = "data.forwarder.parse.all.messages";
    public static final String DATA_FORWARDER_PARSE_ALL_MESSAGES_DOC = "Whether the data forwarder should parse all protocol messages, or whether "
            + "it should stop parsing when not required (for example, if there are no CRP acks or compression policies for the connection). "
            + "Only takes effect when crp.enabled is true.";
    public static final boolean DATA_FORWARDER_PARSE_ALL_MESSAGES_DEFAULT = false;

    public static final String AUDIT_CONFIG_FILE_PATH = "audit.config.file.path";
    public static final String AUDIT_CONFIG_FILE_PATH_DOC = "Path to the audit log properties file containing ConfluentAuditLogProvider configuration "
            + "(bootstrap.servers, SSL settings, event router config). Mounted from a ConfigMap in production.";
    public static final String AUDIT_CONFIG_FILE_PATH_DEFAULT = "/audit-config/audit.properties";

    /**
     * All four receive-size caps below carry Range.atLeast(1), so a zero or negative cap fails at
     * construction. The values are in bytes and the matching getters return them unchanged.
     */
    public static final String DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_HANDSHAKE = "data.forwarder.max.receive.size.sasl.handshake";
    public static final String DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_HANDSHAKE_DOC = "Maximum receive size in bytes for SASL_HANDSHAKE requests in the data forwarder. The same cap applies to API_VERSIONS, since API_VERSIONS shares the pre-auth path with SASL_HANDSHAKE.";
    public static final int DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_HANDSHAKE_DEFAULT = 1024;

    public static final String DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_AUTHENTICATE = "data.forwarder.max.receive.size.sasl.authenticate";
    public static final String DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_AUTHENTICATE_DOC = "Maximum receive size in bytes for SASL_AUTHENTICATE requests in the data forwarder.";
    public static final int DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_AUTHENTICATE_DEFAULT = 32768;

    public static final String DATA_FORWARDER_MAX_RECEIVE_SIZE_DEFAULT_CONFIG = "data.forwarder.max.receive.size.default";
    public static final String DATA_FORWARDER_MAX_RECEIVE_SIZE_DEFAULT_DOC = "Maximum receive size in bytes for non-Produce requests in the data forwarder, applied to all APIs that do not have a more specific cap. Brokers allow 100 MB but for non-produce this is overly generous.";
    public static final int DATA_FORWARDER_MAX_RECEIVE_SIZE_DEFAULT_DEFAULT = 32768;

    public static final String DATA_FORWARDER_MAX_RECEIVE_SIZE_PRODUCE = "data.forwarder.max.receive.size.produce";
    public static final String DATA_FORWARDER_MAX_RECEIVE_SIZE_PRODUCE_DOC = "Maximum receive size in bytes for Produce requests in the data forwarder. Defaults to the broker's socket.request.max.bytes default of 100 MB.";
    /**
     * 104,857,600 is 100 × 1024 × 1024 bytes, which still fits in an int.
     */
    public static final int DATA_FORWARDER_MAX_RECEIVE_SIZE_PRODUCE_DEFAULT = 104_857_600;

    public static final String EXCEPTION_METRICS_ENABLED = "metrics.exception.enabled";
    public static final String EXCEPTION_METRICS_ENABLED_DOC = "Whether to track exception metrics in k2proxy.";
    public static final boolean EXCEPTION_METRICS_ENABLED_DEFAULT = true;

    /**
     * Checked by BrokerHttp2PortValidator, which accepts -1 as a special value besides ordinary
     * ports. getBrokerHttp2Port returns -1 unchanged, so readers must branch on it before treating
     * the value as a port.
     */
    public static final String BROKER_HTTP2_PORT = "broker.http2.port";
    public static final String BROKER_HTTP2_PORT_DOC = "The broker port to connect to for HTTP/2 streamed connections"
            + ".If this value is set to -1, then the port will be taken from what is passed to"
            + "k2proxy from traffic control.  If it is set to 0 or above, the port will be what "
            + "this config is set to."
            + "We need the -1 option because the http2 port on the broker is currently 9099.  The only "
            + "port k2proxy receives from TC is 9092, which is the standard EXTERNAL listener's port. TC "
            + "will be updated to supply the correct http2 port in the k2proxy stanza of the"
            + "TC output, however this isn't available yet. Until it is, for production, we read the HTTP2 "
            + "listener port from this config."
            + "The integration tests can't just read a single port from config for all the brokers"
            + "because each broker runs on a different port.  Instead the port comes from the (mock) TC "
            + "output, as it will do for the standard code path once the TC updates have been made in "
            + "production.";
    public static final int BROKER_HTTP2_PORT_DEFAULT = 9099;

    /**
     * getDiscoverServiceType returns this as a raw string. Unlike the traffic cell type it is not
     * parsed into an enum here, so this class does not limit which values are allowed.
     */
    public static final String DISCOVERY_SERVICE_TYPE = "discovery.service.type";
    public static final String DISCOVERY_SERVICE_TYPE_DOC = "Enum to specify the type of source of data for the discovery service.";
    public static final String DISCOVERY_SERVICE_TYPE_DEFAULT = "REMOTE";

    public static final String TRAFFIC_CELL_TYPE_CONFIG = "traffic.cell.type";

    public static final String TRAFFIC_CELL_TYPE_DOC = "The type of traffic cell (e.g. 'PTC', 'PLATTG', 'PNITC', 'PL'), used to select the correct ADS response parser.";
    /**
     * Computed from the enum rather than written as a literal, so it is not a compile-time
     * constant and is only set during class initialization. Static initializers run in textual
     * order, which is why this line must stay above CONFIG_DEF. If CONFIG_DEF were built first,
     * this default would still be null when passed to define.
     */
    public static final String TRAFFIC_CELL_TYPE_DEFAULT = TrafficCellType.PTC.name();

    public static final String K2PROXY_START_UP_WAIT_TIME = "k2proxy.startup.wait.time.s";
    public static final String K2PROXY_START_UP_WAIT_TIME_DOC = "How long to wait for k2proxy startup tasks to complete, in seconds, before forcibly exiting the JVM and prompting a restart";
    /**
     * A plain int in seconds with no range check.
     */
    public static final int K2PROXY_START_UP_WAIT_TIME_DEFAULT = 30;

    /**
     * Together with the additional wait below, this delay feeds getTotalK2proxyShutDownWaitTime,
     * which adds the two.
     */
    public static final String K2PROXY_NETTY_SERVER_SHUT_DOWN_DELAY = "k2proxy.netty.server.shutdown.delay.s";
    public static final String K2PROXY_NETTY_SERVER_SHUT_DOWN_DELAY_DOC =
            "The shutdown sequence for k2 proxy is \n"
                    + " - First, stop the healthcheck service. This will cause Envoy to detect that k2proxy is unavailable, "
                    + "and after a short delay Envoy will stop routing connections to k2proxy.\n"
                    + " - Second, stop the rest of the k2proxy services. This includes stopping the Netty Server that listens "
                    + "for new client connections from Envoy.\n"
                    + "The k2proxy.netty.server.shutdown.delay.s config defines how long to wait between"
                    + "these two steps, to allow time for Envoy to react to the HC failures and stop routing new connections "
                    + "to k2proxy, before the Netty Server is stopped. "
                    + "If the delay is too short, Envoy may route connections to k2proxy after the Netty Server "
                    + "is stopped, causing connection failures for the client, which manifest as latency spikes.";
    public static final int K2PROXY_NETTY_SERVER_SHUT_DOWN_DELAY_DEFAULT = 30;

    public static final String K2PROXY_ADDITIONAL_SHUT_DOWN_WAIT_TIME = "k2proxy.shutdown.additional.wait.time.s";
    public static final String K2PROXY_ADDITIONAL_SHUT_DOWN_WAIT_TIME_DOC = "How much longer to wait for k2proxy shutdown tasks to complete, in seconds, after the "
            + "K2PROXY_NETTY_SERVER_SHUT_DOWN_DELAY has elapsed before forcibly exiting the JVM.";
    public static final int K2PROXY_ADDITIONAL_SHUT_DOWN_WAIT_TIME_DEFAULT = 10;

    // --- Upstream (broker) health checking ----------------------------------------------------
    public static final String UPSTREAM_HEALTHCHECK_ENABLED = "upstream.healthcheck.enabled";
    /**
     * The upstream health-check flags below are separate keys. This class returns each one on its
     * own and does not apply the master switch to the others.
     */
    public static final String UPSTREAM_HEALTHCHECK_ENABLED_DOC = "Master switch for upstream broker health checking. When false, routing is unaffected and all health-check mechanisms no-op, regardless of the per-mechanism switches below.";
    public static final boolean UPSTREAM_HEALTHCHECK_ENABLED_DEFAULT = false;

    public static final String UPSTREAM_HEALTHCHECK_ACTIVE_ENABLED = "upstream.healthcheck.active.enabled";
    public static final String UPSTREAM_HEALTHCHECK_ACTIVE_ENABLED_DOC = "Whether active health checking (periodic probe connections to each broker) is enabled. Only takes effect when upstream.healthcheck.enabled is true.";
    public static final boolean UPSTREAM_HEALTHCHECK_ACTIVE_ENABLED_DEFAULT = true;

    public static final String UPSTREAM_HEALTHCHECK_ACTIVE_INTERVAL_MS = "upstream.healthcheck.active.interval.ms";
    public static final String UPSTREAM_HEALTHCHECK_ACTIVE_INTERVAL_MS_DOC = "Base interval, in milliseconds, between active health-check probe rounds.";
    public static final long UPSTREAM_HEALTHCHECK_ACTIVE_INTERVAL_MS_DEFAULT = 5000L;

    public static final String UPSTREAM_HEALTHCHECK_ACTIVE_JITTER = "upstream.healthcheck.active.jitter";
    public static final String UPSTREAM_HEALTHCHECK_ACTIVE_JITTER_DOC = "Fractional jitter ([0,1]) added on top of the active probe interval so that proxies do not probe the fleet in lock-step.";
    /**
     * Range.between(0.0, 1.0) rejects anything outside the closed unit interval at construction.
     * With the defaults, 0.2 of the 5000 ms interval is 1000 ms.
     */
    public static final double UPSTREAM_HEALTHCHECK_ACTIVE_JITTER_DEFAULT = 0.2;

    public static final String UPSTREAM_HEALTHCHECK_ACTIVE_FAILURE_THRESHOLD = "upstream.healthcheck.active.failure.threshold";
    public static final String UPSTREAM_HEALTHCHECK_ACTIVE_FAILURE_THRESHOLD_DOC = "Number of consecutive active-probe failures before a broker is flagged as failed.";
    /**
     * Both failure thresholds, active here and passive below, are range-checked to be at least 1,
     * so they always need at least one failure.
     */
    public static final int UPSTREAM_HEALTHCHECK_ACTIVE_FAILURE_THRESHOLD_DEFAULT = 3;

    public static final String UPSTREAM_HEALTHCHECK_ACTIVE_MAX_CONCURRENT_PROBES = "upstream.healthcheck.active.max.concurrent.probes";
    public static final String UPSTREAM_HEALTHCHECK_ACTIVE_MAX_CONCURRENT_PROBES_DOC = "Cap on the number of in-flight active probes, so a large cluster does not fan out all probes at once. Brokers skipped due to the cap are probed in a later round.";
    /**
     * Range-checked to be at least 1, so a value of zero cannot block all probes.
     */
    public static final int UPSTREAM_HEALTHCHECK_ACTIVE_MAX_CONCURRENT_PROBES_DEFAULT = 10;

    public static final String UPSTREAM_HEALTHCHECK_PASSIVE_ENABLED = "upstream.healthcheck.passive.enabled";
    public static final String UPSTREAM_HEALTHCHECK_PASSIVE_ENABLED_DOC = "Whether passive health checking (ejecting brokers after repeated data-path connect failures) is enabled. Only takes effect when upstream.healthcheck.enabled is true.";
    public static final boolean UPSTREAM_HEALTHCHECK_PASSIVE_ENABLED_DEFAULT = false;

    public static final String UPSTREAM_HEALTHCHECK_PASSIVE_FAILURE_THRESHOLD = "upstream.healthcheck.passive.failure.threshold";
    public static final String UPSTREAM_HEALTHCHECK_PASSIVE_FAILURE_THRESHOLD_DOC = "Number of data-path connect failures before a broker is passively ejected.";
    public static final int UPSTREAM_HEALTHCHECK_PASSIVE_FAILURE_THRESHOLD_DEFAULT = 5;

    public static final String UPSTREAM_HEALTHCHECK_PASSIVE_EJECT_DURATION_MS = "upstream.healthcheck.passive.eject.duration.ms";
    public static final String UPSTREAM_HEALTHCHECK_PASSIVE_EJECT_DURATION_MS_DOC = "How long, in milliseconds, a passively-ejected broker stays flagged before it is re-admitted to routing.";
    /**
     * In milliseconds; the default of 60000 is one minute, and the range check requires at least
     * 1.
     */
    public static final long UPSTREAM_HEALTHCHECK_PASSIVE_EJECT_DURATION_MS_DEFAULT = 60000L;

    public static final String UPSTREAM_HEALTHCHECK_ADS_ENABLED = "upstream.healthcheck.ads.enabled";
    public static final String UPSTREAM_HEALTHCHECK_ADS_ENABLED_DOC = "Whether ADS-sourced readiness (Envoy LbEndpoint.health_status reported by Traffic Control) flags brokers as not-ready. Defaults off until TC readiness reporting is verified.";
    public static final boolean UPSTREAM_HEALTHCHECK_ADS_ENABLED_DEFAULT = false;

    public static final String UPSTREAM_HEALTHCHECK_BOOTSTRAP_MIN_HEALTHY_FRACTION =
            "upstream.healthcheck.bootstrap.min.healthy.fraction";
    public static final String UPSTREAM_HEALTHCHECK_BOOTSTRAP_MIN_HEALTHY_FRACTION_DOC =
            "The fraction ([0,1]) of a cluster's brokers that must be healthy before bootstrap "
                    + "connections go only to the healthy brokers. If fewer than this are healthy, bootstrap "
                    + "connections are spread across all brokers instead, so that a few healthy brokers are "
                    + "not overloaded while many look unhealthy. This mirrors Envoy's healthy panic "
                    + "threshold. Set to 0 to disable, so bootstrap uses all brokers only when no broker is "
                    + "healthy. Applies only when upstream.healthcheck.enabled is true.";
    /**
     * Checked to lie in [0, 1] at construction. To give the scale: with the 0.5 default and ten
     * brokers, the fraction corresponds to five brokers. How the fraction is compared is decided
     * by the code that reads it.
     */
    public static final double UPSTREAM_HEALTHCHECK_BOOTSTRAP_MIN_HEALTHY_FRACTION_DEFAULT = 0.5;

    /**
     * Built once when the class is initialized and shared by every instance. Every constructor
     * passes it to AbstractConfig, so adding a key means adding a define call in
     * baseK2proxyConfigDef.
     */
    private static final ConfigDef CONFIG_DEF = baseK2proxyConfigDef();

    /**
     * Runs inside the super(...) argument of the file-based constructor, before the instance
     * exists, which is why it is static. A null path yields an empty Properties, so every key
     * takes its default. Any IOException, including a missing file, is logged and rethrown
     * unchecked, which aborts construction.
     */
    private static Properties getPropsFromFile(final String propsFile) {
        Properties props = new Properties();
        if (propsFile == null) {
            return props;
        }
        // try-with-resources closes the stream whether or not load succeeds.
        try (FileInputStream propStream = new FileInputStream(propsFile)) {
            props.load(propStream);
        } catch (IOException e) {
            // Logging as well as throwing keeps the path and cause in the log even if a caller
            // catches the RuntimeException.
            log.error("Couldn't load properties from " + propsFile, e);
            throw new RuntimeException("Couldn't load properties from " + propsFile, e);
        }
        return props;
    }

    /**
     * @param originals map containing supplied configuration
     * @param zone      the zone that k2proxy is running in
     */
    public K2ProxyConfig(final Properties originals, String zone) {
        // The superclass parses and checks originals against CONFIG_DEF here, so a bad value
        // throws ConfigException before any field below is set.
        super(CONFIG_DEF, originals);
        this.zone = zone;
        // This form has no override and no file paths, so getAdsServerHost always falls back to
        // ads.server.host and both file getters return null.
        this.adsHostnameOverride = null;
        this.clusterInfoFile = null;
        this.certInfoFile = null;
        // Must run after super, because it reads parsed values through getInt. Each constructor
        // ends with this same call, so every instance has the cached options.
        this.outboundTcpKeepAliveOptions = buildOutboundTcpKeepAliveOptions();
    }

    /**
     * @param originals           map containing supplied configuration
     * @param zone                the zone that k2proxy is running in
     * @param adsHostnameOverride when not blank, used instead of the configured ads server host
     */
    public K2ProxyConfig(final Properties originals, String zone,
                         String adsHostnameOverride, String clusterInfoFile, String certInfoFile) {
        // Parses the same way as the two-argument form. The extra arguments are stored as given,
        // with no blank check here, because getAdsServerHost applies that check when the value is
        // read.
        super(CONFIG_DEF, originals);
        this.zone = zone;
        this.adsHostnameOverride = adsHostnameOverride;
        this.clusterInfoFile = clusterInfoFile;
        this.certInfoFile = certInfoFile;
        this.outboundTcpKeepAliveOptions = buildOutboundTcpKeepAliveOptions();
    }

    public K2ProxyConfig(final String propsFile, String zone,
                         String adsHostnameOverride, String clusterInfoFile, String certInfoFile) {
        // getPropsFromFile runs first, so a missing or unreadable file fails with a
        // RuntimeException before any config parsing happens. A null path parses an empty set and
        // gives all defaults.
        super(CONFIG_DEF, getPropsFromFile(propsFile));
        this.zone = zone;
        this.adsHostnameOverride = adsHostnameOverride;
        this.clusterInfoFile = clusterInfoFile;
        this.certInfoFile = certInfoFile;
        this.outboundTcpKeepAliveOptions = buildOutboundTcpKeepAliveOptions();
    }

    /**
     * Passes the three range-checked keepalive ints by position, in the order idle, interval,
     * count. All three are ints, so reordering these lines would still compile but would change
     * which value goes where.
     */
    private NettyClient.TcpKeepAliveOptions buildOutboundTcpKeepAliveOptions() {
        return new NettyClient.TcpKeepAliveOptions(
            getInt(OUTBOUND_TCP_KEEPALIVE_IDLE_SECONDS),
            getInt(OUTBOUND_TCP_KEEPALIVE_INTERVAL_SECONDS),
            getInt(OUTBOUND_TCP_KEEPALIVE_COUNT));
    }

    /**
     * Each define call registers one key with its type, default, optional validator, importance
     * and doc text. Kafka's ConfigDef checks a default against its validator when the key is
     * defined, so an invalid default fails class initialization rather than a later lookup. Keys
     * are looked up by exact string, so a name used in a getter must match one defined here.
     */
    private static ConfigDef baseK2proxyConfigDef() {
        // The chain also defines confluent.ssl.accepted.issuers.strict.client inline, without a
        // named constant. getMtlsConfigs reads it by the same literal, so the two strings must
        // stay identical, or getBoolean fails with an unknown-key ConfigException.
        return new ConfigDef()
                .define(ENVOY_SOCKET_ADDRESS,
                        Type.STRING,
                        ENVOY_SOCKET_ADDRESS_DEFAULT,
                        Importance.MEDIUM,
                        ENVOY_SOCKET_ADDRESS_DOC)
                .define(ENVOY_HEALTH_CHECK_SOCKET_ADDRESS,
                        Type.STRING,
                        ENVOY_HEALTH_CHECK_SOCKET_ADDRESS_DEFAULT,
                        Importance.MEDIUM,
                        ENVOY_HEALTH_CHECK_SOCKET_ADDRESS_DOC)
                .define(UDS_HANDOVER_ENABLED,
                        Type.BOOLEAN,
                        UDS_HANDOVER_ENABLED_DEFAULT,
                        Importance.LOW,
                        UDS_HANDOVER_ENABLED_DOC)
                .define(UDS_HANDOVER_REASSERT_INTERVAL_MS,
                        Type.LONG,
                        UDS_HANDOVER_REASSERT_INTERVAL_MS_DEFAULT,
                        ConfigDef.Range.atLeast(1),
                        Importance.LOW,
                        UDS_HANDOVER_REASSERT_INTERVAL_MS_DOC)
                .define(HEALTHCHECK_HTTP_PATH,
                        Type.STRING,
                        HEALTHCHECK_HTTP_PATH_DEFAULT,
                        new ConfigDef.NonEmptyString(),
                        Importance.MEDIUM,
                        HEALTHCHECK_HTTP_PATH_DOC)
                .define(ADMIN_SOCKET_ADDRESS,
                        Type.STRING,
                        ADMIN_SOCKET_ADDRESS_DEFAULT,
                        Importance.MEDIUM,
                        ADMIN_SOCKET_ADDRESS_DOC)
                .define(ADS_CLIENT_INITIAL_INTERVAL,
                        Type.LONG,
                        ADS_CLIENT_INITIAL_INTERVAL_DEFAULT,
                        Importance.HIGH,
                        ADS_CLIENT_INITIAL_INTERVAL_DOC)
                .define(ADS_CLIENT_MULTIPLIER,
                        Type.INT,
                        ADS_CLIENT_MULTIPLIER_DEFAULT,
                        Importance.HIGH,
                        ADS_CLIENT_MULTIPLIER_DOC)
                .define(ADS_CLIENT_MAX_INTERVAL,
                        Type.LONG,
                        ADS_CLIENT_MAX_INTERVAL_DEFAULT,
                        Importance.HIGH,
                        ADS_CLIENT_MAX_INTERVAL_DOC)
                .define(ADS_CLIENT_JITTER,
                        Type.DOUBLE,
                        ADS_CLIENT_JITTER_DEFAULT,
                        Importance.HIGH,
                        ADS_CLIENT_JITTER_DOC)
                .define(GRPC_CLIENT_KEEPALIVE_TIME_SECONDS,
                        Type.LONG,
                        GRPC_CLIENT_KEEPALIVE_TIME_SECONDS_DEFAULT,
                        Importance.MEDIUM,
                        GRPC_CLIENT_KEEPALIVE_TIME_SECONDS_DOC)
                .define(GRPC_CLIENT_KEEPALIVE_TIMEOUT_SECONDS,
                        Type.LONG,
                        GRPC_CLIENT_KEEPALIVE_TIMEOUT_SECONDS_DEFAULT,
                        Importance.MEDIUM,
                        GRPC_CLIENT_KEEPALIVE_TIMEOUT_SECONDS_DOC)
                .define(ADS_SERVER_HOST,
                        Type.STRING,
                        ADS_SERVER_HOST_DEFAULT,
                        Importance.HIGH,
                        ADS_SERVER_HOST_DOC)
                .define(ADS_SERVER_PORT,
                        Type.INT,
                        ADS_SERVER_PORT_DEFAULT,
                        ConfigDef.Range.between(Constants.MIN_PORT, Constants.MAX_PORT),
                        Importance.HIGH,
                        ADS_SERVER_PORT_DOC)
                .define(TRAFFIC_AGENT_SOCKET_ADDRESS,
                        Type.STRING,
                        TRAFFIC_AGENT_SOCKET_ADDRESS_DEFAULT,
                        Importance.HIGH,
                        TRAFFIC_AGENT_SOCKET_ADDRESS_DOC)
                .define(TRAFFIC_AGENT_RESOURCE_NAME,
                        Type.STRING,
                        TRAFFIC_AGENT_RESOURCE_NAME_DEFAULT,
                        Importance.MEDIUM,
                        TRAFFIC_AGENT_RESOURCE_NAME_DOC)
                .define(TRUST_BUNDLE_SERVICE_ENABLED,
                        Type.BOOLEAN,
                        TRUST_BUNDLE_SERVICE_ENABLED_DEFAULT,
                        Importance.HIGH,
                        TRUST_BUNDLE_SERVICE_ENABLED_DOC)
                .define(TRUST_BUNDLE_RESOURCE_NAME,
                        Type.STRING,
                        TRUST_BUNDLE_RESOURCE_NAME_DEFAULT,
                        Importance.MEDIUM,
                        TRUST_BUNDLE_RESOURCE_NAME_DOC)
                .define(TRUST_BUNDLE_TRUSTSTORE_PATH,
                        Type.STRING,
                        TRUST_BUNDLE_TRUSTSTORE_PATH_DEFAULT,
                        Importance.MEDIUM,
                        TRUST_BUNDLE_TRUSTSTORE_PATH_DOC)
                .define(NETTY_SERVER_WORKER_THREAD_COUNT,
                        Type.INT,
                        NETTY_SERVER_WORKER_THREAD_COUNT_DEFAULT,
                        Importance.HIGH,
                        NETTY_SERVER_WORKER_THREAD_COUNT_DOC)
                .define(NETTY_SERVER_BOSS_THREAD_COUNT,
                        Type.INT,
                        NETTY_SERVER_BOSS_THREAD_COUNT_DEFAULT,
                        Importance.HIGH,
                        NETTY_SERVER_BOSS_THREAD_COUNT_DOC)
                .define(SSL_PROTOCOL_CONFIG,
                        Type.STRING,
                        SSL_PROTOCOL_DEFAULT,
                        Importance.MEDIUM,
                        SSL_PROTOCOL_DOC)
                .define(SSL_TRUSTSTORE_TYPE_CONFIG,
                        Type.STRING,
                        SSL_TRUSTSTORE_TYPE_DEFAULT,
                        Importance.MEDIUM,
                        SSL_TRUSTSTORE_TYPE_DOC)
                .define(SSL_TRUSTSTORE_LOCATION_CONFIG,
                        Type.STRING,
                        null,
                        Importance.MEDIUM,
                        SSL_TRUSTSTORE_LOCATION_DOC)
                .define(SSL_TRUSTSTORE_PASSWORD_CONFIG,
                        Type.PASSWORD,
                        null,
                        Importance.MEDIUM,
                        SSL_TRUSTSTORE_PASSWORD_DOC)
                .define(SSL_TO_BROKER_TYPE,
                        Type.STRING,
                        SSL_TO_BROKER_TYPE_DEFAULT,
                        Importance.MEDIUM,
                        SSL_TO_BROKER_TYPE_DOC)
                .define(OUTBOUND_MTLS_FILE_PATH,
                        Type.STRING,
                        OUTBOUND_MTLS_FILE_PATH_DEFAULT,
                        Importance.MEDIUM,
                        OUTBOUND_MTLS_FILE_PATH_DOC)
                .define("confluent.ssl.accepted.issuers.strict.client",
                        Type.BOOLEAN,
                        false,
                        Importance.LOW,
                        "When false (default), the Netty SSL client ignores the server's acceptable CA list "
                            + "in the TLS CertificateRequest when selecting a client certificate. This avoids "
                            + "strict DN matching (including serialNumber) which breaks when the SPIRE "
                            + "intermediate CA (DOWNSTREAM-1) is rotated.")
                .define(INBOUND_FLOW_CONTROL,
                        Type.BOOLEAN,
                        INBOUND_FLOW_CONTROL_DEFAULT,
                        Importance.MEDIUM,
                        INBOUND_FLOW_CONTROL_DOC)
                .define(OUTBOUND_HTTP2_CONNECTION_WINDOW_SIZE,
                        Type.INT,
                        OUTBOUND_HTTP2_CONNECTION_WINDOW_SIZE_DEFAULT,
                        Importance.MEDIUM,
                        OUTBOUND_HTTP2_CONNECTION_WINDOW_SIZE_DOC)
                .define(OUTBOUND_HTTP2_INITIAL_WINDOW_SIZE,
                        Type.INT,
                        OUTBOUND_HTTP2_INITIAL_WINDOW_SIZE_DEFAULT,
                        Importance.MEDIUM,
                        OUTBOUND_HTTP2_INITIAL_WINDOW_SIZE_DOC)
                .define(OUTBOUND_HTTP2_MAX_FRAME_SIZE,
                        Type.INT,
                        OUTBOUND_HTTP2_MAX_FRAME_SIZE_DEFAULT,
                        Importance.MEDIUM,
                        OUTBOUND_HTTP2_MAX_FRAME_SIZE_DOC)
                .define(OUTBOUND_HTTP2_MAX_CONCURRENT_STREAMS,
                        Type.LONG,
                        OUTBOUND_HTTP2_MAX_CONCURRENT_STREAMS_DEFAULT,
                        Importance.MEDIUM,
                        OUTBOUND_HTTP2_MAX_CONCURRENT_STREAMS_DOC)
                .define(OUTBOUND_HTTP2_FLOW_CONTROL,
                        Type.BOOLEAN,
                        OUTBOUND_HTTP2_FLOW_CONTROL_DEFAULT,
                        Importance.MEDIUM,
                        OUTBOUND_HTTP2_FLOW_CONTROL_DOC)
                .define(OUTBOUND_MAX_CONNECTIONS,
                        Type.INT,
                        OUTBOUND_MAX_CONNECTIONS_DEFAULT,
                        Importance.MEDIUM,
                        OUTBOUND_MAX_CONNECTIONS_DOC)
                .define(OUTBOUND_TCP_KEEPALIVE_IDLE_SECONDS,
                        Type.INT,
                        OUTBOUND_TCP_KEEPALIVE_IDLE_SECONDS_DEFAULT,
                        ConfigDef.Range.atLeast(0),
                        Importance.LOW,
                        OUTBOUND_TCP_KEEPALIVE_IDLE_SECONDS_DOC)
                .define(OUTBOUND_TCP_KEEPALIVE_INTERVAL_SECONDS,
                        Type.INT,
                        OUTBOUND_TCP_KEEPALIVE_INTERVAL_SECONDS_DEFAULT,
                        ConfigDef.Range.atLeast(0),
                        Importance.LOW,
                        OUTBOUND_TCP_KEEPALIVE_INTERVAL_SECONDS_DOC)
                .define(OUTBOUND_TCP_KEEPALIVE_COUNT,
                        Type.INT,
                        OUTBOUND_TCP_KEEPALIVE_COUNT_DEFAULT,
                        ConfigDef.Range.atLeast(0),
                        Importance.LOW,
                        OUTBOUND_TCP_KEEPALIVE_COUNT_DOC)
                .define(METRICS_BROKER_TAG_ENABLED,
                        Type.BOOLEAN,
                        METRICS_BROKER_TAG_ENABLED_DEFAULT,
                        Importance.MEDIUM,
                        METRICS_BROKER_TAG_ENABLED_DOC)
                .define(DATA_FORWARDER_METRICS_ENABLED,
                        Type.BOOLEAN,
                        DATA_FORWARDER_METRICS_ENABLED_DEFAULT,
                        Importance.MEDIUM,
                        DATA_FORWARDER_METRICS_ENABLED_DOC)
                .define(DATA_FORWARDER_PARSE_ALL_MESSAGES,
                        Type.BOOLEAN,
                        DATA_FORWARDER_PARSE_ALL_MESSAGES_DEFAULT,
                        Importance.MEDIUM,
                        DATA_FORWARDER_PARSE_ALL_MESSAGES_DOC)
                .define(CRP_ENABLED,
                        Type.BOOLEAN,
                        CRP_ENABLED_DEFAULT,
                        Importance.MEDIUM,
                        CRP_ENABLED_DOC)
                .define(AUDIT_CONFIG_FILE_PATH,
                        Type.STRING,
                        AUDIT_CONFIG_FILE_PATH_DEFAULT,
                        Importance.MEDIUM,
                        AUDIT_CONFIG_FILE_PATH_DOC)
                .define(DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_HANDSHAKE,
                        Type.INT,
                        DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_HANDSHAKE_DEFAULT,
                        ConfigDef.Range.atLeast(1),
                        Importance.MEDIUM,
                        DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_HANDSHAKE_DOC)
                .define(DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_AUTHENTICATE,
                        Type.INT,
                        DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_AUTHENTICATE_DEFAULT,
                        ConfigDef.Range.atLeast(1),
                        Importance.MEDIUM,
                        DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_AUTHENTICATE_DOC)
                .define(DATA_FORWARDER_MAX_RECEIVE_SIZE_DEFAULT_CONFIG,
                        Type.INT,
                        DATA_FORWARDER_MAX_RECEIVE_SIZE_DEFAULT_DEFAULT,
                        ConfigDef.Range.atLeast(1),
                        Importance.MEDIUM,
                        DATA_FORWARDER_MAX_RECEIVE_SIZE_DEFAULT_DOC)
                .define(DATA_FORWARDER_MAX_RECEIVE_SIZE_PRODUCE,
                        Type.INT,
                        DATA_FORWARDER_MAX_RECEIVE_SIZE_PRODUCE_DEFAULT,
                        ConfigDef.Range.atLeast(1),
                        Importance.MEDIUM,
                        DATA_FORWARDER_MAX_RECEIVE_SIZE_PRODUCE_DOC)
                .define(EXCEPTION_METRICS_ENABLED, Type.BOOLEAN, EXCEPTION_METRICS_ENABLED_DEFAULT,
                        Importance.MEDIUM,
                        EXCEPTION_METRICS_ENABLED_DOC)
                .define(BROKER_HTTP2_PORT, Type.INT, BROKER_HTTP2_PORT_DEFAULT,
                        new BrokerHttp2PortValidator(),
                        Importance.HIGH,
                        BROKER_HTTP2_PORT_DOC)
                .define(DISCOVERY_SERVICE_TYPE, Type.STRING, DISCOVERY_SERVICE_TYPE_DEFAULT,
                        Importance.HIGH,
                        DISCOVERY_SERVICE_TYPE_DOC)
                .define(TRAFFIC_CELL_TYPE_CONFIG, Type.STRING, TRAFFIC_CELL_TYPE_DEFAULT,
                        Importance.MEDIUM,
                        TRAFFIC_CELL_TYPE_DOC)
                .define(K2PROXY_START_UP_WAIT_TIME,
                        Type.INT,
                        K2PROXY_START_UP_WAIT_TIME_DEFAULT,
                        Importance.MEDIUM,
                        K2PROXY_START_UP_WAIT_TIME_DOC)
                .define(K2PROXY_ADDITIONAL_SHUT_DOWN_WAIT_TIME,
                        Type.INT,
                        K2PROXY_ADDITIONAL_SHUT_DOWN_WAIT_TIME_DEFAULT,
                        Importance.MEDIUM,
                        K2PROXY_ADDITIONAL_SHUT_DOWN_WAIT_TIME_DOC)
                .define(K2PROXY_NETTY_SERVER_SHUT_DOWN_DELAY,
                        Type.INT,
                        K2PROXY_NETTY_SERVER_SHUT_DOWN_DELAY_DEFAULT,
                        Importance.MEDIUM,
                        K2PROXY_NETTY_SERVER_SHUT_DOWN_DELAY_DOC)
                .define(UPSTREAM_HEALTHCHECK_ENABLED,
                        Type.BOOLEAN,
                        UPSTREAM_HEALTHCHECK_ENABLED_DEFAULT,
                        Importance.MEDIUM,
                        UPSTREAM_HEALTHCHECK_ENABLED_DOC)
                .define(UPSTREAM_HEALTHCHECK_ACTIVE_ENABLED,
                        Type.BOOLEAN,
                        UPSTREAM_HEALTHCHECK_ACTIVE_ENABLED_DEFAULT,
                        Importance.MEDIUM,
                        UPSTREAM_HEALTHCHECK_ACTIVE_ENABLED_DOC)
                .define(UPSTREAM_HEALTHCHECK_ACTIVE_INTERVAL_MS,
                        Type.LONG,
                        UPSTREAM_HEALTHCHECK_ACTIVE_INTERVAL_MS_DEFAULT,
                        ConfigDef.Range.atLeast(1),
                        Importance.MEDIUM,
                        UPSTREAM_HEALTHCHECK_ACTIVE_INTERVAL_MS_DOC)
                .define(UPSTREAM_HEALTHCHECK_ACTIVE_JITTER,
                        Type.DOUBLE,
                        UPSTREAM_HEALTHCHECK_ACTIVE_JITTER_DEFAULT,
                        ConfigDef.Range.between(0.0, 1.0),
                        Importance.LOW,
                        UPSTREAM_HEALTHCHECK_ACTIVE_JITTER_DOC)
                .define(UPSTREAM_HEALTHCHECK_ACTIVE_FAILURE_THRESHOLD,
                        Type.INT,
                        UPSTREAM_HEALTHCHECK_ACTIVE_FAILURE_THRESHOLD_DEFAULT,
                        ConfigDef.Range.atLeast(1),
                        Importance.MEDIUM,
                        UPSTREAM_HEALTHCHECK_ACTIVE_FAILURE_THRESHOLD_DOC)
                .define(UPSTREAM_HEALTHCHECK_ACTIVE_MAX_CONCURRENT_PROBES,
                        Type.INT,
                        UPSTREAM_HEALTHCHECK_ACTIVE_MAX_CONCURRENT_PROBES_DEFAULT,
                        ConfigDef.Range.atLeast(1),
                        Importance.LOW,
                        UPSTREAM_HEALTHCHECK_ACTIVE_MAX_CONCURRENT_PROBES_DOC)
                .define(UPSTREAM_HEALTHCHECK_PASSIVE_ENABLED,
                        Type.BOOLEAN,
                        UPSTREAM_HEALTHCHECK_PASSIVE_ENABLED_DEFAULT,
                        Importance.MEDIUM,
                        UPSTREAM_HEALTHCHECK_PASSIVE_ENABLED_DOC)
                .define(UPSTREAM_HEALTHCHECK_PASSIVE_FAILURE_THRESHOLD,
                        Type.INT,
                        UPSTREAM_HEALTHCHECK_PASSIVE_FAILURE_THRESHOLD_DEFAULT,
                        ConfigDef.Range.atLeast(1),
                        Importance.MEDIUM,
                        UPSTREAM_HEALTHCHECK_PASSIVE_FAILURE_THRESHOLD_DOC)
                .define(UPSTREAM_HEALTHCHECK_PASSIVE_EJECT_DURATION_MS,
                        Type.LONG,
                        UPSTREAM_HEALTHCHECK_PASSIVE_EJECT_DURATION_MS_DEFAULT,
                        ConfigDef.Range.atLeast(1),
                        Importance.MEDIUM,
                        UPSTREAM_HEALTHCHECK_PASSIVE_EJECT_DURATION_MS_DOC)
                .define(UPSTREAM_HEALTHCHECK_ADS_ENABLED,
                        Type.BOOLEAN,
                        UPSTREAM_HEALTHCHECK_ADS_ENABLED_DEFAULT,
                        Importance.MEDIUM,
                        UPSTREAM_HEALTHCHECK_ADS_ENABLED_DOC)
                .define(UPSTREAM_HEALTHCHECK_BOOTSTRAP_MIN_HEALTHY_FRACTION,
                        Type.DOUBLE,
                        UPSTREAM_HEALTHCHECK_BOOTSTRAP_MIN_HEALTHY_FRACTION_DEFAULT,
                        ConfigDef.Range.between(0.0, 1.0),
                        Importance.MEDIUM,
                        UPSTREAM_HEALTHCHECK_BOOTSTRAP_MIN_HEALTHY_FRACTION_DOC);
    }

    /**
     * The getters below read values that AbstractConfig has already parsed and checked, so each
     * returns the Java type its key was defined with. Calling getInt on a key defined as LONG, for
     * instance, would fail with a cast error rather than convert.
     */
    public long getAdsClientInitialInterval() {
        return getLong(ADS_CLIENT_INITIAL_INTERVAL);
    }

    public int getAdsClientMultiplier() {
        return getInt(ADS_CLIENT_MULTIPLIER);
    }

    public long getAdsClientMaxInterval() {
        return getLong(ADS_CLIENT_MAX_INTERVAL);
    }

    public double getAdsClientJitter() {
        return getDouble(ADS_CLIENT_JITTER);
    }

    public long getGrpcClientKeepaliveTimeSeconds() {
        return getLong(GRPC_CLIENT_KEEPALIVE_TIME_SECONDS);
    }

    public long getGrpcClientKeepaliveTimeoutSeconds() {
        return getLong(GRPC_CLIENT_KEEPALIVE_TIMEOUT_SECONDS);
    }

    /**
     * Returned exactly as passed to the constructor; null when the two-argument constructor was
     * used.
     */
    public String getClusterInfoFile() {
        return clusterInfoFile;
    }

    public String getCertInfoFile() {
        return certInfoFile;
    }

    /**
     * The override wins only when it has non-whitespace content. A null, empty or all-whitespace
     * override falls back to the ads.server.host property, whose default is localhost.
     */
    public String getAdsServerHost() {
        if (adsHostnameOverride != null && !adsHostnameOverride.isBlank()) {
            return adsHostnameOverride;
        }
        return getString(ADS_SERVER_HOST);
    }

    public int getAdsServerPort() {
        return getInt(ADS_SERVER_PORT);
    }

    public String getTrafficAgentSocketAddress() {
        return getString(TRAFFIC_AGENT_SOCKET_ADDRESS);
    }

    public String getTrafficAgentResourceName() {
        return getString(TRAFFIC_AGENT_RESOURCE_NAME);
    }

    public boolean isTrustBundleServiceEnabled() {
        return getBoolean(TRUST_BUNDLE_SERVICE_ENABLED);
    }

    public String getTrustBundleResourceName() {
        return getString(TRUST_BUNDLE_RESOURCE_NAME);
    }

    public String getTrustBundleTruststorePath() {
        return getString(TRUST_BUNDLE_TRUSTSTORE_PATH);
    }

    public String getZone() {
        return zone;
    }

    public String getEnvoySocketAddress() {
        return getString(ENVOY_SOCKET_ADDRESS);
    }

    public boolean isUdsHandoverEnabled() {
        return getBoolean(UDS_HANDOVER_ENABLED);
    }

    public long getUdsHandoverReassertIntervalMs() {
        return getLong(UDS_HANDOVER_REASSERT_INTERVAL_MS);
    }

    public String getEnvoyHealthCheckSocketAddress() {
        return getString(ENVOY_HEALTH_CHECK_SOCKET_ADDRESS);
    }

    public String getHealthCheckHttpPath() {
        return getString(HEALTHCHECK_HTTP_PATH);
    }

    public String getAdminSocketAddress() {
        return getString(ADMIN_SOCKET_ADDRESS);
    }

    /**
     * Works out the type from envoy.socket.address each time it is called, so a malformed address
     * throws ConfigException here rather than at construction.
     */
    public K2ProxyConfig.InboundServiceType getInboundServiceType() {
        return getInboundServiceType(getEnvoySocketAddress());
    }

    /**
     * Takes the address as a parameter so the health check address can reuse the same rule. For
     * example, '/var/run/k2proxy/kafka.sock' gives UDS and '9099' or '0' give TCP, while
     * 'localhost:9099' or an empty value throw ConfigException because parseInt fails on them.
     */
    private static K2ProxyConfig.InboundServiceType getInboundServiceType(String socketAddress) {
        // An address containing a '/' is a UDS path; anything else must be a TCP port number
        final boolean uds = socketAddress.contains("/");
        if (!uds) {
            // Reject addresses that are neither a UDS path nor a valid integer port
            try {
                // Only whether the parse succeeds matters here. The port range is not checked at
                // this point, so '-1' or '70000' still count as TCP, and the address getters parse
                // the number again later.
                Integer.parseInt(socketAddress);
            } catch (NumberFormatException e) {
                throw new ConfigException("Invalid socket address, must be an integer: " + socketAddress);
            }
        }
        return uds
               ? K2ProxyConfig.InboundServiceType.UDS
               : K2ProxyConfig.InboundServiceType.TCP;
    }

    /**
     * Re-runs the full parse of envoy.socket.address on every call, so it can throw the same
     * ConfigException.
     */
    public boolean isServerUds() {
        return getInboundServiceType() == K2ProxyConfig.InboundServiceType.UDS;
    }

    /**
     * For TCP, InetSocketAddress(int) binds the wildcard address on the given port, and 0 asks the
     * OS for a free port. A port outside 0 to 65535 makes that constructor throw
     * IllegalArgumentException, since no range check ran earlier.
     */
    public SocketAddress getServerSocketAddress() {
        if (isServerUds()) {
            return udsSocketAddress(getEnvoySocketAddress());
        }
        return new InetSocketAddress(Integer.parseInt(getEnvoySocketAddress()));
    }

    /**
     * Calls the private static helper directly, because the no-argument getInboundServiceType
     * always looks at the data socket address.
     */
    public boolean isHealthCheckUds() {
        return getInboundServiceType(getEnvoyHealthCheckSocketAddress()) == InboundServiceType.UDS;
    }

    /**
     * Mirrors getServerSocketAddress for the health check key, with the same TCP port behaviour.
     */
    public SocketAddress getHealthCheckSocketAddress() {
        if (isHealthCheckUds()) {
            return udsSocketAddress(getEnvoyHealthCheckSocketAddress());
        }
        return new InetSocketAddress(Integer.parseInt(getEnvoyHealthCheckSocketAddress()));
    }

    public boolean isAdminServerEnabled() {
        final String address = getAdminSocketAddress();
        return address != null && !address.isBlank();
    }

    /**
     * Callers must check isAdminServerEnabled first. A disabled admin address raises
     * IllegalStateException, while an address that is set but has no slash, such as '9093', raises
     * ConfigException, because the admin server accepts only a UDS path.
     */
    public SocketAddress getAdminServerSocketAddress() {
        if (!isAdminServerEnabled()) {
            throw new IllegalStateException("Admin server is disabled");
        }

        final String address = getAdminSocketAddress();
        if (!address.contains("/")) {
            throw new ConfigException(
                "admin.socket.address",
                address,
                "Must be a valid Unix Domain Socket path."
            );
        }

        return udsSocketAddress(address);
    }

    /**
     * Builds the Unix Domain Socket address matching the active Netty transport.
     * DomainSocketAddress is Netty's native form for epoll-backed UDS channels;
     * UnixDomainSocketAddress is the Java 16+ NIO form used by the NIO transport.
     */
    public static SocketAddress udsSocketAddress(final String udsPath) {
        // Evaluated on every call rather than cached, so the address class depends on whether
        // Netty's epoll native library loaded in this JVM, not on any config key. Callers must
        // bootstrap a channel type that accepts the returned address class.
        return Epoll.isAvailable()
               ? new DomainSocketAddress(udsPath)
               : UnixDomainSocketAddress.of(udsPath);
    }

    public int getServerWorkerThreadCount() {
        return getInt(NETTY_SERVER_WORKER_THREAD_COUNT);
    }

    public int getServerBossThreadCount() {
        return getInt(NETTY_SERVER_BOSS_THREAD_COUNT);
    }

    /**
     * Returned by getInboundServiceType: UDS for addresses containing a slash, TCP for integer
     * ports.
     */
    public enum InboundServiceType {
        TCP,
        UDS
    }

    public String getSslProtocol() {
        return getString(SSL_PROTOCOL_CONFIG);
    }

    /**
     * The constant names are the upper-cased forms of the accepted ssl.to.broker.type values,
     * which is how valueOf matches 'tls' or 'Mtls'. Renaming a constant would change the config
     * text that is accepted.
     */
    public enum TlsBrokerConnection {
        TLS,
        NONE,
        MTLS
    }

    /**
     * Both TLS and MTLS count as enabled, so MTLS also makes this return true. The string is read
     * and parsed again on each call, and an unknown value throws IllegalArgumentException.
     */
    public boolean isSslToBrokerEnabled() {
        return K2ProxyConfig.TlsBrokerConnection.valueOf(getString(SSL_TO_BROKER_TYPE).toUpperCase())
               != K2ProxyConfig.TlsBrokerConnection.NONE;
    }

    /**
     * True only for MTLS. With the default 'tls' this is false while isSslToBrokerEnabled is true.
     */
    public boolean isMtlsToBrokerEnabled() {
        return K2ProxyConfig.TlsBrokerConnection.valueOf(getString(SSL_TO_BROKER_TYPE).toUpperCase())
               == K2ProxyConfig.TlsBrokerConnection.MTLS;
    }

    public String getMtlsKeystorePath() {
        return getString(OUTBOUND_MTLS_FILE_PATH);
    }

    /**
     * Builds a new map on each call, so callers may change it without affecting later calls. The
     * values mix types: three strings and one Boolean taken from the parsed config.
     */
    public Map<String, Object> getMtlsConfigs() {
        Map<String, Object> sslProps = new HashMap<>();

        // PEM format: cert+chain+key
        sslProps.put("ssl.keystore.type", "PEM");
        // The path named by outbound.mtls.file.path; the type set above makes it be read as PEM.
        sslProps.put("ssl.keystore.location", getMtlsKeystorePath());
        // Dynamic store update so new certs are picked up without restart
        sslProps.put("confluent.ssl.enable.dynamic.store.update", "true");
        // Whether to honour the acceptable CA list in the server's CertificateRequest
        // when selecting a client certificate
        sslProps.put(
            "confluent.ssl.accepted.issuers.strict.client",
            getBoolean("confluent.ssl.accepted.issuers.strict.client"));

        return sslProps;
    }

    public boolean metricsBrokerTagEnabled() {
        return getBoolean(METRICS_BROKER_TAG_ENABLED);
    }

    public boolean dataForwarderMetricsEnabled() {
        return getBoolean(DATA_FORWARDER_METRICS_ENABLED);
    }

    public boolean dataForwarderParseAllMessages() {
        return getBoolean(DATA_FORWARDER_PARSE_ALL_MESSAGES);
    }

    public boolean crpEnabled() {
        return getBoolean(CRP_ENABLED);
    }

    public String getAuditConfigFilePath() {
        return getString(AUDIT_CONFIG_FILE_PATH);
    }

    public int getDataForwarderMaxReceiveSizeSaslHandshake() {
        return getInt(DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_HANDSHAKE);
    }

    public int getDataForwarderMaxReceiveSizeSaslAuthenticate() {
        return getInt(DATA_FORWARDER_MAX_RECEIVE_SIZE_SASL_AUTHENTICATE);
    }

    public int getDataForwarderMaxReceiveSizeDefault() {
        return getInt(DATA_FORWARDER_MAX_RECEIVE_SIZE_DEFAULT_CONFIG);
    }

    public int getDataForwarderMaxReceiveSizeProduce() {
        return getInt(DATA_FORWARDER_MAX_RECEIVE_SIZE_PRODUCE);
    }

    public boolean exceptionMetricsEnabled() {
        return getBoolean(EXCEPTION_METRICS_ENABLED);
    }

    /**
     * May return -1, which BrokerHttp2PortValidator accepts alongside real ports; callers must
     * handle that value before using the result as a port.
     */
    public int getBrokerHttp2Port() {
        return getInt(BROKER_HTTP2_PORT);
    }

    public String getDiscoverServiceType() {
        return getString(DISCOVERY_SERVICE_TYPE);
    }

    /**
     * Inbound flow control and outbound HTTP/2 flow control are separate switches, and both
     * default to on.
     */
    public boolean getInboundFlowControlEnabled() {
        return getBoolean(INBOUND_FLOW_CONTROL);
    }

    public int getOutboundHttp2ConnectionWindowSize() {
        return getInt(OUTBOUND_HTTP2_CONNECTION_WINDOW_SIZE);
    }

    public int getOutboundHttp2InitialWindowSize() {
        return getInt(OUTBOUND_HTTP2_INITIAL_WINDOW_SIZE);
    }

    public int getOutboundHttp2MaxFrameSize() {
        return getInt(OUTBOUND_HTTP2_MAX_FRAME_SIZE);
    }

    public long getOutboundHttp2MaxConcurrentStreams() {
        return getLong(OUTBOUND_HTTP2_MAX_CONCURRENT_STREAMS);
    }

    public boolean getOutboundHttp2FlowControlEnabled() {
        return getBoolean(OUTBOUND_HTTP2_FLOW_CONTROL);
    }

    public int getOutboundMaxConnections() {
        return getInt(OUTBOUND_MAX_CONNECTIONS);
    }

    public int getOutboundTcpKeepAliveIdleSeconds() {
        return getInt(OUTBOUND_TCP_KEEPALIVE_IDLE_SECONDS);
    }

    public int getOutboundTcpKeepAliveIntervalSeconds() {
        return getInt(OUTBOUND_TCP_KEEPALIVE_INTERVAL_SECONDS);
    }

    public int getOutboundTcpKeepAliveCount() {
        return getInt(OUTBOUND_TCP_KEEPALIVE_COUNT);
    }

    /**
     * Returns the object built once in the constructor. The three separate keepalive getters above
     * read the same keys, so both views always agree.
     */
    public NettyClient.TcpKeepAliveOptions getOutboundTcpKeepAliveOptions() {
        return outboundTcpKeepAliveOptions;
    }

    /**
     * Upper-cases the stored string before valueOf, so 'ptc' and 'PTC' both give PTC. The key has
     * no validator, so an unrecognised value throws IllegalArgumentException on each call.
     */
    public K2ProxyConfig.TrafficCellType getTrafficCellType() {
        return K2ProxyConfig.TrafficCellType.valueOf(getString(TRAFFIC_CELL_TYPE_CONFIG).toUpperCase());
    }

    /**
     * The constant names are the accepted traffic.cell.type values after upper-casing; PTC
     * supplies the default.
     */
    public enum TrafficCellType {
        PL,
        PTC,
        PLATTG,
        PNITC
    }

    public int getK2proxyStartUpWaitTime() {
        return getInt(K2PROXY_START_UP_WAIT_TIME);
    }

    /**
     * The sum of the additional wait and the Netty server shutdown delay; with the defaults this
     * is 10 + 30 = 40 seconds. Neither key has a range check, so the sum depends entirely on the
     * two inputs.
     */
    public int getTotalK2proxyShutDownWaitTime() {
        return getInt(K2PROXY_ADDITIONAL_SHUT_DOWN_WAIT_TIME) + getK2proxyNettyServerShutDownDelay();
    }

    public int getK2proxyNettyServerShutDownDelay() {
        return getInt(K2PROXY_NETTY_SERVER_SHUT_DOWN_DELAY);
    }

    public boolean isUpstreamHealthcheckEnabled() {
        return getBoolean(UPSTREAM_HEALTHCHECK_ENABLED);
    }

    public boolean isUpstreamHealthcheckActiveEnabled() {
        return getBoolean(UPSTREAM_HEALTHCHECK_ACTIVE_ENABLED);
    }

    public long getUpstreamHealthcheckActiveIntervalMs() {
        return getLong(UPSTREAM_HEALTHCHECK_ACTIVE_INTERVAL_MS);
    }

    public double getUpstreamHealthcheckActiveJitter() {
        return getDouble(UPSTREAM_HEALTHCHECK_ACTIVE_JITTER);
    }

    public int getUpstreamHealthcheckActiveFailureThreshold() {
        return getInt(UPSTREAM_HEALTHCHECK_ACTIVE_FAILURE_THRESHOLD);
    }

    public int getUpstreamHealthcheckActiveMaxConcurrentProbes() {
        return getInt(UPSTREAM_HEALTHCHECK_ACTIVE_MAX_CONCURRENT_PROBES);
    }

    public boolean isUpstreamHealthcheckPassiveEnabled() {
        return getBoolean(UPSTREAM_HEALTHCHECK_PASSIVE_ENABLED);
    }

    public int getUpstreamHealthcheckPassiveFailureThreshold() {
        return getInt(UPSTREAM_HEALTHCHECK_PASSIVE_FAILURE_THRESHOLD);
    }

    public long getUpstreamHealthcheckPassiveEjectDurationMs() {
        return getLong(UPSTREAM_HEALTHCHECK_PASSIVE_EJECT_DURATION_MS);
    }

    public boolean isUpstreamHealthcheckAdsEnabled() {
        return getBoolean(UPSTREAM_HEALTHCHECK_ADS_ENABLED);
    }

    /**
     * A double in [0, 1], guaranteed by the range check at construction.
     */
    public double getUpstreamHealthcheckBootstrapMinHealthyFraction() {
        return getDouble(UPSTREAM_HEALTHCHECK_BOOTSTRAP_MIN_HEALTHY_FRACTION);
    }

    /**
     * Custom validator for broker.http2.port. ConfigDef calls ensureValid with the value it has
     * already parsed, so the cast to Integer matches the INT type. Traces: -1 passes through the
     * first test; 9099 passes both bounds; 0 fails the lower bound of 1; a value above
     * Constants.MAX_PORT fails the upper bound.
     */
    public static class BrokerHttp2PortValidator implements ConfigDef.Validator {
        @Override
        public void ensureValid(String name, Object value) {
            final int port = (Integer) value;
            if (port != -1 && (port < 1 || port > Constants.MAX_PORT)) {
                throw new ConfigException(name, value, "Must be -1 or between 1 and 65535");
            }
        }
    }

    /**
     * Null when ssl.truststore.location is unset, because the key is defined with a null default.
     */
    public String getSslTruststoreLocation() {
        return getString(SSL_TRUSTSTORE_LOCATION_CONFIG);
    }

    /**
     * Null when unset; otherwise a Password whose plain text is read with Password.value().
     */
    public Password getSslTruststorePassword() {
        return getPassword(SSL_TRUSTSTORE_PASSWORD_CONFIG);
    }

    /**
     * Defaults to JKS; this class does not check the string against a list of types.
     */
    public String getSslTruststoreType() {
        return getString(SSL_TRUSTSTORE_TYPE_CONFIG);
    }
}
