package org.apache.kafka.common.errors;

/**
 * No endpoint alias set exists for the switchover pair.
 */
public class UnknownEndpointAliasException extends ApiException {

    public UnknownEndpointAliasException(String message) {
        super(message);
    }
}
