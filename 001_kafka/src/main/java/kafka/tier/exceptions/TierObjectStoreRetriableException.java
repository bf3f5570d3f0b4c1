package kafka.tier.exceptions;

/**
 * A tier object store operation failed in a way that may succeed when retried.
 */
public class TierObjectStoreRetriableException extends RuntimeException {
    public TierObjectStoreRetriableException(String message) {
        super(message);
    }

    public TierObjectStoreRetriableException(String message, Throwable cause) {
        super(message, cause);
    }
}
