/*
 * Runs the DescribeLogOffsets tool against a single-node broker started once per class from
 * config/broker.properties, with the listeners, quorum voter, log dir and REST port replaced by
 * free loopback ports. Before the tests, it creates a topic with one partition per entry of
 * RECORDS and produces that many records to each, so the expected offsets are known: partition 0
 * ends at 3 and partition 1 at 5. run() invokes the tool's main with stdout captured and an exit
 * procedure that records the code instead of exiting; tableRows parses the text table.
 */
package kafka.tier.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.rest.DescribeLogOffsetsHandler;
import io.confluent.rest.DescribeLogOffsetsResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import kafka.server.BrokerMain;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.common.utils.internals.Exit;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DescribeLogOffsets tool against a broker started by BrokerMain from the shipped sample config (on free ports).
 */
public class DescribeLogOffsetsTest {
    private static final String TOPIC = "offsets";
    /**
     * Records per partition; the array length is also the topic's partition count.
     */
    private static final int[] RECORDS = {3, 5};

    private static Path dir;
    private static BrokerMain broker;
    private static String bootstrap;
    private static int restPort;
    /**
     * Set by the exit procedure; it stays null if main never calls exit.
     */
    private Integer exitCode;

    @BeforeClass
    public static void startBroker() throws Exception {
        dir = Files.createTempDirectory("describe-log-offsets");
        // freePort closes its socket before returning, so the broker can bind the port.
        int kafkaPort = freePort();
        int controllerPort = freePort();
        restPort = freePort();
        bootstrap = "127.0.0.1:" + kafkaPort;
        // This path is relative, so it is resolved against the working directory.
        Properties props = Utils.loadProps("config/broker.properties");
        props.put("listeners", "PLAINTEXT://" + bootstrap + ",CONTROLLER://127.0.0.1:" + controllerPort);
        // A single voter with node ID 1, which is the broker ID the rows are expected to show.
        props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        props.put("log.dirs", dir.resolve("logs").toString());
        // The REST port the tests pass to the tool through --rest-server-port-override.
        props.put(BrokerMain.RestPortProp(), Integer.toString(restPort));
        Path config = dir.resolve("broker.properties");
        try (OutputStream out = new FileOutputStream(config.toFile())) {
            props.store(out, null);
        }
        broker = new BrokerMain(config.toString());
        broker.startup();

        Properties client = new Properties();
        client.put("bootstrap.servers", bootstrap);
        try (Admin admin = Admin.create(client)) {
            admin.createTopics(List.of(new NewTopic(TOPIC, RECORDS.length, (short) 1))).all().get();
        }
        try (KafkaProducer<String, String> producer =
                 new KafkaProducer<>(client, new StringSerializer(), new StringSerializer())) {
            for (int partition = 0; partition < RECORDS.length; partition++) {
                for (int i = 0; i < RECORDS[partition]; i++) {
                    // Waiting on each send makes all records written before any test starts. With
                    // a null key and an explicit partition, the counts per partition are exact.
                    producer.send(new ProducerRecord<>(TOPIC, partition, null, "record-" + i)).get();
                }
            }
        }
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        if (broker != null) {
            broker.shutdown();
            // Waits for both the broker and the controller before the log directory is deleted.
            broker.broker().awaitShutdown();
            broker.controller().awaitShutdown();
        }
        Utils.delete(dir.toFile());
    }

    @After
    public void resetExit() {
        // Restored after each test because run() replaces the exit procedure.
        Exit.resetExitProcedure();
    }

    @Test
    public void printsOneRowPerReplicaWithTheProducedOffsets() throws Exception {
        List<String[]> rows = tableRows(run("--rest-server-port-override", Integer.toString(restPort)));
        // Each partition has one replica, so there is one row per partition.
        assertEquals(RECORDS.length, rows.size());
        for (int partition = 0; partition < RECORDS.length; partition++) {
            String[] row = rows.get(partition);
            String records = Integer.toString(RECORDS[partition]);
            // PARTITION BROKER LEADER LEADER_EPOCH LOG_START LOCAL_START LOG_END LAST_STABLE RECOVERY HWM TIER_START
            // TIER_END, and an empty ERROR.
            assertEquals(12, row.length);
            // Expected values by column: partition, broker 1, leader Y, epoch 0, log start 0,
            // local start 0, then log end and last stable both equal the record count (3 or 5).
            assertEquals(List.of(Integer.toString(partition), "1", "Y", "0", "0", "0", records, records),
                Arrays.asList(row).subList(0, 8));
            // Index 8 (recovery) is not checked; the high watermark at index 9 equals the record
            // count.
            assertEquals(records, row[9]);
            // Nothing is tiered, so tier start and tier end print as "-".
            assertEquals(List.of("-", "-"), Arrays.asList(row).subList(10, 12));
        }
        assertEquals(Integer.valueOf(0), exitCode);
    }

    @Test
    public void jsonFormatParsesBack() throws Exception {
        JsonNode out = DescribeLogOffsetsHandler.OBJECT_MAPPER.readTree(
            run("--rest-server-port-override", Integer.toString(restPort), "--format", "json"));
        assertEquals(TOPIC, out.get("topic").asText());
        assertEquals(RECORDS.length, out.get("rows").size());
        for (JsonNode row : out.get("rows")) {
            long records = RECORDS[row.get("partition").asInt()];
            // In JSON, log end and high watermark equal the record count, and a successful row's
            // error is JSON null.
            assertEquals(records, row.get("logEndOffset").asLong());
            assertEquals(records, row.get("highWatermark").asLong());
            assertEquals(0, row.get("logStartOffset").asLong());
            assertTrue(row.get("error").isNull());
        }
    }

    @Test
    public void unhostedPartitionGivesNotHostedRow() throws Exception {
        try (AdminClient admin = TierToolsUtils.getAdminClient(null, bootstrap);
             DescribeLogOffsetsOrchestrator orchestrator = new DescribeLogOffsetsOrchestrator(admin, restPort)) {
            DescribeLogOffsetsResponse response =
                orchestrator.describeOnBroker("http://127.0.0.1:" + restPort, TOPIC, List.of(0, 99));
            assertEquals(1, response.brokerId());
            assertNull(response.replicas().get(0).error());
            DescribeLogOffsetsResponse.PartitionOffsets row = response.replicas().get(1);
            assertEquals(99, row.partition());
            assertEquals("not hosted", row.error());
            assertNull(row.logEndOffset());
        }
    }

    @Test
    public void unreachableBrokerGivesErrorRowsAndExitsZero() throws Exception {
        // A fresh free port has no listener, so every REST call fails while the partition list
        // still comes from the bootstrap broker.
        List<String[]> rows = tableRows(run("--rest-server-port-override", Integer.toString(freePort())));
        assertEquals(RECORDS.length, rows.size());
        for (String[] row : rows) {
            // Every cell after the partition, except broker 1, is "-". The error cell at index 12
            // starts with the exception's simple class name, and the tool still exits with code 0.
            assertEquals(List.of("1", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-"),
                Arrays.asList(row).subList(1, 12));
            assertTrue(String.join(" ", row), row[12].startsWith("HttpHostConnectException"));
        }
        assertEquals(Integer.valueOf(0), exitCode);
    }

    @Test
    public void badPartitionsAreRejected() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> run("--partitions", "0,x"));
        // The error message quotes the token that failed to parse.
        assertTrue(e.getMessage(), e.getMessage().contains("'x'"));
    }

    /**
     * Runs the tool's main on the test topic and returns what it printed.
     */
    private String run(String... extraArgs) throws Exception {
        List<String> args = new ArrayList<>(List.of("--bootstrap-servers", bootstrap, "--topic", TOPIC));
        args.addAll(Arrays.asList(extraArgs));
        // Records the exit code instead of terminating the test JVM.
        Exit.setExitProcedure((code, message) -> exitCode = code);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures everything main prints; the finally block restores the real stdout even if main
        // throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            DescribeLogOffsets.main(args.toArray(new String[0]));
        } finally {
            System.setOut(stdout);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The table's data rows, split into cells; checks the topic line and the header.
     */
    private static List<String[]> tableRows(String table) {
        String[] lines = table.split("\n");
        assertEquals("Topic: " + TOPIC, lines[0]);
        assertTrue(lines[1], lines[1].startsWith("PARTITION  BROKER  LEADER"));
        List<String[]> rows = new ArrayList<>();
        for (int i = 2; i < lines.length; i++) {
            if (!lines[i].isBlank()) {
                // Splitting on two or more spaces keeps a cell that contains single spaces, such
                // as an error message, in one piece.
                rows.add(lines[i].trim().split("\\s{2,}"));
            }
        }
        return rows;
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS choose a free loopback port, which is free again once the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
