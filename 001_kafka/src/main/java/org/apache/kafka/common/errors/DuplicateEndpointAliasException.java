package org.apache.kafka.common.errors;

/**
 * An endpoint alias is already held by another switchover pair.
 */
public class DuplicateEndpointAliasException extends ApiException {

    public DuplicateEndpointAliasException(String message) {
        super(message);
    }
}
