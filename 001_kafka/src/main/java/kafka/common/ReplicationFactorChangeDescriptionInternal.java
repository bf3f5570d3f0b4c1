package kafka.common;

import java.time.Instant;
import java.util.Objects;

import org.apache.kafka.clients.admin.ReplicationFactorChangeAction;
import org.apache.kafka.clients.admin.ReplicationFactorChangeStatus;

/**
 * Immutable holder; every field is final. equals and hashCode cover all seven fields, so the same
 * change at a different lastUpdateTimeMs is a different value.
 */
public class ReplicationFactorChangeDescriptionInternal {

    private final String topicName;
    private final int desiredReplicationFactor;
    private final ReplicationFactorChangeAction action;
    private final ReplicationFactorChangeStatus status;
    private final Exception exception;
    private final long createTimeMs;
    private final long lastUpdateTimeMs;

    /**
     * Creates a ReplicationFactorChangeDescriptionInternal
     * @param topicName The name of the topic
     * @param desiredReplicationFactor The desired replication factor
     * @param action                   The replication factor change action
     * @param status                   The status of a replication factor change operation
     * @param exception                The exception of the operation, may be null
     * @param createTimeMs             The submitted execution timestamp
     * @param lastUpdateTimeMs         The last status update timestamp
     */
    public ReplicationFactorChangeDescriptionInternal(String topicName,
                                                      int desiredReplicationFactor,
                                                      ReplicationFactorChangeAction action,
                                                      ReplicationFactorChangeStatus status,
                                                      Exception exception,
                                                      long createTimeMs,
                                                      long lastUpdateTimeMs) {
        this.topicName = topicName;
        this.desiredReplicationFactor = desiredReplicationFactor;
        // Only action and status are required. A null for either throws NullPointerException
        // naming the field; topicName and exception may be null.
        this.action = Objects.requireNonNull(action, "action");
        this.status = Objects.requireNonNull(status, "status");
        this.exception = exception;
        this.createTimeMs = createTimeMs;
        this.lastUpdateTimeMs = lastUpdateTimeMs;
    }

    public String topicName() {
        return topicName;
    }

    public int desiredReplicationFactor() {
        return desiredReplicationFactor;
    }

    /**
     * action
     * @return  The replication factor change action
     */
    public ReplicationFactorChangeAction action() {
        return action;
    }

    /**
     * status
     * @return The status of a replication factor change operation
     */
    public ReplicationFactorChangeStatus status() {
        return status;
    }

    /**
     * exception
     * @return The exception of the operation, may be null
     */
    public Exception exception() {
        return exception;
    }

    /**
     * createTime
     * @return The submitted execution timestamp
     */
    public long createTimeMs() {
        return createTimeMs;
    }

    /**
     * lastUpdateTime
     * @return The last status update timestamp
     */
    public long lastUpdateTimeMs() {
        return lastUpdateTimeMs;
    }

    @Override
    public String toString() {
        return "ReplicationFactorChangeDescriptionInternal{" +
                "topicName='" + topicName + '\'' +
                ", desiredReplicationFactor=" + desiredReplicationFactor +
                ", action=" + action +
                ", status=" + status +
                ", exception=" + exception +
                ", createTime=" + Instant.ofEpochMilli(createTimeMs) +
                ", updateTime=" + Instant.ofEpochMilli(lastUpdateTimeMs) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ReplicationFactorChangeDescriptionInternal that = (ReplicationFactorChangeDescriptionInternal) o;
        // action and status are compared by reference. exception uses Objects.equals, so two
        // instances of the same exception are equal only if that exception class overrides equals.
        return desiredReplicationFactor == that.desiredReplicationFactor
                && createTimeMs == that.createTimeMs
                && lastUpdateTimeMs == that.lastUpdateTimeMs
                && Objects.equals(topicName, that.topicName)
                && action == that.action
                && status == that.status
                && Objects.equals(exception, that.exception);
    }

    @Override
    public int hashCode() {
        // Must hash the same fields that equals compares; keep the two lists in step when adding a
        // field.
        return Objects.hash(topicName, desiredReplicationFactor, action, status, exception, createTimeMs, lastUpdateTimeMs);
    }
}
