// Stand-in for the K2 service client: reads of partition data.
package io.confluent.k2.kafka;

import io.confluent.conflux.concurrent.CxFuture;

import java.util.List;

import org.apache.kafka.common.IsolationLevel;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.message.ListOffsetsResponseData.ListOffsetsPartitionResponse;

public interface K2RequestHandler {
    CxFuture<List<PartitionResponse<FetchResponseData.PartitionData>>> fetch(
        K2RequestContext context, FetchRequestData request, List<PartitionRequest<FetchRequestData.FetchPartition>> partitions,
        boolean fromFollower, boolean makeNonTransactional);

    /**
     * Each request's payload is a timestamp, or ListOffsetsRequest.EARLIEST_TIMESTAMP / LATEST_TIMESTAMP.
     */
    CxFuture<List<PartitionResponse<ListOffsetsPartitionResponse>>> listOffsets(
        List<PartitionRequest<Long>> requests, IsolationLevel isolationLevel);
}
