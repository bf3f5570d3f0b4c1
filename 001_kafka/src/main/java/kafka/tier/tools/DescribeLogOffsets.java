/*
 * Command-line tool that discovers which brokers hold the requested partitions of a topic through
 * an admin client, has an orchestrator collect per-replica offsets from them, and prints the rows
 * as a table or JSON. main handles only argument parsing errors, and runFromNamespace does the
 * work. Two small parsers turn the free-form partition and host-override strings into typed values
 * before any connection opens. The admin client and orchestrator share one try-with-resources
 * block, and the process exits with status 0 once they are closed.
 */
package kafka.tier.tools;

import io.confluent.rest.DescribeLogOffsetsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.utils.internals.Exit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Incident-triage CLI: fetches per-replica log offsets for a topic in a single shot.
 *
 * <p>Per-replica reads are point-in-time snapshots taken under each replica's leader-ISR read
 * lock; tier offsets are read from a separate subsystem and may skew relative to local offsets
 * when uploads are in flight. Not suitable for correctness-critical decisions.
 *
 * <p>Partition placement is discovered via the Kafka Admin API. The broker-host override is
 * supported for environments where AdminClient-reported hosts are unreachable from the CLI.
 */
public class DescribeLogOffsets {
    private static final Logger LOGGER = LoggerFactory.getLogger(DescribeLogOffsets.class);

    /**
     * Each option name constant doubles as its argparse dest, which is also the key
     * runFromNamespace reads back from the Namespace.
     */
    static final String TOPIC = "topic";
    static final String TOPIC_DOC = "The topic to describe.";

    static final String PARTITIONS = "partitions";
    static final String PARTITIONS_DOC =
        "Comma-separated partition ids to describe. If omitted, all partitions of the topic are "
        + "described.";

    static final String BROKER_HOSTS_OVERRIDE = "broker-hosts-override";
    static final String BROKER_HOSTS_OVERRIDE_DOC =
        "Optional comma-separated map of broker-id=host pairs that overrides the host discovered "
        + "via AdminClient. Use when the brokers report internal hostnames the CLI cannot reach. "
        + "Example: 1=10.0.0.1,2=10.0.0.2";

    static final String FORMAT = "format";
    static final String FORMAT_TABLE = "table";
    static final String FORMAT_JSON = "json";
    static final String FORMAT_DOC = "Output format: 'table' (default) or 'json'.";

    public static void main(String[] args) throws Exception {
        LOGGER.debug("Received cmdline args: {}", Arrays.toString(args));

        ArgumentParser cliParser = createParser();
        try {
            Namespace namespace = cliParser.parseArgs(args);
            runFromNamespace(namespace);
        } catch (ArgumentParserException e) {
            // Only parse errors are handled here, by printing through handleError and exiting with
            // status 1; exceptions from runFromNamespace, including IllegalArgumentException from
            // the option parsers, propagate out of main.
            cliParser.handleError(e);
            Exit.exit(1);
        }
    }

    static void runFromNamespace(Namespace namespace) throws Exception {
        String bootstrapServers = namespace.getString("bootstrap-servers");
        String adminConfig = namespace.getString("admin.config");
        // Relies on the option's default so that unboxing the Integer into an int does not fail
        // when the flag is absent.
        int restServerPortOverride =
            namespace.getInt("rest-server-port-override");
        String topic = namespace.getString(TOPIC);
        // Both free-form strings are parsed before the admin client opens, so a malformed value
        // fails without any connection being made.
        List<Integer> partitionFilter = parsePartitions(namespace.getString(PARTITIONS));
        Map<Integer, String> brokerHostsOverride =
            parseBrokerHostsOverride(namespace.getString(BROKER_HOSTS_OVERRIDE));
        String format = namespace.getString(FORMAT);

        // Resources close in reverse order: the orchestrator first, then the admin client it was
        // given.
        try (
            AdminClient adminClient = TierToolsUtils.getAdminClient(adminConfig, bootstrapServers);
            DescribeLogOffsetsOrchestrator orchestrator =
                new DescribeLogOffsetsOrchestrator(adminClient, brokerHostsOverride,
                    restServerPortOverride)
        ) {
            // Placement is discovered first and its result passed whole to describeForCluster.
            BrokerPartitionMap brokerPartitions = orchestrator.discover(topic, partitionFilter);
            List<DescribeLogOffsetsResponse.PartitionOffsets> rows =
                orchestrator.describeForCluster(brokerPartitions);

            // Any format other than json, including the table default, prints the table.
            if (FORMAT_JSON.equals(format)) {
                System.out.println(DescribeLogOffsetsOrchestrator.formatRowsJson(topic, rows));
            } else {
                System.out.println(DescribeLogOffsetsOrchestrator.formatRowsTable(topic, rows));
            }
        }

        // Reached only when the try block finishes normally; any exception skips this explicit
        // exit.
        Exit.exit(0);
    }

    /**
     * Comma-separated partition-id list, whitespace-tolerant. Empty/null input means "all
     * partitions." Non-numeric tokens throw {@link IllegalArgumentException}.
     */
    static List<Integer> parsePartitions(String value) {
        // Blank input returns an empty list, the same result as omitting the option.
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<Integer> result = new ArrayList<>();
        for (String piece : value.split(",")) {
            String trimmed = piece.trim();
            // Empty tokens from doubled or trailing commas are skipped, so ' 0, 2,,5 ' yields [0,
            // 2, 5]; duplicates and negative numbers are kept as given.
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                result.add(Integer.parseInt(trimmed));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid partition id '" + trimmed
                    + "' in --partitions: must be an integer.", e);
            }
        }
        return result;
    }

    /**
     * Comma-separated broker-id=host map, whitespace-tolerant. Empty/null input means
     * "no override." Malformed entries throw {@link IllegalArgumentException}.
     */
    static Map<Integer, String> parseBrokerHostsOverride(String value) {
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, String> overrides = new HashMap<>();
        // Entries are handled independently, and a repeated broker id keeps the host from its last
        // occurrence, so '1=a,1=b' maps 1 to b.
        for (String pair : value.split(",")) {
            String trimmed = pair.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            // Limit to 2 so a host value containing '=' stays in one piece.
            String[] parts = trimmed.split("=", 2);
            String idStr = parts.length > 0 ? parts[0].trim() : "";
            String host = parts.length > 1 ? parts[1].trim() : "";
            // Rejects entries such as '3=', '=h' or a token with no '='; ' 2 = h ' is accepted as
            // broker 2 with host h after trimming.
            if (idStr.isEmpty() || host.isEmpty()) {
                throw new IllegalArgumentException("Invalid broker host override '" + trimmed
                    + "' in --broker-hosts-override: expected broker-id=host.");
            }
            int brokerId;
            try {
                brokerId = Integer.parseInt(idStr);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid broker id '" + idStr
                    + "' in --broker-hosts-override: must be an integer.", e);
            }
            overrides.put(brokerId, host);
        }
        return overrides;
    }

    static ArgumentParser createParser() {
        ArgumentParser parser = ArgumentParsers.newArgumentParser(DescribeLogOffsets.class.getName())
            .defaultHelp(true)
            .description(
                "Fetch important per-replica log offsets for a topic (incident-triage tool). "
                + "Per-replica reads are point-in-time snapshots taken under each replica's "
                + "leader-ISR read lock; tier offsets are read from a separate subsystem and "
                + "may skew relative to local offsets when uploads are in flight. Not suitable "
                + "for correctness-critical decisions.");

        // The dest strings here must match the keys read in runFromNamespace; changing one without
        // the other makes that read return null.
        parser
            .addArgument(RecoveryUtils.makeArgument("admin.config"))
            .dest("admin.config")
            .required(false)
            .type(String.class)
            .action(Arguments.store())
            .help("path to admin client configs");

        // bootstrap-servers and topic are the only required options, so argparse4j rejects a
        // command line missing either before runFromNamespace runs.
        parser
            .addArgument(RecoveryUtils.makeArgument("bootstrap-servers"))
            .dest("bootstrap-servers")
            .required(true)
            .type(String.class)
            .metavar("HOST1:PORT1[,HOST2:PORT2[...]]")
            .action(Arguments.store())
            .help("Comma-separated list of broker urls (host:port) to connect to. This is required for all commands.");

        parser
            .addArgument(RecoveryUtils.makeArgument(TOPIC))
            .dest(TOPIC)
            .required(true)
            .type(String.class)
            .action(Arguments.store())
            .help(TOPIC_DOC);

        parser
            .addArgument(RecoveryUtils.makeArgument(PARTITIONS))
            .dest(PARTITIONS)
            .required(false)
            .type(String.class)
            .action(Arguments.store())
            .help(PARTITIONS_DOC);

        parser
            .addArgument(RecoveryUtils.makeArgument("rest-server-port-override"))
            .dest("rest-server-port-override")
            .type(Integer.class)
            .action(Arguments.store())
            .setDefault(TierToolsUtils.DEFAULT_REST_SERVER_PORT_OVERRIDE)
            .help(TierToolsUtils.REST_SERVER_PORT_OVERRIDE_DOC);

        parser
            .addArgument(RecoveryUtils.makeArgument(BROKER_HOSTS_OVERRIDE))
            .dest(BROKER_HOSTS_OVERRIDE)
            .required(false)
            .type(String.class)
            .action(Arguments.store())
            .help(BROKER_HOSTS_OVERRIDE_DOC);

        // Choices restrict the value to table or json at parse time, and the default selects table
        // output when the flag is absent.
        parser
            .addArgument(RecoveryUtils.makeArgument(FORMAT))
            .dest(FORMAT)
            .required(false)
            .type(String.class)
            .action(Arguments.store())
            .choices(FORMAT_TABLE, FORMAT_JSON)
            .setDefault(FORMAT_TABLE)
            .help(FORMAT_DOC);

        return parser;
    }
}
