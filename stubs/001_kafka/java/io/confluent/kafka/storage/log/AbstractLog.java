/*
 * Stand-in: the broker's partition log interface, reduced to the members that the project's files call. Its only
 * implementation here is MergedLog, over Apache Kafka's UnifiedLog.
 */
package io.confluent.kafka.storage.log;

import java.io.IOException;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.server.storage.log.FetchIsolation;
import org.apache.kafka.storage.internals.log.FetchDataInfo;
import org.apache.kafka.storage.internals.log.LogConfig;

public interface AbstractLog {
    TopicPartition topicPartition();

    LogConfig config();

    long logStartOffset();

    long localLogStartOffset();

    long logEndOffset();

    long recoveryPoint();

    /** Reads from the local segments only. */
    FetchDataInfo readLocal(long startOffset, int maxLength, FetchIsolation isolation, boolean minOneMessage)
        throws IOException;
}
