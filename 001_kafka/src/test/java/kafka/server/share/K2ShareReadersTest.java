/*
 * Reads through K2LogReader and K2PartitionMetadataProvider against an in-memory K2 service.
 * Partition orders-0 holds three records, at offsets 0, 1 and 2 with timestamps 1000, 2000 and
 * 3000. Partition 7 of the same topic does not exist. The DIRECT executor runs callbacks on the
 * caller's thread. STANDARD gives every partition a storage class, and one case swaps it to leave
 * p0 without one. A handler whose futures never complete shows that offset lookups time out to
 * OffsetNotAvailableException.
 */
package kafka.server.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.conflux.concurrent.CxFuture;
import io.confluent.k2.kafka.InMemoryK2Service;
import io.confluent.k2.kafka.K2RequestContext;
import io.confluent.k2.kafka.K2RequestHandler;
import io.confluent.k2.kafka.PartitionRequest;
import io.confluent.k2.kafka.PartitionResponse;
import io.confluent.kafka.common.StorageClass;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.apache.kafka.common.IsolationLevel;
import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.errors.OffsetNotAvailableException;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchRequestData.FetchPartition;
import org.apache.kafka.common.message.FetchResponseData.PartitionData;
import org.apache.kafka.common.message.ListOffsetsResponseData.ListOffsetsPartitionResponse;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.internal.Record;
import org.apache.kafka.common.record.internal.SimpleRecord;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.storage.log.FetchIsolation;
import org.apache.kafka.server.storage.log.FetchParams;
import org.apache.kafka.storage.internals.log.LogReadResult;
import org.junit.Test;

public class K2ShareReadersTest {
    /**
     * Runs each task on the calling thread.
     */
    private static final Executor DIRECT = Runnable::run;
    private static final Function<TopicIdPartition, Optional<StorageClass>> STANDARD =
        tp -> Optional.of(new StorageClass("standard"));

    private final InMemoryK2Service k2 = new InMemoryK2Service();
    private final TopicIdPartition p0 = new TopicIdPartition(k2.createTopic("orders", 1), 0, "orders");
    /**
     * createTopic("orders", 1) makes only partition 0, so partition 7 is unknown.
     */
    private final TopicIdPartition missing = new TopicIdPartition(p0.topicId(), 7, "orders");

    public K2ShareReadersTest() {
        // Two appends: the first takes offsets 0 and 1, the second offset 2, leaving the log end
        // at 3.
        k2.append(p0, new SimpleRecord(1000L, null, "a".getBytes()), new SimpleRecord(2000L, null, "b".getBytes()));
        k2.append(p0, new SimpleRecord(3000L, null, "c".getBytes()));
    }

    @Test
    public void testLogReaderReturnsRecordsAndOffsetsPerPartitionAndErrorResults() throws Exception {
        K2LogReader reader = new K2LogReader(k2, STANDARD, DIRECT);
        // TXN_COMMITTED isolation is why the last stable offset is checked below.
        FetchParams params = new FetchParams(-1, -1, 0, 1, 1 << 20, FetchIsolation.TXN_COMMITTED, Optional.empty());
        LinkedHashMap<TopicIdPartition, LogReadResult> results =
            reader.readAsync(params, Set.of(p0, missing), Map.of(p0, 2L), Map.of(), false).get();

        LogReadResult read = results.get(p0);
        assertEquals(Errors.NONE, read.error());
        // High watermark 3 is the offset after the last of the three records.
        assertEquals(3L, read.highWatermark());
        assertEquals(OptionalLong.of(3L), read.lastStableOffset());
        assertEquals(0L, read.leaderLogStartOffset());
        List<String> values = new ArrayList<>();
        for (Record record : read.info().records.records()) {
            values.add(record.offset() + ":" + new String(Utils.toArray(record.value())));
        }
        // Starting at offset 2 leaves only record c.
        assertEquals(List.of("2:c"), values);
        assertEquals(Errors.UNKNOWN_TOPIC_OR_PARTITION, results.get(missing).error());

        // A partition without a storage class fails the whole batch, each partition with the error.
        K2LogReader unmapped = new K2LogReader(k2, tp -> tp.equals(p0) ? Optional.empty() : STANDARD.apply(tp), DIRECT);
        results = unmapped.readAsync(params, Set.of(p0, missing), Map.of(), Map.of(), false).get();
        assertEquals(Errors.UNKNOWN_SERVER_ERROR, results.get(p0).error());
        assertEquals(Errors.UNKNOWN_SERVER_ERROR, results.get(missing).error());
    }

    @Test
    public void testMetadataProviderReturnsOffsetsAndTimesOutToOffsetNotAvailable() throws Exception {
        K2PartitionMetadataProvider provider = new K2PartitionMetadataProvider(k2, STANDARD, DIRECT);
        // Earliest is 0; latest is 3, the next offset; timestamp 1500 maps to offset 1, the first
        // record with a timestamp of at least 1500, namely 2000.
        assertEquals(0L, (long) provider.offsetForEarliestTimestamp(p0, 0).get());
        assertEquals(3L, (long) provider.offsetForLatestTimestamp(p0, 0).get());
        assertEquals(1L, (long) provider.offsetForTimestamp(p0, 1500L, 0).get());
        assertOffsetNotAvailable(provider, missing);

        // Both calls return futures that nobody completes.
        K2RequestHandler silent = new K2RequestHandler() {
            @Override
            public CxFuture<List<PartitionResponse<PartitionData>>> fetch(
                    K2RequestContext context, FetchRequestData request,
                    List<PartitionRequest<FetchPartition>> partitions,
                    boolean fromFollower, boolean makeNonTransactional) {
                return new CxFuture<>();
            }

            @Override
            public CxFuture<List<PartitionResponse<ListOffsetsPartitionResponse>>> listOffsets(
                    List<PartitionRequest<Long>> requests, IsolationLevel isolationLevel) {
                return new CxFuture<>();
            }
        };
        long start = System.nanoTime();
        assertOffsetNotAvailable(new K2PartitionMetadataProvider(silent, STANDARD, DIRECT), p0);
        // At least 4.9 seconds passed, so the provider waited out its timeout before failing.
        assertTrue(System.nanoTime() - start >= 4_900_000_000L);
    }

    private static void assertOffsetNotAvailable(K2PartitionMetadataProvider provider, TopicIdPartition tp) {
        // get wraps the failure, so the cause is checked.
        ExecutionException e = assertThrows(ExecutionException.class, () -> provider.offsetForLatestTimestamp(tp, 0).get());
        assertTrue(e.getCause() instanceof OffsetNotAvailableException);
    }
}
