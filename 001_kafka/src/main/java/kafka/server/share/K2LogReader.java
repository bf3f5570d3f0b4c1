/*
 * Serves log reads by turning a set of partitions into one K2 fetch request and turning the
 * per-partition responses back into LogReadResult entries. readAsync looks up each partition's
 * storage class, builds a FetchPartition with its offset and byte limit, and sends them all in a
 * single call whose future is converted with the supplied executor. Successful responses go
 * through convertToLogReadResults. Any failure, whether thrown while building the request or
 * raised anywhere in the future chain, is mapped by buildErrorResults to the same error for every
 * requested partition.
 */
package kafka.server.share;

import io.confluent.conflux.concurrent.CxCompletableFutureUtil;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.IsolationLevel;
import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchRequestData.FetchPartition;
import org.apache.kafka.common.message.FetchResponseData.PartitionData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.internal.MemoryRecords;
import org.apache.kafka.common.record.internal.Records;
import org.apache.kafka.common.requests.NoOpK2RequestContext;
import org.apache.kafka.server.share.LogReader;
import org.apache.kafka.server.storage.log.FetchIsolation;
import org.apache.kafka.server.storage.log.FetchParams;
import org.apache.kafka.storage.internals.log.FetchDataInfo;
import org.apache.kafka.storage.internals.log.LogOffsetMetadata;
import org.apache.kafka.storage.internals.log.LogReadResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the LogReader interface that uses the K2 RequestHandler to fetch records from the log.
 * It utilizes the {@link K2RequestHandler} to fetch records from the storage layer.
 * <p>
 * This implementation uses a provided executor for communication
 */
public class K2LogReader implements LogReader {

    private static final Logger log = LoggerFactory.getLogger(K2LogReader.class);

    private final K2RequestHandler k2RequestHandler;
    /**
     * Supplies the storage class that every partition request must carry; an empty result for any
     * one partition makes readAsync fail the whole batch.
     */
    private final Function<TopicIdPartition, Optional<StorageClass>> storageClassMapper;
    /**
     * Passed along whenever a K2 result future is converted to a CompletableFuture.
     */
    private final Executor executor;

    /**
     * Constructor for K2LogReader
     *
     * @param k2RequestHandler   the K2 request handler used for requests
     * @param storageClassMapper function to map from TopicIdPartition to StorageClass
     * @param executor           executor for async operations
     */
    public K2LogReader(K2RequestHandler k2RequestHandler,
                       Function<TopicIdPartition, Optional<StorageClass>> storageClassMapper,
                       Executor executor) {
        this.k2RequestHandler = k2RequestHandler;
        this.storageClassMapper = storageClassMapper;
        this.executor = executor;
    }

    /**
     * Read records from the specified log based on the provided fetch parameters.
     */
    @Override
    public CompletableFuture<LinkedHashMap<TopicIdPartition, LogReadResult>> readAsync(
            FetchParams fetchParams,
            Set<TopicIdPartition> partitionsToFetch,
            Map<TopicIdPartition, Long> topicPartitionFetchOffsets,
            Map<TopicIdPartition, Integer> partitionMaxBytes,
            boolean readFromRemote) {

        // An empty request set yields an already completed empty map without contacting K2.
        if (partitionsToFetch.isEmpty()) {
            return CompletableFuture.completedFuture(new LinkedHashMap<>());
        }

        // Everything from building to sending is inside the try, so a missing storage class, or a
        // maxWaitMs above Integer.MAX_VALUE rejected by Math.toIntExact with ArithmeticException,
        // becomes an error result for every partition and not just the offending one.
        try {
            // Build PartitionRequest list for each partition
            List<PartitionRequest<FetchPartition>> partitionFetchInfos = new ArrayList<>();
            for (TopicIdPartition topicIdPartition : partitionsToFetch) {
                StorageClass storageClass = storageClassMapper.apply(topicIdPartition)
                        .orElseThrow(() -> new IllegalArgumentException("No storage class found for topic partition: " + topicIdPartition));

                // A partition with no recorded fetch offset is fetched from offset 0;
                // convertToLogReadResults applies the same default when building offset metadata.
                Long fetchOffsetValue = topicPartitionFetchOffsets.get(topicIdPartition);
                // The byte limit falls back to the request-wide fetchParams.maxBytes, so with
                // maxBytes 1048576 and no per-partition entry, that partition may return up to
                // 1048576 bytes.
                FetchPartition fetchPartition = new FetchPartition()
                        .setPartition(topicIdPartition.partition())
                        .setFetchOffset(fetchOffsetValue != null ? fetchOffsetValue : 0L)
                        .setPartitionMaxBytes(partitionMaxBytes.getOrDefault(topicIdPartition, fetchParams.maxBytes));

                // All partitions share one FetchRequestData whose isolation is READ_COMMITTED only
                // for TXN_COMMITTED and READ_UNCOMMITTED for any other isolation.
                partitionFetchInfos.add(new PartitionRequest<>(topicIdPartition, storageClass, fetchPartition));
            }

            // No-op request context for internal requests
            NoOpK2RequestContext k2Context = new NoOpK2RequestContext();

            // Send the fetch request
            return CxCompletableFutureUtil.toCompletableFuture(
                            k2RequestHandler.fetch(
                                    k2Context,
                                    new FetchRequestData()
                                            .setMinBytes(fetchParams.minBytes)
                                            .setMaxBytes(fetchParams.maxBytes)
                                            .setMaxWaitMs(Math.toIntExact(fetchParams.maxWaitMs))
                                            .setIsolationLevel(fetchParams.isolation == FetchIsolation.TXN_COMMITTED
                                                    ? IsolationLevel.READ_COMMITTED.id() : IsolationLevel.READ_UNCOMMITTED.id()),
                                    partitionFetchInfos,
                                    false,
                                    false),
                            executor)
                    // convert response
                    .thenApply(fetchResults -> convertToLogReadResults(fetchResults, partitionsToFetch, topicPartitionFetchOffsets))
                    .exceptionally(ex -> {
                        // Because exceptionally sits after thenApply, this runs both for a failed
                        // fetch and for an exception thrown while converting the responses.
                        log.error("Error while fetching records for partitions: {}", partitionsToFetch, ex);
                        // The throwable may be a CompletionException wrapping the original
                        // failure, and every requested partition receives the same error code.
                        return buildErrorResults(partitionsToFetch, ex);
                    });
        } catch (Exception e) {
            // Best-effort: convert fast failures to per-partition errors
            log.error("Error while building fetch request for partitions: {}", partitionsToFetch, e);
            // The returned future completes normally, so callers receive per-partition error codes
            // here instead of a failed future.
            return CompletableFuture.completedFuture(buildErrorResults(partitionsToFetch, e));
        }
    }

    /**
     * Convert K2 PartitionResponses to LinkedHashMap of LogReadResults keyed by TopicIdPartition.
     */
    private LinkedHashMap<TopicIdPartition, LogReadResult> convertToLogReadResults(
            List<PartitionResponse<PartitionData>> fetchResults,
            Set<TopicIdPartition> partitionsToFetch,
            Map<TopicIdPartition, Long> topicPartitionFetchOffsets) {

        // Insertion order follows fetchResults, not partitionsToFetch, and a requested partition
        // that K2 does not answer is simply absent from the map.
        LinkedHashMap<TopicIdPartition, LogReadResult> responseData = new LinkedHashMap<>();

        for (PartitionResponse<PartitionData> resp : fetchResults) {
            TopicIdPartition tp = resp.topicIdPartition();
            // Responses for partitions that were not requested are dropped.
            if (!partitionsToFetch.contains(tp)) {
                continue;
            }
            PartitionData k2Response = resp.response();
            // A non-NONE error code becomes an error-only result for that partition, while the
            // other partitions in the batch are still converted.
            if (k2Response.errorCode() != Errors.NONE.code()) {
                log.error("Error while fetching messages for topic-partition: {} with errorCode={}", tp, Errors.forCode(k2Response.errorCode()));
                responseData.put(tp, new LogReadResult(Errors.forCode(k2Response.errorCode())));
                continue;
            }

            Long fetchOffsetValue = topicPartitionFetchOffsets.get(tp);
            long fetchOffset = fetchOffsetValue != null ? fetchOffsetValue : 0L;

            // A null records value is tolerated below by substituting MemoryRecords.EMPTY.
            Records records = (Records) k2Response.records();
            // The guard avoids computing sizeInBytes when trace logging is off.
            if (log.isTraceEnabled()) {
                log.trace("Fetched messages for topic partition: {} with fetch offset: {} of records size: {}. " +
                                "Partition is at high watermark: {} and last stable offset: {}",
                        tp, fetchOffset, records != null ? records.sizeInBytes() : 0,
                        k2Response.highWatermark(),
                        k2Response.lastStableOffset());
            }

            // The offset metadata carries the requested fetch offset rather than the offset of the
            // first returned batch, and a null aborted-transaction list becomes Optional.empty().
            FetchDataInfo fetchDataInfo = new FetchDataInfo(
                    new LogOffsetMetadata(fetchOffset),
                    records != null ? records : MemoryRecords.EMPTY,
                    false,
                    Optional.ofNullable(k2Response.abortedTransactions()));

            // The high watermark and log start offset are each passed in two positions, with an
            // empty Optional and -1 filling the remaining fields; the last stable offset is always
            // present and the error is NONE.
            LogReadResult logReadResult = new LogReadResult(fetchDataInfo,
                    Optional.empty(),
                    k2Response.highWatermark(),
                    k2Response.logStartOffset(),
                    k2Response.highWatermark(),
                    k2Response.logStartOffset(),
                    -1,
                    OptionalLong.of(k2Response.lastStableOffset()),
                    Errors.NONE);

            responseData.put(tp, logReadResult);
        }

        return responseData;
    }

    /**
     * Build a map of per-partition error results.
     *
     * @param partitionsToFetch the partitions that were being fetched
     * @param throwable         the error that occurred
     * @return the error results
     */
    private LinkedHashMap<TopicIdPartition, LogReadResult> buildErrorResults(Set<TopicIdPartition> partitionsToFetch,
                                                                                     Throwable throwable) {
        // Every partition maps to the error derived from the one throwable; the merge function is
        // never hit because a Set has no duplicates, and LinkedHashMap keeps the set's iteration
        // order.
        return partitionsToFetch.stream().collect(Collectors.toMap(
                tp -> tp,
                tp -> new LogReadResult(Errors.forException(throwable)),
                (a, b) -> a,
                LinkedHashMap::new));
    }

}
