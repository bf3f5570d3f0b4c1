package org.apache.kafka.clients.admin.internals;

import java.util.Optional;
import java.util.function.Function;

import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

/**
 * A hook of an admin client for one request: it may rewrite the request, answer it locally through
 * interceptedResponse, or change the response.
 */
public interface AdminRequestInterceptor {

    default boolean isReady() {
        return true;
    }

    AbstractRequest.Builder<?> createRequest(String nodeId, int timeoutMs);

    default Optional<AbstractResponse> interceptedResponse() {
        return Optional.empty();
    }

    default AbstractResponse onResponse(AbstractResponse response) {
        return response;
    }

    interface Factory {
        /**
         * Sends the request as built, with the timeout the admin client passes.
         */
        Factory DEFAULT_INTERCEPTOR_FACTORY = requestBuilder -> (nodeId, timeoutMs) -> requestBuilder.apply(timeoutMs);

        AdminRequestInterceptor createInterceptor(Function<Integer, AbstractRequest.Builder<?>> requestBuilder);
    }
}
