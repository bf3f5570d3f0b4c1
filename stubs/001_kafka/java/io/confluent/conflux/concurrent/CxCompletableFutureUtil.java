// Stand-in for the concurrency library's bridge from its futures to CompletableFuture.
package io.confluent.conflux.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public final class CxCompletableFutureUtil {
    private CxCompletableFutureUtil() {
    }

    /**
     * A future completed on the executor with the outcome of the given one.
     */
    public static <T> CompletableFuture<T> toCompletableFuture(CxFuture<T> future, Executor executor) {
        CompletableFuture<T> result = new CompletableFuture<>();
        future.whenCompleteAsyncRaw((value, error) -> {
            if (error != null) {
                result.completeExceptionally(error);
            } else {
                result.complete(value);
            }
        }, executor);
        return result;
    }
}
