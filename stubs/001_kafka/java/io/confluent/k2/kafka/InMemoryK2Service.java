// Stand-in for the K2 storage and metadata service, which can't be had: an in-memory store of
// partitions (start and end offsets, named tokens, leader epochs, record batches) and of the
// topics and mirror topics they belong to (listed in its topics image) and of the brokers assigned
// to coordinate cluster links, behind the client interfaces the broker code calls.
// Appends advance the end offset, reads and offset lookups answer from what was written, and
// token and epoch changes are compare-and-set, as writers fence each other with them: a mirror
// append or skip needs the current writer token. It serves one broker, which fetches every
// partition of a link's mirror topics.
package io.confluent.k2.kafka;

import io.confluent.conflux.concurrent.CxFuture;
import io.confluent.k2.kafka.image.publisher.K2ReplicaDescriptor;
import io.confluent.k2.kafka.image.publisher.K2TopicsImage;
import io.confluent.k2.kafka.image.publisher.K2TopicsImageAndVersion;
import io.confluent.k2.kafka.link.K2LinkAssignmentProvider;
import io.confluent.k2.kafka.link.K2LinkRequestHandler;
import io.confluent.k2.kafka.link.K2PartitionMetadata;
import io.confluent.k2.kafka.link.LeaderEpochIndex;
import io.confluent.link.api.MirrorTopic;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.kafka.common.IsolationLevel;
import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.errors.FencedLeaderEpochException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.message.AlterMirrorsRequestData.MirrorOperation;
import org.apache.kafka.common.message.AlterMirrorsResponseData.MirrorResult;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchResponseData.PartitionData;
import org.apache.kafka.common.message.ListOffsetsResponseData.ListOffsetsPartitionResponse;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.internal.MemoryRecords;
import org.apache.kafka.common.record.internal.Record;
import org.apache.kafka.common.record.internal.RecordBatch;
import org.apache.kafka.common.record.internal.SimpleRecord;
import org.apache.kafka.common.requests.ListOffsetsRequest;
import org.apache.kafka.common.requests.ListOffsetsResponse;

public class InMemoryK2Service implements K2RequestHandler, K2ControllerHandler, K2LinkRequestHandler, K2LinkAssignmentProvider {

    private static final class Partition {
        long start;
        long end;
        final Map<String, Long> tokens = new HashMap<>();
        final List<LeaderEpochIndex.Entry> epochs = new ArrayList<>();
        final TreeMap<Long, MemoryRecords> batches = new TreeMap<>();
    }

    private final Map<TopicIdPartition, Partition> partitions = new HashMap<>();
    private final Map<String, Uuid> topicIds = new HashMap<>();
    private final Map<Uuid, MirrorTopic> mirrors = new HashMap<>();
    private final Map<Integer, List<K2ReplicaDescriptor>> linkCoordinators = new HashMap<>();
    private long topicsVersion = 0;

    public synchronized Uuid createTopic(String name, int partitionCount) {
        Uuid topicId = topicIds.computeIfAbsent(name, n -> Uuid.randomUuid());
        topicsVersion++;
        for (int i = 0; i < partitionCount; i++) {
            partitions.putIfAbsent(new TopicIdPartition(topicId, i, name), new Partition());
        }
        return topicId;
    }

    public synchronized void deleteTopic(String name) {
        Uuid topicId = topicIds.remove(name);
        partitions.keySet().removeIf(tp -> tp.topicId().equals(topicId));
        mirrors.remove(topicId);
        topicsVersion++;
    }

    /**
     * Makes an existing topic a mirror topic, or changes its mirror state.
     */
    public synchronized void putMirror(MirrorTopic mirror) {
        mirrors.put(mirror.topicId(), mirror);
    }

    /**
     * The topics image as it is now: topics, their partitions (with no replicas assigned) and
     * mirror topics.
     */
    public synchronized K2TopicsImageAndVersion image() {
        Map<Uuid, Map<TopicIdPartition, List<K2ReplicaDescriptor>>> assignments = new HashMap<>();
        partitions.keySet().forEach(tp -> assignments.computeIfAbsent(tp.topicId(), id -> new HashMap<>()).put(tp, List.of()));
        Map<Uuid, Map<Uuid, MirrorTopic>> linkIdToMirrors = new HashMap<>();
        mirrors.values().forEach(m -> linkIdToMirrors.computeIfAbsent(m.linkId(), id -> new HashMap<>()).put(m.topicId(), m));
        return new K2TopicsImageAndVersion(new K2TopicsImage(Map.copyOf(topicIds), assignments, linkIdToMirrors),
            topicsVersion, topicsVersion);
    }

    public synchronized void assignLinkCoordinators(int partition, int... brokerIds) {
        List<K2ReplicaDescriptor> replicas = new ArrayList<>();
        for (int id : brokerIds) {
            replicas.add(new K2ReplicaDescriptor(Integer.toString(id)));
        }
        linkCoordinators.put(partition, replicas);
    }

    @Override
    public synchronized CxFuture<List<K2ReplicaDescriptor>> linkCoordinatorAssignments(int partition) {
        return CxFuture.completed(linkCoordinators.getOrDefault(partition, List.of()));
    }

    /**
     * Appends the records as one batch at the end offset, which it advances; returns the batch's
     * base offset.
     */
    public synchronized long append(TopicIdPartition tp, SimpleRecord... records) {
        Partition p = partition(tp);
        long base = p.end;
        p.batches.put(base, MemoryRecords.withRecords(base, Compression.NONE, records));
        p.end += records.length;
        return base;
    }

    /**
     * Every partition of the link's mirror topics: the service serves one broker.
     */
    @Override
    public synchronized CxFuture<List<TopicIdPartition>> fetcherAssignments(Uuid linkId) {
        return CxFuture.completed(partitions.keySet().stream()
            .filter(tp -> mirrors.containsKey(tp.topicId()) && mirrors.get(tp.topicId()).linkId().equals(linkId)).toList());
    }

    @Override
    public synchronized CxFuture<List<PartitionResponse<PartitionData>>> fetch(
            K2RequestContext context, FetchRequestData request, List<PartitionRequest<FetchRequestData.FetchPartition>> requests,
            boolean fromFollower, boolean makeNonTransactional) {
        List<PartitionResponse<PartitionData>> responses = new ArrayList<>();
        for (PartitionRequest<FetchRequestData.FetchPartition> r : requests) {
            Partition p = partitions.get(r.topicIdPartition());
            long offset = r.payload().fetchOffset();
            PartitionData data = new PartitionData().setPartitionIndex(r.topicIdPartition().partition());
            if (p == null) {
                data.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code());
            } else if (offset < p.start || offset > p.end) {
                data.setErrorCode(Errors.OFFSET_OUT_OF_RANGE.code());
            } else {
                data.setHighWatermark(p.end).setLastStableOffset(p.end).setLogStartOffset(p.start)
                    .setRecords(read(p, offset, r.payload().partitionMaxBytes()));
            }
            responses.add(new PartitionResponse<>(r.topicIdPartition(), data));
        }
        return CxFuture.completed(responses);
    }

    /**
     * The batches holding offset and after, up to maxBytes but at least one.
     */
    private static MemoryRecords read(Partition p, long offset, int maxBytes) {
        List<ByteBuffer> buffers = new ArrayList<>();
        int size = 0;
        Long from = p.batches.floorKey(offset);
        for (MemoryRecords batch : p.batches.tailMap(from == null ? offset : from).values()) {
            if (batch.batches().iterator().next().lastOffset() < offset) {
                continue;
            }
            if (!buffers.isEmpty() && size + batch.sizeInBytes() > maxBytes) {
                break;
            }
            buffers.add(batch.buffer().duplicate());
            size += batch.sizeInBytes();
        }
        ByteBuffer all = ByteBuffer.allocate(size);
        buffers.forEach(all::put);
        return MemoryRecords.readableRecords(all.flip());
    }

    @Override
    public synchronized CxFuture<List<PartitionResponse<ListOffsetsPartitionResponse>>> listOffsets(
            List<PartitionRequest<Long>> requests, IsolationLevel isolationLevel) {
        List<PartitionResponse<ListOffsetsPartitionResponse>> responses = new ArrayList<>();
        for (PartitionRequest<Long> r : requests) {
            Partition p = partitions.get(r.topicIdPartition());
            long timestamp = r.payload();
            ListOffsetsPartitionResponse response = new ListOffsetsPartitionResponse()
                .setPartitionIndex(r.topicIdPartition().partition()).setTimestamp(timestamp);
            if (p == null) {
                response.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code());
            } else if (timestamp == ListOffsetsRequest.EARLIEST_TIMESTAMP) {
                response.setOffset(p.start);
            } else if (timestamp == ListOffsetsRequest.LATEST_TIMESTAMP) {
                response.setOffset(p.end);
            } else {
                response.setOffset(offsetForTimestamp(p, timestamp));
            }
            responses.add(new PartitionResponse<>(r.topicIdPartition(), response));
        }
        return CxFuture.completed(responses);
    }

    private static long offsetForTimestamp(Partition p, long timestamp) {
        for (MemoryRecords batches : p.batches.values()) {
            for (RecordBatch batch : batches.batches()) {
                for (Record record : batch) {
                    if (record.timestamp() >= timestamp) {
                        return record.offset();
                    }
                }
            }
        }
        return ListOffsetsResponse.UNKNOWN_OFFSET;
    }

    /**
     * Each operation succeeds on a mirror topic; the results say which topics are not.
     */
    @Override
    public synchronized CxFuture<List<MirrorResult>> alterMirrors(K2ControllerRequestContext context,
                                                                  List<MirrorOperation> operations, boolean validateOnly) {
        List<MirrorResult> results = new ArrayList<>();
        for (MirrorOperation op : operations) {
            Uuid topicId = Uuid.ZERO_UUID.equals(op.topicId()) ? topicIds.get(op.topic()) : op.topicId();
            Errors error = !topicIds.containsValue(topicId) ? Errors.UNKNOWN_TOPIC_OR_PARTITION
                : mirrors.containsKey(topicId) ? Errors.NONE : Errors.INVALID_REQUEST;
            results.add(new MirrorResult().setTopic(op.topic()).setErrorCode(error.code())
                .setErrorMessage(error == Errors.INVALID_REQUEST ? op.topic() + " is not a mirror topic" : null));
        }
        return CxFuture.completed(results);
    }

    @Override
    public CxFuture<K2PartitionMetadata> mirrorPartitionMetadata(PartitionRequest<Void> request) {
        return call(request.topicIdPartition(), p -> new K2PartitionMetadata(p.start, p.end, new HashMap<>(p.tokens)));
    }

    @Override
    public CxFuture<Long> updateMirrorWriterToken(PartitionRequest<Map<String, Long>> expectedTokens) {
        return call(expectedTokens.topicIdPartition(), p -> {
            if (!p.tokens.equals(expectedTokens.payload())) {
                throw new InvalidRequestException("Tokens of " + expectedTokens.topicIdPartition() + " changed to " + p.tokens);
            }
            long token = p.tokens.getOrDefault(K2PartitionToken.MIRROR_WRITER, 0L) + 1;
            p.tokens.put(K2PartitionToken.MIRROR_WRITER, token);
            return token;
        });
    }

    private static void checkWriterToken(Partition p, PartitionRequest<K2PartitionToken.Token> writerToken) {
        if (p.tokens.getOrDefault(K2PartitionToken.MIRROR_WRITER, -1L) != writerToken.payload().value()) {
            throw new InvalidRequestException("Writer token " + writerToken.payload() + " is not current");
        }
    }

    @Override
    public CxFuture<Long> appendMirrorRecords(PartitionRequest<K2PartitionToken.Token> writerToken, MemoryRecords records) {
        return call(writerToken.topicIdPartition(), p -> {
            checkWriterToken(p, writerToken);
            List<RecordBatch> batches = new ArrayList<>();
            records.batches().forEach(batches::add);
            if (batches.size() != 1 || batches.get(0).baseOffset() != p.end) {
                throw new InvalidRequestException("Cannot append " + batches + " at end offset " + p.end);
            }
            long base = p.end;
            p.batches.put(base, records);
            p.end = batches.get(0).lastOffset() + 1;
            return base;
        });
    }

    @Override
    public CxFuture<Void> truncateMirror(PartitionRequest<Void> request, int expectedEpoch, long offset) {
        return call(request.topicIdPartition(), p -> {
            int current = p.tokens.getOrDefault(K2PartitionToken.LEADER_EPOCH, 0L).intValue();
            if (expectedEpoch != current) {
                throw new FencedLeaderEpochException("Leader epoch is " + current + ", not " + expectedEpoch);
            }
            Long straddling = p.batches.lowerKey(offset);
            if (offset < p.start || offset > p.end
                    || straddling != null && p.batches.get(straddling).batches().iterator().next().lastOffset() >= offset) {
                throw new InvalidRequestException("Cannot truncate to " + offset + " within " + p.start + "-" + p.end);
            }
            p.batches.tailMap(offset).clear();
            p.epochs.removeIf(e -> e.startOffset() >= offset);
            p.end = offset;
            return null;
        });
    }

    @Override
    public CxFuture<Void> skipMirrorOffsets(PartitionRequest<K2PartitionToken.Token> writerToken, long from, long to) {
        return call(writerToken.topicIdPartition(), p -> {
            checkWriterToken(p, writerToken);
            if (from != p.end || to < from) {
                throw new InvalidRequestException("Cannot skip from " + from + " to " + to + " at end offset " + p.end);
            }
            p.end = to;
            return null;
        });
    }

    @Override
    public CxFuture<LeaderEpochIndex> updateLeaderEpoch(PartitionRequest<Void> request, int expectedEpoch, int newEpoch,
                                                        long startOffset) {
        return call(request.topicIdPartition(), p -> {
            int current = p.tokens.getOrDefault(K2PartitionToken.LEADER_EPOCH, 0L).intValue();
            if (expectedEpoch != current || newEpoch < current) {
                throw new FencedLeaderEpochException("Leader epoch is " + current + ", not " + expectedEpoch
                    + ", or newer than " + newEpoch);
            }
            LeaderEpochIndex.Entry last = p.epochs.isEmpty() ? null : p.epochs.get(p.epochs.size() - 1);
            if (last != null && newEpoch > last.epoch() && startOffset < last.startOffset()) {
                throw new InvalidRequestException("Epoch " + newEpoch + " cannot start at " + startOffset
                    + ", below epoch " + last.epoch() + " at " + last.startOffset());
            }
            if (last == null || newEpoch > last.epoch()) {
                p.epochs.add(new LeaderEpochIndex.Entry(newEpoch, startOffset));
            }
            p.tokens.put(K2PartitionToken.LEADER_EPOCH, (long) newEpoch);
            return new LeaderEpochIndex(p.epochs);
        });
    }

    private interface PartitionCall<T> {
        T apply(Partition partition) throws Exception;
    }

    private synchronized <T> CxFuture<T> call(TopicIdPartition tp, PartitionCall<T> call) {
        try {
            return CxFuture.completed(call.apply(partition(tp)));
        } catch (Exception e) {
            return CxFuture.failed(e);
        }
    }

    private Partition partition(TopicIdPartition tp) {
        Partition p = partitions.get(tp);
        if (p == null) {
            throw new UnknownTopicOrPartitionException("No K2 partition " + tp);
        }
        return p;
    }
}
