/*
 * Answers offset lookups (earliest, latest, or at a given timestamp) by sending a single-partition
 * listOffsets request through K2 and returning the offset from its response. All three offset
 * methods funnel into getOffsetForTimestamp, which resolves the partition's storage class,
 * converts the K2 future with the executor, validates the first response with
 * getPartitionResponse, and bounds the call with a timeout. A missing storage class, an empty or
 * error response, or a timeout is reported as OffsetNotAvailableException. End-offset metadata is
 * unsupported, the leader epoch is fixed at 0, and partition listeners are not registered.
 */
package kafka.server.share;

import io.confluent.conflux.concurrent.CxCompletableFutureUtil;
import io.confluent.k2.kafka.K2RequestHandler;
import io.confluent.k2.kafka.PartitionRequest;
import io.confluent.k2.kafka.PartitionResponse;
import io.confluent.kafka.common.StorageClass;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.kafka.common.IsolationLevel;
import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.errors.OffsetNotAvailableException;
import org.apache.kafka.common.message.ListOffsetsResponseData.ListOffsetsPartitionResponse;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ListOffsetsRequest;
import org.apache.kafka.server.partition.PartitionListener;
import org.apache.kafka.server.storage.log.FetchIsolation;
import org.apache.kafka.storage.internals.log.LogOffsetMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link PartitionMetadataProvider} that uses K2 listOffsets.
 */
public class K2PartitionMetadataProvider implements PartitionMetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(K2PartitionMetadataProvider.class);

    /**
     * Limit in milliseconds for each listOffsets lookup; it is applied after the response
     * conversion, so it covers the K2 call and its validation.
     */
    private static final long TIMEOUT_MS = 5000;

    private final K2RequestHandler k2RequestHandler;
    private final Function<TopicIdPartition, Optional<StorageClass>> storageClassMapper;
    private final Executor executor;

    public K2PartitionMetadataProvider(final K2RequestHandler k2RequestHandler,
                                      final Function<TopicIdPartition, Optional<StorageClass>> storageClassMapper,
                                      final Executor executor) {
        this.k2RequestHandler = k2RequestHandler;
        this.storageClassMapper = storageClassMapper;
        this.executor = executor;
    }

    /**
     * Uses the EARLIEST_TIMESTAMP sentinel from ListOffsetsRequest in place of a real timestamp.
     */
    @Override
    public CompletableFuture<Long> offsetForEarliestTimestamp(
            TopicIdPartition topicIdPartition, int leaderEpoch) {
        return getOffsetForTimestamp(topicIdPartition,
                ListOffsetsRequest.EARLIEST_TIMESTAMP,
                IsolationLevel.READ_UNCOMMITTED);
    }

    /**
     * Uses the LATEST_TIMESTAMP sentinel; the three lookups differ only in the timestamp sent, and
     * all read uncommitted.
     */
    @Override
    public CompletableFuture<Long> offsetForLatestTimestamp(
            TopicIdPartition topicIdPartition, int leaderEpoch) {
        return getOffsetForTimestamp(topicIdPartition,
                ListOffsetsRequest.LATEST_TIMESTAMP,
                IsolationLevel.READ_UNCOMMITTED);
    }

    @Override
    public CompletableFuture<Long> offsetForTimestamp(
            TopicIdPartition topicIdPartition, long timestamp, int leaderEpoch) {
        return getOffsetForTimestamp(topicIdPartition, timestamp, IsolationLevel.READ_UNCOMMITTED);
    }

    /**
     * Always throws, so callers must not route K2 partitions through this method.
     */
    @Override
    public LogOffsetMetadata endOffsetMetadata(
            final TopicIdPartition topicIdPartition, final FetchIsolation isolation) {
        throw new UnsupportedOperationException("endOffsetMetadata is not supported for K2 partitions");
    }

    /**
     * Reports epoch 0 for every partition.
     */
    @Override
    public int leaderEpoch(final TopicIdPartition topicIdPartition) {
        return 0;
    }

    /**
     * Returning false signals that no listener was registered.
     */
    @Override
    public boolean addPartitionListener(
            final TopicIdPartition topicIdPartition, final PartitionListener listener) {
        // not supported
        return false;
    }

    @Override
    public void removePartitionListener(
            final TopicIdPartition topicIdPartition, final PartitionListener listener) {
        // not supported
    }

    private CompletableFuture<Long> getOffsetForTimestamp(
            final TopicIdPartition topicIdPartition, long timestamp, final IsolationLevel isolationLevel) {

        // A missing mapping returns an already failed future, skipping the timeout and the error
        // logging of the main path.
        Optional<StorageClass> storageClass = storageClassMapper.apply(topicIdPartition);
        if (storageClass.isEmpty()) {
            return CompletableFuture.failedFuture(new OffsetNotAvailableException("No storage class found for topic partition: " + topicIdPartition));
        }

        // The timestamp is the payload of this single partition request.
        PartitionRequest<Long> request = new PartitionRequest<>(topicIdPartition, storageClass.get(), timestamp);

        return CxCompletableFutureUtil.toCompletableFuture(
                        k2RequestHandler.listOffsets(List.of(request), isolationLevel), executor)
                .thenApply(responses -> {
                    ListOffsetsPartitionResponse partitionResponse = getPartitionResponse(topicIdPartition, timestamp, responses);
                    if (log.isTraceEnabled()) {
                        log.trace("K2 listOffsets resolved for topic partitions: {} timestamp: {} offset: {}", topicIdPartition, timestamp, partitionResponse.offset());
                    }
                    return partitionResponse.offset();
                })
                .orTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .exceptionallyAsync(error -> {
                    // Unwraps one CompletionException layer so the log shows the underlying K2
                    // failure, TimeoutException or getPartitionResponse exception; that cause is
                    // only logged, not attached to the new exception.
                    final Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                    log.error("Failed to fetch offset for {} timestamp: {}", topicIdPartition, timestamp, cause);
                    // Throwing here completes the returned future exceptionally, so a timeout or
                    // any K2 error reaches callers as OffsetNotAvailableException.
                    throw new OffsetNotAvailableException("Failed to fetch offset for " + topicIdPartition
                            + " timestamp: " + timestamp);
                }, executor);
    }

    private static ListOffsetsPartitionResponse getPartitionResponse(final TopicIdPartition topicIdPartition,
                                                                     final long timestamp,
                                                                     final List<PartitionResponse<ListOffsetsPartitionResponse>> responses) {
        // An empty response list is treated as an unavailable offset rather than an index error.
        if (responses.isEmpty()) {
            throw new OffsetNotAvailableException("No response from K2 for listOffsets: " + topicIdPartition + " timestamp=" + timestamp);
        }
        // Only the first response is read, since exactly one partition request was sent.
        PartitionResponse<ListOffsetsPartitionResponse> response = responses.get(0);

        ListOffsetsPartitionResponse partitionResponse = response.response();
        // A non-NONE error code is thrown with the decoded error name in the message, and the
        // exceptionallyAsync handler then wraps it again.
        if (partitionResponse.errorCode() != Errors.NONE.code()) {
            throw new OffsetNotAvailableException("Error from K2 listOffsets: " + topicIdPartition
                    + " timestamp=" + timestamp + " error=" + Errors.forCode(partitionResponse.errorCode()));
        }
        return partitionResponse;
    }
}
