package kafka.tier.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rest.DescribeLogOffsetsHandler;
import io.confluent.rest.DescribeLogOffsetsRequest;
import io.confluent.rest.DescribeLogOffsetsResponse;
import io.confluent.rest.ResponseContainer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import kafka.tier.common.RestServerUtil;
import kafka.tier.tools.commands.DescribeLogOffsetsCommandRequest;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartitionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fan-out orchestration for the {@code DescribeLogOffsets} tool.
 *
 * <p>Given a topic name and (optional) partition filter, this class
 *
 * <ol>
 *   <li>uses an {@link org.apache.kafka.clients.admin.AdminClient} to describe the
 *       target topic and
 *       {@link org.apache.kafka.clients.admin.AdminClient#describeCluster() the
 *       cluster} so it can resolve {@code brokerId -> host} mappings (requests
 *       are sent to the configured REST port on that host),</li>
 *   <li>groups the topic's partitions into a
 *       {@link BrokerPartitionMap broker&rarr;partitions map} so the rest of
 *       the pipeline can issue one HTTP request per broker (instead of one per
 *       partition),</li>
 *   <li>issues {@code POST /v1/logoffsets/describe} against every relevant
 *       broker (re-using {@link RestServerUtil#buildHttpClient()} and the
 *       {@link kafka.tier.tools.commands.DescribeLogOffsetsCommandRequest}
 *       command-request type), and</li>
 *   <li>flattens the per-broker {@link DescribeLogOffsetsResponse} bodies into a
 *       unified, sorted list of
 *       {@link DescribeLogOffsetsResponse.PartitionOffsets} rows.</li>
 * </ol>
 */
public class DescribeLogOffsetsOrchestrator implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DescribeLogOffsetsOrchestrator.class);
    /**
     * Reuses the handler's mapper, so requests are written and responses read with the same JSON
     * configuration as the handler class.
     */
    private static final ObjectMapper OBJECT_MAPPER = DescribeLogOffsetsHandler.OBJECT_MAPPER;

    private final AdminClient adminClient;
    /**
     * Per-broker host replacements laid over the cluster's advertised hosts; never null once
     * constructed.
     */
    private final Map<Integer, String> brokerHostOverride;
    private final int restServerPort;
    private final CloseableHttpClient httpClient;

    public DescribeLogOffsetsOrchestrator(AdminClient adminClient,
                                          int restServerPort) {
        this(adminClient, Collections.emptyMap(), restServerPort);
    }

    /**
     * Builds its own HTTP client, which close() releases.
     */
    public DescribeLogOffsetsOrchestrator(AdminClient adminClient,
                                          Map<Integer, String> brokerHostOverride,
                                          int restServerPort) {
        this(adminClient, brokerHostOverride, restServerPort, RestServerUtil.buildHttpClient());
    }

    /**
     * Lets a caller supply the HTTP client; this instance still takes ownership and closes it in
     * close().
     */
    DescribeLogOffsetsOrchestrator(AdminClient adminClient,
                                   Map<Integer, String> brokerHostOverride,
                                   int restServerPort,
                                   CloseableHttpClient httpClient) {
        this.adminClient = adminClient;
        // A null override map means no overrides, so describeClusterHosts can putAll without a
        // null check.
        this.brokerHostOverride = brokerHostOverride == null
                ? Collections.emptyMap()
                : brokerHostOverride;
        this.restServerPort = restServerPort;
        this.httpClient = httpClient;
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }

    /**
     * Describes the given topic and produces a broker&rarr;partitions map
     * suitable for fan-out. If {@code partitionFilter} is non-empty, only
     * matching partitions are included; otherwise all partitions are
     * included.
     */
    public BrokerPartitionMap discover(String topic, Collection<Integer> partitionFilter)
            throws ExecutionException, InterruptedException {
        // Both admin calls block; an unknown topic or a cluster failure reaches the caller as
        // ExecutionException.
        LOGGER.info("Describing topic '{}' and discovering broker->partitions map", topic);

        // 1. Resolve broker id -> host from the cluster description.
        Map<Integer, String> brokerHosts = describeClusterHosts();

        // 2. Describe the topic so we know which broker hosts each partition.
        TopicDescription topicDescription = adminClient
                .describeTopics(Collections.singleton(topic))
                .topicNameValues()
                .get(topic)
                .get();

        // Null and empty both mean all partitions. The HashSet copy gives constant-time lookups
        // and folds duplicate ids.
        Set<Integer> filter = partitionFilter == null || partitionFilter.isEmpty()
                ? null
                : new HashSet<>(partitionFilter);

        BrokerPartitionMap.Builder builder = new BrokerPartitionMap.Builder(topic, brokerHosts, restServerPort);
        // Collects every partition of the topic, filtered or not, so requested ids that do not
        // exist can be reported below.
        Set<Integer> seen = new HashSet<>();
        for (TopicPartitionInfo partitionInfo : topicDescription.partitions()) {
            int partition = partitionInfo.partition();
            seen.add(partition);
            if (filter != null && !filter.contains(partition)) {
                continue;
            }
            // Every replica contributes a row to the response, so register
            // the partition with each replica.
            for (Node replica : partitionInfo.replicas()) {
                builder.addReplica(replica.id(), partition);
            }
        }

        // Unknown requested ids are only logged. For example, filter {0, 7} on a three-partition
        // topic warns about [7] and keeps partition 0.
        if (filter != null) {
            Set<Integer> missing = new TreeSet<>(filter);
            missing.removeAll(seen);
            if (!missing.isEmpty()) {
                LOGGER.warn("Requested partitions {} do not exist for topic '{}'; ignoring", missing, topic);
            }
        }
        return builder.build();
    }

    /**
     * Overrides replace advertised hosts and may also add broker ids the cluster description does
     * not list.
     */
    private Map<Integer, String> describeClusterHosts() throws ExecutionException, InterruptedException {
        Map<Integer, String> hosts = new HashMap<>();
        // Only the host of each node is needed; explicit overrides win.
        for (Node node : adminClient.describeCluster().nodes().get()) {
            hosts.put(node.id(), node.host());
        }
        hosts.putAll(brokerHostOverride);
        return hosts;
    }

    /**
     * Issues a single {@code POST /v1/logoffsets/describe} against the REST
     * server running on {@code brokerUrl} for the given
     * topic/partitions. Returns {@code null} if the broker returned no
     * usable response.
     */
    public DescribeLogOffsetsResponse describeOnBroker(String brokerUrl,
                                                       String topic,
                                                       List<Integer> partitions) throws JsonProcessingException {
        DescribeLogOffsetsRequest body = new DescribeLogOffsetsRequest(topic, partitions);
        DescribeLogOffsetsCommandRequest cmdReq = new DescribeLogOffsetsCommandRequest(brokerUrl, body);
        // A null body is passed through as null; describeForCluster turns it into one error row
        // per partition.
        String response = RestServerUtil.sendRequestTryHttps(cmdReq, httpClient);
        if (response == null) {
            return null;
        }
        // Unparseable JSON throws JsonProcessingException, which the fan-out records as error rows
        // for this broker.
        ResponseContainer<DescribeLogOffsetsResponse> parsed = OBJECT_MAPPER.readValue(
                response,
                new TypeReference<ResponseContainer<DescribeLogOffsetsResponse>>() {});
        return parsed.data.attributes;
    }

    /**
     * Drives the fan-out across every broker in {@code brokerPartitions},
     * accumulating the per-replica rows. Brokers that fail surface as a
     * single error row
     * ({@link DescribeLogOffsetsResponse.PartitionOffsets#forError}) per
     * partition that was expected to land on that broker. An interrupt
     * stops the fan-out.
     *
     * <p>The returned rows are sorted by {@code (partition, leader-first,
     * brokerId)} so the flattened view is deterministic.
     */
    public List<DescribeLogOffsetsResponse.PartitionOffsets> describeForCluster(
            BrokerPartitionMap brokerPartitions) {
        List<DescribeLogOffsetsResponse.PartitionOffsets> rows = new ArrayList<>();
        // Brokers are contacted one after another; a failing broker does not stop the rest.
        for (BrokerPartitionMap.BrokerEntry entry : brokerPartitions.brokers().values()) {
            try {
                DescribeLogOffsetsResponse response = describeOnBroker(entry.url(), brokerPartitions.topic(), entry.partitions());
                // A null response still yields one row per partition sent to this broker, so no
                // expected row silently disappears.
                if (response == null) {
                    for (int partition : entry.partitions()) {
                        rows.add(DescribeLogOffsetsResponse.PartitionOffsets.forError(
                                brokerPartitions.topic(), partition, entry.brokerId(),
                                "broker returned error response"));
                    }
                    continue;
                }
                rows.addAll(response.replicas());
            } catch (Exception e) {
                // An interrupt ends the loop. Rows gathered so far are still sorted and returned,
                // and brokers not yet contacted get no rows at all.
                if (e instanceof InterruptedException || e instanceof InterruptedIOException) {
                    // Preserve interrupt status for graceful shutdown.
                    Thread.currentThread().interrupt();
                    LOGGER.warn("DescribeLogOffsets fan-out interrupted while contacting broker {} ({})",
                            entry.brokerId(), entry.url());
                    break;
                }
                // For example "ConnectException: Connection refused", or only
                // "SocketTimeoutException" when the exception has no message.
                String message = e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage());
                LOGGER.warn("Broker {} ({}) failed during DescribeLogOffsets fan-out: {}",
                        entry.brokerId(), entry.url(), message);
                for (int partition : entry.partitions()) {
                    rows.add(DescribeLogOffsetsResponse.PartitionOffsets.forError(
                            brokerPartitions.topic(), partition, entry.brokerId(), message));
                }
            }
        }
        // A null leader() sorts with false, after the leader. For partition 0 the leader on broker
        // 3 comes first, then brokers 1 and 2.
        rows.sort(Comparator
                .<DescribeLogOffsetsResponse.PartitionOffsets>comparingInt(DescribeLogOffsetsResponse.PartitionOffsets::partition)
                .thenComparingInt(r -> Boolean.TRUE.equals(r.leader()) ? 0 : 1)
                .thenComparingInt(DescribeLogOffsetsResponse.PartitionOffsets::brokerId));
        return rows;
    }

    /**
     * Renders {@code rows} as a column-aligned table preceded by a
     * {@code Topic:} line. Missing values are shown as {@code -}; the
     * trailing {@code ERROR} column holds the per-broker failure, if any.
     */
    public static String formatRowsTable(String topic, List<DescribeLogOffsetsResponse.PartitionOffsets> rows) {
        // Column order here must match the cell order built per row below, because widths and
        // padding go by column index.
        String[] header = {"PARTITION", "BROKER", "LEADER", "LEADER_EPOCH",
                "LOG_START", "LOCAL_START", "LOG_END", "LAST_STABLE",
                "RECOVERY", "HWM", "TIER_START", "TIER_END", "ERROR"};

        // Build matrix of cells so we can size columns.
        List<String[]> table = new ArrayList<>();
        table.add(header);
        for (DescribeLogOffsetsResponse.PartitionOffsets r : rows) {
            // Each row needs exactly header.length cells, since the width loop reads line[i] for
            // every column.
            table.add(new String[]{
                    Integer.toString(r.partition()),
                    Integer.toString(r.brokerId()),
                    r.leader() == null ? "-" : (r.leader() ? "Y" : "N"),
                    nullable(r.leaderEpoch()),
                    nullable(r.logStartOffset()),
                    nullable(r.localLogStartOffset()),
                    nullable(r.logEndOffset()),
                    nullable(r.lastStableOffset()),
                    nullable(r.recoveryPoint()),
                    nullable(r.highWatermark()),
                    tierOffset(r.tierStartOffset()),
                    tierOffset(r.tierEndOffset()),
                    r.error() == null ? "" : r.error()
            });
        }

        // Widths include the header row, so no column is narrower than its title; a three-digit
        // LOG_END value still gets width 7.
        int cols = header.length;
        int[] widths = new int[cols];
        for (String[] line : table) {
            for (int i = 0; i < cols; i++) {
                widths[i] = Math.max(widths[i], line[i].length());
            }
        }

        StringBuilder sb = new StringBuilder();
        // The topic line sits outside the table and does not affect column widths.
        sb.append("Topic: ").append(topic).append('\n');
        for (String[] line : table) {
            for (int i = 0; i < cols; i++) {
                if (i > 0) {
                    sb.append("  ");
                }
                // Every cell is padded, the last one too, so each line may carry trailing spaces.
                sb.append(padRight(line[i], widths[i]));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Output has the shape {"topic": ..., "rows": [...]}; LinkedHashMap keeps topic first.
     */
    public static String formatRowsJson(String topic,
                                        List<DescribeLogOffsetsResponse.PartitionOffsets> rows)
            throws JsonProcessingException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("topic", topic);
        out.put("rows", rows);
        return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(out);
    }

    private static String nullable(Object o) {
        return o == null ? "-" : o.toString();
    }

    private static String tierOffset(Long o) {
        return o == null ? "-" : o.toString();
    }

    /**
     * Width is at least 2 here because header titles set the minimum; a width of 0 would produce
     * "%-0s", which Formatter rejects with an exception.
     */
    private static String padRight(String s, int width) {
        return String.format("%-" + width + "s", s);
    }
}
