package kafka.tier;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.exceptions.TierObjectStoreRetriableException;

import software.amazon.awssdk.core.exception.SdkException;

public final class S3TierObjectStoreUtils {
    private S3TierObjectStoreUtils() {
    }

    /**
     * Rethrows the failure of an SDK v2 operation the store waited on; it never returns. An SDK
     * exception that the operation did not convert is retriable, other unchecked exceptions (the
     * store's own among them) pass as they are, and checked ones are fatal.
     */
    public static void handleAwsSdkV2Exception(String message, ExecutionException e) {
        Throwable cause = maybeUnwrapCompletionException(e);
        if (cause instanceof SdkException) {
            throw new TierObjectStoreRetriableException(message, cause);
        }
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        throw new TierObjectStoreFatalException(message, cause);
    }

    /** The cause of a CompletionException or ExecutionException, however deeply they nest. */
    public static Throwable maybeUnwrapCompletionException(Throwable e) {
        Throwable cause = e;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
               && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }
}
