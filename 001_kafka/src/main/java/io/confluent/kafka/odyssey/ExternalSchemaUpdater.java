package io.confluent.kafka.odyssey;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.requests.ApiError;

/**
 * Marks topics as having an external schema. The future holds one error per topic name, in input order; with
 * validateOnly nothing is written.
 */
public interface ExternalSchemaUpdater {
    CompletableFuture<List<ApiError>> apply(List<String> topicNames, boolean validateOnly);
}
