package kafka.tier.exceptions;

/**
 * A tier object store operation failed in a way that will not succeed when retried.
 */
public class TierObjectStoreFatalException extends RuntimeException {
    public TierObjectStoreFatalException(String message) {
        super(message);
    }

    public TierObjectStoreFatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
