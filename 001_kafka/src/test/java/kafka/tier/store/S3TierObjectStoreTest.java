/*
 * Tests the S3 tier object store end to end against a local S3Mock process. The process is started
 * once for the class, and the tests share it through static fields. startServer picks a free
 * loopback port, launches the server jar with a temporary data root and the test bucket, and polls
 * the port until it accepts connections. sdkV1Path and sdkV2Path run the same upload, list, read,
 * delete and checksum sequence through exerciseStore; they differ only in the s3V2Enabled flag
 * that config sets. Name-ascending order runs stoppedServerGivesRetriableFailures after both path
 * tests, because it kills the shared server.
 */
package kafka.tier.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import io.confluent.kafka.storage.checksum.ChecksumInfo;
import io.confluent.kafka.storage.checksum.E2EChecksumProtectedObjectType;
import io.confluent.kafka.storage.checksum.E2EChecksumStore;
import io.confluent.kafka.storage.checksum.E2EChecksumUtils;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.store.OpaqueData;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.TierSegmentUpload;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import kafka.tier.exceptions.E2EChecksumInvalidException;
import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.exceptions.TierObjectStoreRetriableException;

import org.apache.kafka.common.utils.Time;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;


/**
 * S3TierObjectStore on both SDK paths against S3Mock, an S3-compatible server from Maven Central
 * that the tests run in a JVM of their own on 127.0.0.1. The last test stops the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class S3TierObjectStoreTest {
    /**
     * S3Mock creates this bucket at startup through initialBuckets, and every config built here
     * points at it.
     */
    private static final String BUCKET = "tier-bucket";
    /**
     * All metadata in the class uses this partition; its topic ID is random on each run.
     */
    private static final TopicIdPartition PARTITION = new TopicIdPartition("orders", UUID.randomUUID(), 3);
    private static final Random RANDOM = new Random();

    /**
     * Holds the credentials file, the S3Mock data root, its log and the files written for upload;
     * stopServer deletes the whole tree.
     */
    private static Path dir;
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // These two properties are set under the names used by each SDK generation, so neither
        // path tries the EC2 instance metadata service.
        System.setProperty("aws.disableEc2Metadata", "true");
        System.setProperty("com.amazonaws.sdk.disableEc2Metadata", "true");
        dir = Files.createTempDirectory("s3-tier-store-test");
        // The config's s3CredFilePath points here; the keys are dummy test values.
        Files.writeString(dir.resolve("credentials.properties"), "accessKey=test\nsecretKey=test\n");
        // Binding port 0 lets the OS choose a free loopback port; the socket is closed again so
        // the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The jar is resolved against the basedir system property, or against the working
        // directory if that property is unset.
        File jar = new File(System.getProperty("basedir", "."), "target/s3mock/s3mock.jar");
        // The server runs on the same java binary as the test JVM, over plain HTTP on loopback,
        // with stdout and stderr merged into s3mock.log.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx256m",
            "-jar", jar.getAbsolutePath(), "--server.ssl.enabled=false", "--server.address=127.0.0.1",
            "--server.port=" + port, "--com.adobe.testing.s3mock.httpPort=0",
            "--com.adobe.testing.s3mock.store.root=" + dir.resolve("data"),
            "--com.adobe.testing.s3mock.store.initialBuckets=" + BUCKET)
            .redirectErrorStream(true).redirectOutput(dir.resolve("s3mock.log").toFile()).start();
        // Polls every 200 ms for up to 90 seconds. If the process dies first, it fails at once and
        // the exception message includes the log.
        long deadline = System.currentTimeMillis() + 90_000;
        while (!accepts(port)) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("S3Mock did not start: " + Files.readString(dir.resolve("s3mock.log")));
            }
            Thread.sleep(200);
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // server stays null when startServer failed before the launch.
        if (server != null) {
            // Asks for normal termination first and forces it only if the process is still alive
            // after 30 seconds.
            server.destroy();
            if (!server.waitFor(30, TimeUnit.SECONDS)) {
                server.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
            }
        }
        // Reverse order visits children before their parents, because File.delete cannot remove a
        // directory that is not empty.
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void sdkV1Path() throws Exception {
        exerciseStore(false);
    }

    @Test
    public void sdkV2Path() throws Exception {
        exerciseStore(true);
    }

    @Test
    public void stoppedServerGivesRetriableFailures() throws Exception {
        // Both stores are built while the server is still up, so only the later listObject calls
        // meet the stopped server.
        try (S3TierObjectStore v1 = new S3TierObjectStore(config("gone", false), Optional.empty(), Time.SYSTEM, null);
             S3TierObjectStore v2 = new S3TierObjectStore(config("gone", true), Optional.empty(), Time.SYSTEM, null)) {
            // Stops the shared server for good; this is why the test must sort last among the
            // class's methods.
            server.destroy();
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertThrows(TierObjectStoreRetriableException.class, () -> v1.listObject("gone", false));
            assertThrows(TierObjectStoreRetriableException.class, () -> v2.listObject("gone", false));
        }
    }

    /**
     * A segment as one object per part and as one combined object: put, list, ranged reads, delete.
     * Then a missing snapshot, and an upload whose recorded checksum the file no longer matches.
     */
    private static void exerciseStore(boolean v2) throws Exception {
        // The per-path prefix keeps the two runs' keys apart, so each listing sees only its own
        // objects.
        String prefix = v2 ? "sdk-v2" : "sdk-v1";
        byte[] segmentBytes = randomBytes(4096);
        byte[] offsetIndexBytes = randomBytes(64);
        byte[] timestampIndexBytes = randomBytes(48);
        File segment = write(prefix + "-segment", segmentBytes);
        File offsetIdx = write(prefix + "-offset", offsetIndexBytes);
        File timestampIdx = write(prefix + "-timestamp", timestampIndexBytes);
        ByteBuffer epochState = ByteBuffer.wrap(randomBytes(16));
        // The timestamp index is not among the protected types, so only the segment's checksum is
        // recorded below.
        E2EChecksumStore checksums = new E2EChecksumStore(EnumSet.of(E2EChecksumProtectedObjectType.SEGMENT,
            E2EChecksumProtectedObjectType.OFFSET_INDEX, E2EChecksumProtectedObjectType.SEGMENT_WITH_METADATA));
        // Records the CRC32C of the real segment bytes under the file's absolute path, so the
        // first uploads carry a checksum that matches.
        checksums.store().put(segment.getAbsolutePath(),
            new ChecksumInfo(E2EChecksumUtils.compute32BitBase64Crc32c(ByteBuffer.wrap(segmentBytes))));

        try (S3TierObjectStore store = new S3TierObjectStore(config(prefix, v2), Optional.of(checksums), Time.SYSTEM, null)) {
            assertEquals(BucketHealthResult.HEALTHY, store.checkBucketHealth());

            // An empty layout means a per-part upload: each file becomes its own object, plus an
            // epoch-state object because epochState is present.
            ObjectMetadata perPart = metadata(Map.of());
            store.putSegment(new TierSegmentUpload<>(perPart, segment, offsetIdx, timestampIdx, Optional.empty(),
                Optional.empty(), Optional.of(epochState)));
            // LinkedHashMap keeps insertion order, so the combined object lists segment (4096),
            // offset index (64) and timestamp index (48), matching the file lengths.
            Map<FragmentType, Long> layout = new LinkedHashMap<>();
            layout.put(FragmentType.SEGMENT, 4096L);
            layout.put(FragmentType.OFFSET_INDEX, 64L);
            layout.put(FragmentType.TIMESTAMP_INDEX, 48L);
            ObjectMetadata combined = metadata(layout);
            store.putSegment(new TierSegmentUpload<>(combined, segment, offsetIdx, timestampIdx, Optional.empty(),
                Optional.empty(), Optional.empty()));

            // Five keys are expected: four per-part objects and the single combined object. The
            // combined upload passed no epoch state, so it adds no epoch-state key.
            Set<String> keys = Set.of(TierObjectStoreUtils.keyPath(prefix, perPart, ObjectType.SEGMENT), TierObjectStoreUtils.keyPath(prefix, perPart, ObjectType.OFFSET_INDEX),
                TierObjectStoreUtils.keyPath(prefix, perPart, ObjectType.TIMESTAMP_INDEX), TierObjectStoreUtils.keyPath(prefix, perPart, ObjectType.EPOCH_STATE),
                TierObjectStoreUtils.keyPath(prefix, combined, ObjectType.SEGMENT_WITH_METADATA));
            assertEquals(keys, store.listObject(prefix, false).keySet());
            // The combined object's size is the sum of its parts: 4096 + 64 + 48 = 4208.
            assertEquals(4096 + 64 + 48, store.objectExists(combined, ObjectType.SEGMENT_WITH_METADATA).size);
            // copyOfRange(100, 200) yields 100 bytes, so the assertion requires the end offset 200
            // to be exclusive.
            assertArrayEquals(Arrays.copyOfRange(segmentBytes, 100, 200),
                read(store.getObjectStoreFragment(perPart, FragmentType.SEGMENT, 100L, 200L, null)));
            // A null end offset reads to the end of the fragment: 4000..4096 gives 96 bytes,
            // stopping before the offset-index bytes in the combined object.
            assertArrayEquals(Arrays.copyOfRange(segmentBytes, 4000, 4096),
                read(store.getObjectStoreFragment(combined, FragmentType.SEGMENT, 4000L, null, null)));
            assertArrayEquals(offsetIndexBytes, read(store.getObjectStoreFragment(combined, FragmentType.OFFSET_INDEX)));
            assertArrayEquals(timestampIndexBytes, read(store.getObjectStoreFragment(combined, FragmentType.TIMESTAMP_INDEX)));

            // After both deletes the prefix must list as empty, including the epoch-state object
            // of the per-part upload.
            store.deleteSegment(perPart);
            store.deleteSegment(combined);
            assertEquals(Set.of(), store.listObject(prefix, false).keySet());

            // No producer-state snapshot was ever uploaded, so this read must fail as fatal rather
            // than retriable.
            assertThrows(TierObjectStoreFatalException.class,
                () -> store.getSnapshot(perPart, FragmentType.PRODUCER_STATE, 16));

            // Replaces the recorded checksum with the CRC32C of other random bytes, so it no
            // longer matches the file on disk.
            checksums.store().put(segment.getAbsolutePath(),
                new ChecksumInfo(E2EChecksumUtils.compute32BitBase64Crc32c(ByteBuffer.wrap(randomBytes(4096)))));
            ObjectMetadata refused = metadata(Map.of());
            RuntimeException refusal = assertThrows(RuntimeException.class, () -> store.putSegment(new TierSegmentUpload<>(
                refused, segment, offsetIdx, timestampIdx, Optional.empty(), Optional.empty(), Optional.empty())));
            // S3 answers BadDigest, which the store checks against the file (E2EChecksumInvalidException here);
            // S3Mock answers 400 BadRequest, which the store reports as retriable.
            assertTrue(refusal.toString(), refusal instanceof TierObjectStoreRetriableException
                || refusal instanceof E2EChecksumInvalidException);
            // The refused upload must leave no segment object behind.
            assertFalse(store.objectExists(refused, ObjectType.SEGMENT).exist);
        }
    }

    /**
     * Points either SDK at the mock with path-style addressing (the bucket goes in the URL path,
     * not the host name) and uses the credentials file.
     */
    private static S3TierObjectStoreConfig config(String prefix, boolean v2) {
        S3TierObjectStoreConfig config =
            new S3TierObjectStoreConfig(Optional.of("cluster"), Optional.of(1), BUCKET, prefix, "us-west-2");
        config.s3EndpointOverride = Optional.of("http://127.0.0.1:" + port);
        config.s3ForcePathStyleAccess = true;
        config.s3CredFilePath = Optional.of(dir.resolve("credentials.properties").toString());
        config.s3V2Enabled = v2;
        return config;
    }

    private static ObjectMetadata metadata(Map<FragmentType, Long> combinedLayout) {
        // Each call draws a fresh object ID, so no two uploads share keys.
        return new ObjectMetadata(PARTITION, UUID.randomUUID(), false, false, true, OpaqueData.ZEROED, combinedLayout);
    }

    private static byte[] read(TierObjectStoreResponse response) throws IOException {
        // Closes the response even when reading fails.
        try (response) {
            return response.getInputStream().readAllBytes();
        }
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static File write(String name, byte[] bytes) throws IOException {
        return Files.write(dir.resolve(name), bytes).toFile();
    }

    private static boolean accepts(int port) {
        // A successful TCP connect is treated as a sign that the server is ready.
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
