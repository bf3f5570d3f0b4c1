// Stand-in for the fork's AlterMirrorTopics response: the error of each topic's change.
package org.apache.kafka.common.requests;

import java.util.Map;

import org.apache.kafka.common.internals.KafkaFutureImpl;

public class AlterMirrorTopicsResponse extends InProcessControllerResponse {
    private final Map<String, ApiError> errors;

    public AlterMirrorTopicsResponse(Map<String, ApiError> errors) {
        this.errors = errors;
    }

    /**
     * Completes each topic's future, or fails it with the error the controller gave for that topic.
     */
    public void complete(Map<String, KafkaFutureImpl<Void>> futures) {
        futures.forEach((topic, future) -> {
            ApiError error = errors.getOrDefault(topic, ApiError.NONE);
            if (error.isSuccess())
                future.complete(null);
            else
                future.completeExceptionally(error.exception());
        });
    }
}
