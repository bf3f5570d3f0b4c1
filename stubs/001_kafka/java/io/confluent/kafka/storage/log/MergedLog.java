/*
 * Stand-in: a log over local segments (and, in the broker, tiered ones), here a view of an Apache Kafka 4.4.0
 * UnifiedLog on disk. The served UnifiedLog keeps its LocalLog private, so it is read from the field once.
 */
package io.confluent.kafka.storage.log;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.server.storage.log.FetchIsolation;
import org.apache.kafka.storage.internals.log.FetchDataInfo;
import org.apache.kafka.storage.internals.log.LocalLog;
import org.apache.kafka.storage.internals.log.LogConfig;
import org.apache.kafka.storage.internals.log.UnifiedLog;

/**
 * Each AbstractLog call forwards to the wrapped UnifiedLog, with readLocal going to its read; the
 * LocalLog is fetched once in the constructor, so a missing field fails there with
 * IllegalStateException.
 */
public class MergedLog implements AbstractLog {
    private final UnifiedLog log;
    private final LocalLog localLog;

    public MergedLog(UnifiedLog log) {
        this.log = log;
        try {
            Field field = UnifiedLog.class.getDeclaredField("localLog");
            field.setAccessible(true);
            this.localLog = (LocalLog) field.get(log);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("UnifiedLog has no readable localLog field", e);
        }
    }

    public LocalLog localLog() {
        return localLog;
    }

    @Override
    public TopicPartition topicPartition() {
        return log.topicPartition();
    }

    @Override
    public LogConfig config() {
        return log.config();
    }

    @Override
    public long logStartOffset() {
        return log.logStartOffset();
    }

    @Override
    public long localLogStartOffset() {
        return log.localLogStartOffset();
    }

    @Override
    public long logEndOffset() {
        return log.logEndOffset();
    }

    @Override
    public long recoveryPoint() {
        return log.recoveryPoint();
    }

    @Override
    public FetchDataInfo readLocal(long startOffset, int maxLength, FetchIsolation isolation, boolean minOneMessage)
        throws IOException {
        return log.read(startOffset, maxLength, isolation, minOneMessage);
    }
}
