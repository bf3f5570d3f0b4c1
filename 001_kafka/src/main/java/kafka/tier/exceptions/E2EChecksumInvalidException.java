package kafka.tier.exceptions;

import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

/**
 * An upload was refused because the data no longer matches its end-to-end checksum. It is not a
 * subtype of the retriable or fatal store exceptions: callers catch all three side by side.
 */
public class E2EChecksumInvalidException extends RuntimeException {
    public E2EChecksumInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public E2EChecksumInvalidException(ObjectStoreMetadata metadata, Exception cause) {
        super("End-to-end checksum mismatch for " + metadata, cause);
    }
}
